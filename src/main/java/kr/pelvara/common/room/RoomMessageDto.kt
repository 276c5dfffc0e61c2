/*
 * A snapshot of a RoomMessage row. fromEntity copies each field one to one, including read as it
 * stands at the time of the call, so a later markRead on the entity leaves an already built DTO
 * unchanged. RoomMessage.message builds its Message through this copy.
 */
package kr.pelvara.common.room

import androidx.annotation.Keep
import kr.pelvara.common.entity.RoomMessage

/**
 * A room message as the history hands it to the screen. Times are epoch milliseconds; type is a
 * Message.MessageType name.
 */
@Keep
data class RoomMessageDto(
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
        val read: Boolean
) {

    companion object {

        @JvmStatic
        fun fromEntity(entity: RoomMessage): RoomMessageDto = RoomMessageDto(
                entity.id,
                entity.roomId,
                entity.type,
                entity.content,
                entity.createdAt,
                entity.mediaUrl,
                entity.mediaUri,
                entity.thumbnailUrl,
                entity.width,
                entity.height,
                entity.timeout,
                entity.roomName,
                entity.sent,
                entity.read
        )
    }
}
