package kr.pelvara.common.fcm.dto

import androidx.annotation.Keep

/**
 * The partner has read the messages of the room.
 */
@Keep
class ReadMessageFcmDto : AbstractFcmDto()
