package kr.pelvara.common.chatting.http

/**
 * Body of a point transfer: the number of points to move to the user targetUserId.
 */
data class PointTransferForm(val targetUserId: Long, val point: Int)
