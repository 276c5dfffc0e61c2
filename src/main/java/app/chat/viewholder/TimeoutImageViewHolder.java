/*
 * Renders an outgoing image that carries a timeout. It follows the plain image row, adding a
 * caption with the timeout in seconds and a viewer that opens only once. Tapping the error icon
 * resets the rejected message, redraws the list and resends it through sendImage with true as the
 * flag. The first tap on the picture opens the photo viewer with the URL and the timeout and then
 * stamps viewedAt. Later taps only show a toast.
 */
package app.chat.viewholder;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.R;

import com.bumptech.glide.Glide;

import app.core.AppContext;

import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.photo.PhotoViewActivity;

import model.ChatEntity;

import chat.send.MessageSender;

import app.util.AppUtilsKt;
import app.util.DensityUtil;

public final class TimeoutImageViewHolder
        extends MessageViewHolder {
    private final TextView sentAtView;
    private final ImageView errorView;
    private final ImageView imageView;
    private final TextView descriptionView;
    private final TextView gifMarkView;
    private final ImageView readCheckView;

    public TimeoutImageViewHolder(
            View parentView, Function0<Unit> notifyDataSetChanged) {
        super(parentView, R.id.layoutRootMeTimeOutImage, notifyDataSetChanged);

        readCheckView = parentView.findViewById(R.id.imageViewImageTimeoutReadCheck);
        sentAtView = parentView.findViewById(R.id.textViewImageTimeoutSentAt);
        errorView = parentView.findViewById(R.id.imageViewImageTimeoutError);
        imageView = parentView.findViewById(R.id.imageViewMessageTimeoutMe);
        descriptionView = parentView.findViewById(R.id.textViewMeTimeoutImageDescription);
        gifMarkView = parentView.findViewById(R.id.textViewMeTimeoutGifMark);
    }

    @Override
    public boolean acceptsType(Message.MessageType messageType) {
        return Message.MessageType.ME_IMAGE_TIME_OUT == messageType;
    }

    @Override
    public void bindContent(Message message) {
        bindTimeoutImage(message);
    }

    public void bindTimeoutImage(Message message) {
        final ChatEntity chatEntity = message.getMedia();
        float width = DensityUtil.INSTANCE.dpToPx(180.0f);
        // This is the same aspect-ratio sizing as the plain image row: a 180 dp width, and a
        // height scaled by the media's height over its width.
        float height = (width * chatEntity.getHeight() / chatEntity.getWidth());

        // The caption below turns the stored milliseconds into seconds, so a timeout of 10000
        // shows as 10.
        gifMarkView.setVisibility(chatEntity.isGif() ? View.VISIBLE : View.GONE);

        // Timeout is kept in milliseconds and shown in seconds
        descriptionView.setText(
                String.format(AppContext.getString(R.string.n_seconds_timeout_message), message.getTimeout() / 1000));
        imageView.getLayoutParams().width = (int) width;
        imageView.getLayoutParams().height = (int) height;

        // Cancels any pending load on this reused view so an older image cannot replace the new
        // one.
        Glide.with(getLayout().getContext())
                .clear(imageView);

        Glide.with(getLayout().getContext())
                .asBitmap()
                .load(chatEntity.getUrl())
                .into(imageView);

        setSentAtText(sentAtView);
        updateReadCheck(readCheckView);
        updateErrorIcon(errorView);

        // These are the same retry steps as the plain image row: the message goes back to a
        // writing state, is not rejected, gets a fresh time, and the list redraws.
        errorView.setOnClickListener(view -> {
            message.setWriting(true);
            message.setReject(false);
            message.setCreatedAt(new Date());

            Function0<Unit> notifyCallback = TimeoutImageViewHolder.super.getNotifyCallback();

            notifyCallback.invoke();

            MessageSender messageSender = MessageSender.INSTANCE;

            Context context = getLayout().getContext();

            Function0<Unit> onProgressOver = notifyCallback;
            Function0<Unit> onSuccess = notifyCallback;

            // Unlike the plain image row, the flag argument here is passed explicitly as true.
            messageSender.sendImage(context, message, true,
                    onProgressOver, onSuccess);
        });
        imageView.setOnClickListener(view -> {
            // A timeout image can be opened only once
            if (message.getViewedAt() != 0L) {
                // A nonzero viewedAt marks an earlier open. The null check guards only the toast
                // path.
                Context context = getLayout().getContext();
                if (context != null) {
                    AppUtilsKt.showToast(context, R.string.timeout_image_already_opened, Toast.LENGTH_SHORT);
                }
            } else {
                Intent intent = new Intent(getLayout().getContext(),
                        PhotoViewActivity.class);

                // The timeout travels as a long extra next to the photo URL, so the viewer
                // receives both.
                PhotoViewActivity.ExtraKeys extraKeys = PhotoViewActivity.keys;

                intent.putExtra(extraKeys.getPhotoPathKey(), message.getMedia().getUrl());
                intent.putExtra(extraKeys.getTimeoutKey(), message.getTimeout().longValue());

                getLayout().getContext().startActivity(intent);

                // The stamp is set after startActivity returns, so if launching throws, the image
                // can still be opened. The stamp is stored on this Message object.
                message.setViewedAt(System.currentTimeMillis());
            }
        });
    }
}
