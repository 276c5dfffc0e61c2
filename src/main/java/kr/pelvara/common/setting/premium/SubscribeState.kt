package kr.pelvara.common.setting.premium

enum class SubscribeState {
    /** Never subscribed, or expired. */
    NONE,
    /** Renews automatically at expiredAt. */
    ACTIVE,
    /** Cancelled; premium lasts until expiredAt. */
    CANCEL
}
