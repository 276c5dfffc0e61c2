package kr.pelvara.common.entity

import kr.pelvara.common.chatting.Message
import kr.pelvara.common.room.RoomMessageDto

/**
 * One row of the local chat history (see history.ChatHistory). id grows with every row, so a
 * larger id is a newer message. read tells whether the user has seen a partner's message.
 */
class RoomMessage(
        val id: Long,
        val roomId: Long,
        val type: String,
        val content: String?,
        val createdAt: Long,
        val mediaUrl: String?,
        val mediaUri: String?,
        val thumbnailUrl: String?,
        val width: Int?,
        val height: Int?,
        val timeout: Long?,
        val roomName: String?,
        val sent: Long?,
        read: Boolean
) {

    var read: Boolean = read
        private set

    val message: Message
        get() = Message.fromDto(RoomMessageDto.fromEntity(this))

    fun markRead(read: Boolean) {
        this.read = read
    }
}
