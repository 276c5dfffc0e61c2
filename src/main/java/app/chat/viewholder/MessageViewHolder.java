/*
 * Base for chat row binders. Each subclass names its own root layout inside a shared parent view,
 * claims message types in acceptsType and fills its views in bindContent. bind shows or hides that
 * root and stores the message. It then lets the subclass bind, and finally shows the other side's
 * name and avatar unless the previous message came from the same side. The protected helpers
 * format the send time, read check and error icon from the stored message, so they only work once
 * bind has stored it.
 */
package app.chat.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.R;

import com.bumptech.glide.Glide;

import app.core.AppContext;
import app.common.ChatUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kr.pelvara.common.Gender;
import kr.pelvara.common.chatting.Message;

import app.util.AppUtilsKt;

public abstract class MessageViewHolder {
    protected final Message getMessage() {
        return message;
    }

    /**
     * Subclasses run this after changing a message so the list redraws. It is set once in the
     * constructor.
     */
    private Function0<Unit> notifyCallback;

    protected final Function0<Unit> getNotifyCallback() {
        return notifyCallback;
    }

    private ViewGroup layout;
    private TextView nameView;
    private CircleImageView profileImage;

    public MessageViewHolder(
            View parentView,
            int layoutId,
            Function0<Unit> notifyDataSetChanged) {
        notifyCallback = notifyDataSetChanged;

        // The root is looked up by the subclass's id inside parentView, so each holder toggles
        // only its own root. The name and profile views use the same ids in every holder.
        layout = parentView.findViewById(layoutId);
        nameView = parentView.findViewById(R.id.textViewStrangerName);
        profileImage = parentView.findViewById(R.id.imageViewProfile);
    }

    protected final ViewGroup getLayout() {
        return layout;
    }

    public final void bind(Message message) {
        boolean accepts = acceptsType(message.getType());

        // An unmatched type collapses this root with GONE and returns, so bindContent only ever
        // sees accepted types.
        layout.setVisibility(accepts ? View.VISIBLE : View.GONE);

        if (!accepts) {
            return;
        }
        // This must come before bindContent, because the helpers the subclasses call read the
        // message through getMessage.
        setMessage(message);
        bindContent(message);

        boolean isStrangerMessage = message.getType().getOtherMessage();

        // Consecutive messages from the same side show the name and profile only once
        if (isStrangerMessage && message.getPrevious() != null &&
                message.getType().getOtherMessage() ==
                        message.getPrevious().getType().getOtherMessage()) {
            // Example: two messages in a row from the other side. The second hides the name and
            // makes the avatar INVISIBLE, which keeps its space so the bubbles stay aligned. The
            // return skips the visibility lines at the end.
            nameView.setVisibility(View.GONE);
            profileImage.setVisibility(View.INVISIBLE);
            return;
        } else if (isStrangerMessage) {
            // The name and colors come from ChatUser, not from the message. Any gender other than
            // FEMALE, null included, picks the male colors, because equals on the constant's name
            // is then false.
            nameView.setText(ChatUser.getNickname());
            profileImage.setBorderColor(
                    AppUtilsKt.getColorCompat(
                            AppContext.getMainContext(), Gender.FEMALE.name().equals(ChatUser.getGender()) ? R.color.profileBorderFemale : R.color.profileBorderMale
                    )
            );

            profileImage.setCircleBackgroundColor(
                    AppUtilsKt.getColorCompat(
                            AppContext.getMainContext(), Gender.FEMALE.name().equals(ChatUser.getGender()) ? R.color.profileBackgroundFemale : R.color.profileBackgroundMale
                    )
            );

            Glide.with(profileImage)
                    .load(ChatUser.getAvatarLink())
                    .into(profileImage);
        }

        // Reached by the first of a run of other-side messages (both views shown) and by own
        // messages (both GONE).
        profileImage.setVisibility(isStrangerMessage ? View.VISIBLE : View.GONE);
        nameView.setVisibility(isStrangerMessage ? View.VISIBLE : View.GONE);
    }

    protected final void setSentAtText(TextView textViewSentAt) {
        // The pattern gives the AM/PM marker and then a 12-hour time, so 15:07 shows as "PM 03:07"
        // in an English locale. The marker text follows the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("a hh:mm");
        textViewSentAt.setText(sdf.format(getMessage().getCreatedAt()));
    }

    protected final void updateErrorIcon(ImageView imageViewError) {
        // The error icon shows only while the message is rejected; the retry listeners clear that
        // flag.
        imageViewError.setVisibility(getMessage().isReject() ? View.VISIBLE : View.GONE);
    }

    protected final void setMessage(Message message) {
        this.message = message;
    }

    protected final void updateReadCheck(ImageView imageViewReadCheck) {
        // A rejected message shows the error icon instead of a check. Otherwise read outranks
        // delivered, which outranks sent. When none of these is set, the view stays visible with
        // whatever image it last held.
        if (getMessage().isReject()) {
            imageViewReadCheck.setVisibility(View.GONE);
        } else {
            imageViewReadCheck.setVisibility(View.VISIBLE);
            if (getMessage().isRead()) {
                imageViewReadCheck.setImageResource(R.drawable.readCheckRead);
            } else if (getMessage().isDelivered()) {
                imageViewReadCheck.setImageResource(R.drawable.readCheckDelivered);
            } else if (getMessage().isSent()) {
                imageViewReadCheck.setImageResource(R.drawable.readCheckSent);
            }
        }
    }

    /**
     * The message set by bind through setMessage before the subclass binds.
     */
    protected Message message;

    /**
     * bind calls this first to decide whether this holder shows the message at all.
     */
    public abstract boolean acceptsType(Message.MessageType messageType);

    public abstract void bindContent(Message message);
}
