/*
 * Binds a video message from another user. It shows a blurred thumbnail sized to a fixed width
 * with the video's aspect ratio, a received time and a report icon. Tapping the thumbnail opens
 * VideoViewActivity with the video URL and its width and height. The report icon adds a
 * ReportDialogFragment to the hosting activity.
 */
package app.chat.viewholder

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.chat.IdRes
import app.common.ChatUser
import app.ui.ReportDialogFragment
import app.util.DensityUtil
import com.bumptech.glide.Glide
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import java.text.SimpleDateFormat
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.video.VideoViewActivity

class OtherVideoViewHolder(parentView: View, notifyDataSetChanged: () -> Unit): MessageViewHolder(parentView, IdRes.layoutOtherVideo, notifyDataSetChanged) {
    private val imageView: ImageView = parentView.findViewById(IdRes.imageViewVideoMessageOther)
    private val receivedAtView: TextView = parentView.findViewById(IdRes.textViewOtherVideoReceivedAt)
    private val reportView: ImageView = parentView.findViewById(IdRes.imageViewReportOtherVideo)

    override fun bindContent(message: Message) {
        bindMessage(message)
    }

    override fun acceptsType(messageType: Message.MessageType): Boolean =
        Message.MessageType.OTHER_VIDEO == messageType

    fun bindMessage(message: Message) {
        // media and createdAt are required, and the !! throws if either is null.
        val entity = message.media!!

        val imageWidth = DensityUtil.INSTANCE.dpToPx(180f)
        // The preview keeps the video's aspect ratio. A 720 x 1280 video at a 540 px width gives
        // 540 * 1280 / 720 = 960 px.
        val imageHeight = imageWidth * entity.height / entity.width

        imageView.apply {
            layoutParams.width = imageWidth.toInt()
            layoutParams.height = imageHeight.toInt()

            // Cancels any pending load for this reused view before the thumbnail load starts.
            Glide.with(layout.context).clear(this)
            Glide.with(layout.context).asBitmap()
                .load(entity.thumbnailUrl)
                .apply(com.bumptech.glide.request.RequestOptions
                    .bitmapTransform(app.image.transform.BlurTransformation(25, 5)))
                .into(this)

            setOnClickListener {
                layout.context.startActivity(
                    Intent(layout.context, VideoViewActivity::class.java).apply {
                        // The viewer gets the full video URL, not the thumbnail, plus the original
                        // dimensions.
                        putExtra(VideoViewActivity.keyUrl, entity.url)
                        putExtra(VideoViewActivity.keyWidth, entity.width)
                        putExtra(VideoViewActivity.keyHeight, entity.height)
                    }
                )
            }
        }

        receivedAtView.text = SimpleDateFormat("a hh:mm").format(message.createdAt!!)

        reportView.setOnClickListener {
            // The context must be an RxAppCompatActivity for this cast. The dialog is added under
            // a tag, with no container view.
            ReportDialogFragment().also { dialog ->
                dialog.setTargetId(ChatUser.userId)
            }.let { dialog ->
                (layout.context as RxAppCompatActivity).supportFragmentManager.beginTransaction()
                    .add(dialog, "reportDialog")
                    .commit()
            }
        }
    }
}
