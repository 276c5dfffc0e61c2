/*
 * Backs a chat ListView with a plain mutable list; insertAll and add change the list and notify
 * the view. getView inflates one shared row layout and builds the full set of holders once per new
 * view, storing them in its tag. On every bind it passes the item to all holders, and each holder
 * decides whether its own part of the row shows. Every holder gets a refresh callback that
 * notifies the adapter again.
 */
package send

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import app.chat.viewholder.DisconnectViewHolder
import app.chat.viewholder.ImageMessageViewHolder
import app.chat.viewholder.MeAudioViewHolder
import app.chat.viewholder.MeFaceTalkViewHolder
import app.chat.viewholder.MeTextViewHolder
import app.chat.viewholder.MeVoiceTalkViewHolder
import app.chat.viewholder.MessageViewHolder
import app.chat.viewholder.OtherAudioViewHolder
import app.chat.viewholder.OtherFaceTalkViewHolder
import app.chat.viewholder.OtherImageTimeoutViewHolder
import app.chat.viewholder.OtherImageViewHolder
import app.chat.viewholder.OtherTextViewHolder
import app.chat.viewholder.OtherVideoViewHolder
import app.chat.viewholder.OtherVoiceTalkViewHolder
import app.chat.viewholder.SystemMessageViewHolder
import app.chat.viewholder.TimeoutImageViewHolder
import app.chat.viewholder.UnknownMessageViewHolder
import app.chat.viewholder.VideoMessageViewHolder
import kr.pelvara.common.R
import kr.pelvara.common.chatting.Message

/**
 * Chat list adapter. Every row is the one chat row layout with all message holders on it; each
 * holder shows its own part of the row only for the message type it accepts.
 */
class MessageAdapter(private val context: Context) : BaseAdapter() {
    /**
     * Public and mutable: direct changes to this list do not show until notifyDataSetChanged runs.
     */
    val messages: MutableList<Message> = ArrayList()

    /**
     * Inserts before index. For example, three messages inserted at 0 push the message that was
     * first down to position 3.
     */
    fun insertAll(index: Int, list: List<Message>) {
        messages.addAll(index, list)
        notifyDataSetChanged()
    }

    fun add(message: Message) {
        messages.add(message)
        notifyDataSetChanged()
    }

    /**
     * Null when the list is empty.
     */
    fun lastMessage(): Message? = messages.lastOrNull()

    override fun getCount(): Int = messages.size

    override fun getItem(position: Int): Message = messages[position]

    /**
     * Ids are positions, so they shift after an insert at the front; an id does not stay tied to
     * one message.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled convertView already carries its holders in its tag, so inflating and creating
        // holders happen once per row view.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_chat_message, parent, false)
            .also { it.tag = createHolders(it) }

        @Suppress("UNCHECKED_CAST")
        (view.tag as List<MessageViewHolder>).forEach { it.bind(getItem(position)) }
        return view
    }

    private fun createHolders(view: View): List<MessageViewHolder> {
        // One lambda shared by all holders; a call from any of them redraws the whole list.
        val refresh: () -> Unit = { notifyDataSetChanged() }
        // List order is bind order.
        return listOf(
            MeTextViewHolder(view, refresh),
            ImageMessageViewHolder(view, refresh),
            TimeoutImageViewHolder(view, refresh),
            VideoMessageViewHolder(view, refresh),
            MeAudioViewHolder(view, refresh),
            MeFaceTalkViewHolder(view, refresh),
            MeVoiceTalkViewHolder(view, refresh),
            OtherTextViewHolder(view, refresh),
            OtherImageViewHolder(view, refresh),
            OtherImageTimeoutViewHolder(view, refresh),
            OtherVideoViewHolder(view, refresh),
            OtherAudioViewHolder(view, refresh),
            OtherFaceTalkViewHolder(view, refresh),
            OtherVoiceTalkViewHolder(view, refresh),
            SystemMessageViewHolder(view, refresh),
            DisconnectViewHolder(view, refresh),
            UnknownMessageViewHolder(view, refresh)
        )
    }
}
