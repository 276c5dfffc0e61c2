/*
 * Renders an outgoing image message. The image view gets a fixed width and a height that keeps the
 * media's aspect ratio, and Glide loads the picture into it. The base class helpers fill in the
 * send time, read state and error icon. Two taps are wired: tapping the error icon clears the
 * rejected state, redraws the list and resends the image, and tapping the picture opens it in the
 * photo viewer.
 */
package app.chat.viewholder;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.R;

import com.bumptech.glide.Glide;

import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.photo.PhotoViewActivity;

import model.ChatEntity;

import chat.send.MessageSender;

import app.util.DensityUtil;

public final class ImageMessageViewHolder extends MessageViewHolder {
    private final ImageView readCheckView;
    private final TextView sentAtView;
    private final ImageView errorView;
    private final ImageView imageView;
    private final TextView gifMarkView;

    public ImageMessageViewHolder(
            View parentView, Function0<Unit> notifyDataSetChanged) {
        super(parentView, R.id.layoutRootMeImage, notifyDataSetChanged);

        readCheckView = parentView.findViewById(R.id.imageViewImageReadCheck);
        sentAtView = parentView.findViewById(R.id.textViewImageSentAt);
        errorView = parentView.findViewById(R.id.imageViewImageError);
        imageView = parentView.findViewById(R.id.imageViewMessageMe);
        gifMarkView = parentView.findViewById(R.id.textViewGifMark);
    }

    @Override
    public boolean acceptsType(Message.MessageType messageType) {
        // Only ME_IMAGE is claimed, so the base bind hides this root for every other type before
        // bindContent can run.
        return Message.MessageType.ME_IMAGE == messageType;
    }

    @Override
    public void bindContent(Message message) {
        bindImage(message);
    }

    /**
     * Runs after the base class has stored the message, so the helpers called below read this same
     * message. Both listeners are set again on every bind, replacing those left by the message
     * this view showed before.
     */
    public void bindImage(Message message) {
        final ChatEntity chatEntity = message.getMedia();
        float width = DensityUtil.INSTANCE.dpToPx(180.0f);
        // Float math keeps the aspect ratio. For a 1080×1920 image and a width of 540 px, the
        // height is 540 × 1920 / 1080 = 960 px.
        float height = (width * chatEntity.getHeight() / chatEntity.getWidth());

        imageView.getLayoutParams().width = (int) width;
        imageView.getLayoutParams().height = (int) height;
        gifMarkView.setVisibility(chatEntity.isGif() ? View.VISIBLE : View.GONE);

        // Cancels any request still pending on this reused view, so an image from the previously
        // bound message cannot land after the new one.
        Glide.with(getLayout().getContext())
                .clear(imageView);

        // asBitmap decodes a still bitmap, so GIF media shows a single frame; the mark set above
        // flags it.
        Glide.with(getLayout().getContext())
                .asBitmap()
                .load(chatEntity.getUrl())
                .into(imageView);

        setSentAtText(sentAtView);
        updateReadCheck(readCheckView);
        updateErrorIcon(errorView);

        errorView.setOnClickListener(view -> {
            // The message is reset before the redraw, so the redraw hides the error icon (reject
            // is now false) and shows the new send time.
            message.setWriting(true);
            message.setReject(false);
            message.setCreatedAt(new Date());

            Function0<Unit> notifyCallback =
                    ImageMessageViewHolder.super.getNotifyCallback();

            notifyCallback.invoke();

            MessageSender messageSender = MessageSender.INSTANCE;

            Context context = getLayout().getContext();

            // The same list refresh runs both when sending ends and when it succeeds.
            Function0<Unit> onProgressOver = notifyCallback;
            Function0<Unit> onSuccess = notifyCallback;

            // Mask 4 leaves the boolean parameter at its default value
            MessageSender.sendImage$default(messageSender, context, message, false,
                    onProgressOver, onSuccess, 4, null);
        });

        imageView.setOnClickListener(view -> {
            // The URL is read from the message at tap time and handed to the photo viewer.
            Context context = getLayout().getContext();
            Intent intent = new Intent(getLayout().getContext(),
                    PhotoViewActivity.class);

            intent.putExtra(
                    PhotoViewActivity.getPhotoPathKey(),
                    message.getMedia().getUrl());

            context.startActivity(intent);
        });
    }
}
