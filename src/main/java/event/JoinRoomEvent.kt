/*
 * Event object that holds a single integer room id.
 */
package event

class JoinRoomEvent(val roomId: Int)
