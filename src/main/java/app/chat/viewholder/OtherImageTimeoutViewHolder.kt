/*
 * Binds an image message from another user that may be opened only once, for a limited time. The
 * image is sized to a fixed width, loaded blurred as a preview, and a caption states the timeout
 * in seconds. The first tap opens PhotoViewActivity with the URL and timeout, then stamps viewedAt
 * on the message, so later taps only show a toast. A report icon opens ReportDialogFragment over
 * the hosting activity.
 */
package app.chat.viewholder

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.chat.IdRes
import app.chat.StringIds
import app.common.ChatUser
import app.core.AppContext.getString
import app.ui.ReportDialogFragment
import app.util.DensityUtil
import com.bumptech.glide.Glide
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import java.text.SimpleDateFormat
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.photo.PhotoViewActivity

class OtherImageTimeoutViewHolder(parentView: View, notifyDataSetChanged: () -> Unit): MessageViewHolder(parentView, IdRes.layoutOtherImageTimeout, notifyDataSetChanged) {
    private val imageView: ImageView = parentView.findViewById(IdRes.imageViewMessageOtherTimeout)
    private val receivedAtView: TextView = parentView.findViewById(IdRes.textViewOtherImageTimeoutReceivedAt)
    private val descriptionView: TextView = parentView.findViewById(IdRes.textViewTimeoutImageDescription)
    private val gifMarkView: TextView = parentView.findViewById(IdRes.textViewOtherImageTimeoutGifMark)
    private val reportView: ImageView = parentView.findViewById(IdRes.imageViewReportOtherImageTimeout)

    override fun bindContent(message: Message) {
        bindMessage(message)
    }

    override fun acceptsType(messageType: Message.MessageType): Boolean =
        Message.MessageType.OTHER_IMAGE_TIME_OUT == messageType

    fun bindMessage(message: Message) {
        // This type needs media, timeout and createdAt, and each !! throws if the message lacks
        // one.
        val entity = message.media!!

        val imageWidth = DensityUtil.INSTANCE.dpToPx(180f)
        // The height keeps the media's aspect ratio. At a width of 540 px, a 1000 x 500 image gets
        // 540 * 500 / 1000 = 270 px.
        val imageHeight = imageWidth * entity.height / entity.width

        // timeout is in milliseconds and is shown in seconds, so 15000 becomes 15.
        descriptionView.text = java.lang.String.format(getString(StringIds.n_seconds_timeout_message), (message.timeout!! / 1000).toInt())
        gifMarkView.visibility = if(entity.isGif) View.VISIBLE else View.GONE

        imageView.apply {
            layoutParams.width = imageWidth.toInt()
            layoutParams.height = imageHeight.toInt()

            // Clearing first cancels any earlier load on this recycled view, so an older image
            // cannot land in it after the new one.
            Glide.with(layout.context).clear(this)
            Glide.with(layout.context).asBitmap()
                .load(entity.url)
                .apply(com.bumptech.glide.request.RequestOptions
                    .bitmapTransform(app.image.transform.BlurTransformation(25, 5)))
                .into(this)

            setOnClickListener {
                // A timeout image can be opened only once
                if(message.viewedAt != 0L) {
                    Toast.makeText(layout.context, StringIds.timeout_image_already_viewed, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                layout.context.startActivity(
                    Intent(layout.context, PhotoViewActivity::class.java).apply {
                        putExtra(PhotoViewActivity.keys.photoPathKey, entity.url)
                        putExtra(PhotoViewActivity.keys.timeoutKey, message.timeout!!)
                    }
                )
                message.viewedAt = System.currentTimeMillis()
            }
        }

        // Prints the AM/PM marker and then the 12-hour time, such as PM 03:07, in the default
        // locale.
        receivedAtView.text = SimpleDateFormat("a hh:mm").format(message.createdAt!!)

        reportView.setOnClickListener {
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
