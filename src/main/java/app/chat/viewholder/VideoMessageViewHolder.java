/*
 * Renders an outgoing video as a thumbnail, sized like the image rows, with the send time, read
 * check and error icon filled in by the base helpers. Tapping the error icon resets the rejected
 * message, redraws the list and resends it through sendVideo. Tapping the thumbnail opens the
 * video player with the full video URL and the video's size.
 */
package app.chat.viewholder;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.View;

import app.R;

import com.bumptech.glide.Glide;

import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.video.VideoViewActivity;

import model.ChatEntity;

import chat.send.MessageSender;

import app.util.DensityUtil;

public final class VideoMessageViewHolder
        extends MessageViewHolder {
    private final ImageView readCheckView;
    private final TextView sentAtView;
    private final ImageView errorView;
    private final ImageView thumbnailView;

    public VideoMessageViewHolder(
            View parentView, Function0<Unit> notifyDataSetChanged) {
        super(parentView, R.id.layoutRootMeVideo, notifyDataSetChanged);

        readCheckView = parentView.findViewById(R.id.imageViewVideoReadCheck);
        sentAtView = parentView.findViewById(R.id.textViewVideoSentAt);
        errorView = parentView.findViewById(R.id.imageViewVideoError);
        thumbnailView = parentView.findViewById(R.id.imageViewThumbnailMessageMe);
    }

    @Override
    public boolean acceptsType(Message.MessageType messageType) {
        return Message.MessageType.ME_VIDEO == messageType;
    }

    @Override
    public void bindContent(Message message) {
        bindVideo(message);
    }

    public void bindVideo(Message message) {
        final ChatEntity videoSpec = message.getMedia();
        float width = DensityUtil.INSTANCE.dpToPx(180.0f);
        // The height follows the video's ratio. A 1920×1080 video gives width × 1080 / 1920, which
        // is 0.5625 of the width.
        float height = (width * videoSpec.getHeight() / videoSpec.getWidth());

        thumbnailView.getLayoutParams().width = (int) width;
        thumbnailView.getLayoutParams().height = (int) height;

        // Cancels any pending load on this reused view so a thumbnail from the previous message
        // cannot arrive late.
        Glide.with(getLayout().getContext())
                .clear(thumbnailView);

        // Only the thumbnail URL is loaded here; the video URL is used when the player opens.
        Glide.with(getLayout().getContext())
                .asBitmap()
                .load(videoSpec.getThumbnailUrl())
                .into(thumbnailView);

        setSentAtText(sentAtView);
        updateReadCheck(readCheckView);
        updateErrorIcon(errorView);

        errorView.setOnClickListener(view -> {
            // The message is reset to a pending, non-rejected state with a new time before the
            // redraw, so the error icon disappears at once.
            message.setWriting(true);
            message.setReject(false);
            message.setCreatedAt(new Date());

            Function0<Unit> notifyCallback =
                    VideoMessageViewHolder.super.getNotifyCallback();

            notifyCallback.invoke();

            MessageSender messageSender = MessageSender.INSTANCE;
            Context context = getLayout().getContext();

            Function0<Unit> onProgressOver = notifyCallback;
            Function0<Unit> onSuccess = notifyCallback;

            messageSender.sendVideo(context, message,
                    onProgressOver, onSuccess);
        });

        thumbnailView.setOnClickListener(view -> {
            ChatEntity spec = message.getMedia();
            Context context = getLayout().getContext();
            Intent intent = new Intent(getLayout().getContext(),
                    VideoViewActivity.class);
            VideoViewActivity.Companion companion = VideoViewActivity.Companion;

            // The URL, width and height are read from the media at tap time and passed as extras
            // under the player's keys.
            intent.putExtra(companion.getKeyUrl(), spec.getUrl());
            intent.putExtra(companion.getKeyWidth(), spec.getWidth());
            intent.putExtra(companion.getKeyHeight(), spec.getHeight());

            context.startActivity(intent);
        });
    }
}
