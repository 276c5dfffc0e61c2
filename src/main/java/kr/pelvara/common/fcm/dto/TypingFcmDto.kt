package kr.pelvara.common.fcm.dto

import androidx.annotation.Keep

/**
 * The partner is typing. message is what they have typed so far, or null for the bare indicator.
 */
@Keep
data class TypingFcmDto(val message: String?) : AbstractFcmDto()
