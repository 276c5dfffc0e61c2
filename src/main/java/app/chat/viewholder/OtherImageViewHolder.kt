/*
 * Binds an image from the partner. The image is sized to a fixed 180dp width with its height kept
 * to the source aspect ratio, loaded blurred through Glide, and marked when it is a GIF. Tapping
 * the image opens a photo activity with its uri, and the report icon opens a report dialog aimed
 * at the current partner.
 */
package app.chat.viewholder

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.R
import app.util.DensityUtil
import app.ui.ReportDialogFragment
import app.common.ChatUser
import com.bumptech.glide.Glide
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.photo.PhotoViewActivity
import java.text.SimpleDateFormat

class OtherImageViewHolder(parentView: View, notifyDataSetChanged: () -> Unit) : MessageViewHolder(parentView, R.id.layoutOtherImage, notifyDataSetChanged) {

    private val imageView: ImageView = parentView.findViewById(R.id.imageViewMessageOther)
    private val receivedAtView: TextView = parentView.findViewById(R.id.textViewOtherImageReceivedAt)
    private val gifMarkView: TextView = parentView.findViewById(R.id.textViewOtherImageGifMark)
    private val reportView: ImageView = parentView.findViewById(R.id.imageViewReportOtherImage)

    override fun bindContent(message: Message) {
        val entity = message.media

        val planeWidthDp = 180F
        val planeWidth = DensityUtil.INSTANCE.dpToPx(planeWidthDp)
        // Height scales with the media's ratio: a 1000x500 source at a width of 540px gives 270px.
        // A zero media width divides floats by zero, which yields infinity or NaN rather than
        // throwing.
        val planeHeight = (entity!!.height.toFloat() * planeWidth / entity.width.toFloat())

        gifMarkView.visibility = if (entity.isGif) View.VISIBLE else View.GONE

        imageView.layoutParams.apply {
            width = planeWidth.toInt()
            height = planeHeight.toInt()
        }

        // Clearing first cancels any load still aimed at this recycled view, so an earlier row's
        // image cannot land in this one.
        Glide.with(layout.context).clear(imageView)
        Glide.with(layout.context)
            .asBitmap()
            .load(entity.uri)
            .apply(com.bumptech.glide.request.RequestOptions.bitmapTransform(app.image.transform.BlurTransformation(25, 5)))
            .into(imageView)

        val simpleDate = SimpleDateFormat("a hh:mm")

        receivedAtView.text = simpleDate.format(message.createdAt!!)

        imageView.setOnClickListener {
            val context = layout.context
            val photoIntent = Intent(layout.context, PhotoViewActivity::class.java)
            photoIntent.putExtra(PhotoViewActivity.keys.photoPathKey, message.media!!.uri)
            context.startActivity(photoIntent)
        }
        // The report target is ChatUser.userId read at tap time, not any sender field from the
        // message.
        reportView.setOnClickListener{
            ReportDialogFragment().apply {
                setTargetId(ChatUser.userId)
            }.also {
                (layout.context as RxAppCompatActivity).supportFragmentManager
                    .beginTransaction()
                    .add(it, "reportDialog")
                    .commit()
            }
        }

    }

    override fun acceptsType(messageType: Message.MessageType): Boolean {

        return Message.MessageType.OTHER_IMAGE == messageType
    }
}
