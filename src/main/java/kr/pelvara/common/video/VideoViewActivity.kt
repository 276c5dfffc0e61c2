/*
 * Shows a layout with a VideoView, attaches playback controls anchored to it, loads the URL from
 * the intent extra and starts playback once the player is prepared.
 */
package kr.pelvara.common.video

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import base.BaseActivity
import kr.pelvara.common.R

/**
 * Plays the video at the URL passed under keyUrl, with the platform's playback controls.
 */
class VideoViewActivity : BaseActivity() {

    companion object {
        val keyUrl = "key.video.url"
        val keyWidth = "key.video.width"
        val keyHeight = "key.video.height"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_view)
        findViewById<VideoView>(R.id.video_view).run {
            setMediaController(MediaController(this@VideoViewActivity).also { it.setAnchorView(this) })
            setVideoURI(Uri.parse(intent.getStringExtra(keyUrl)))
            // Starting in the prepared callback waits until the source has loaded before playback
            // begins.
            setOnPreparedListener { start() }
        }
    }
}
