/*
 * Copies layout ids from the common module's R.layout into static constants for code in app.chat.
 * Each field is set once at class initialisation and holds the same int as the R field it reads,
 * so inflating with either gives the same layout.
 */
package app.chat;

import kr.pelvara.common.R;

/**
 * Layout ids, the same values as R.layout (camelCase names stand for the snake_case files).
 */
public final class LayoutRes {
    /**
     * Field names follow two styles: the first five and the four item entries from itemBlockedUser
     * on are camelCase, the rest keep the snake_case resource name. Callers must use the name
     * exactly as declared here.
     */
    public static final int activityBlockedUser = R.layout.activity_blocked_user;
    public static final int activityFindOtherUser = R.layout.activity_find_other_user;
    public static final int activityMatchingHistory = R.layout.activity_matching_history;
    public static final int activityMediaList = R.layout.activity_media_list;
    public static final int activityPhotoView = R.layout.activity_photo_view;
    /**
     * From here until itemBlockedUser, the field name is identical to the R.layout name.
     */
    public static final int activity_auto_greeting_message = R.layout.activity_auto_greeting_message;
    public static final int activity_faq = R.layout.activity_faq;
    public static final int activity_premium_subscribe = R.layout.activity_premium_subscribe;
    public static final int activity_setting = R.layout.activity_setting;
    public static final int activity_twilio_video = R.layout.activity_twilio_video;
    public static final int dialog_audio_record = R.layout.dialog_audio_record;
    public static final int dialog_simple_list_item_single_choice = R.layout.dialog_simple_list_item_single_choice;
    public static final int fragment_gender_select = R.layout.fragment_gender_select;
    public static final int fragment_simple_list_dialog = R.layout.fragment_simple_list_dialog;
    public static final int fragment_terms = R.layout.fragment_terms;
    public static final int itemBlockedUser = R.layout.item_blocked_user;
    public static final int itemMatchingHistory = R.layout.item_matching_history;
    public static final int itemMedia = R.layout.item_media;
    public static final int itemOtherUser = R.layout.item_other_user;
    public static final int item_auto_greeting_message = R.layout.item_auto_greeting_message;
    public static final int item_faq = R.layout.item_faq;
}
