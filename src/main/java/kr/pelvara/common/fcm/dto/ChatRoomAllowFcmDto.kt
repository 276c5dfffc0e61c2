package kr.pelvara.common.fcm.dto

import androidx.annotation.Keep

/**
 * The partner accepted the room named by roomId.
 */
@Keep
class ChatRoomAllowFcmDto : AbstractFcmDto()
