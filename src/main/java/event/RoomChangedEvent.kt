package event

/** The room list changed (a room was allowed, left or joined). */
class RoomChangedEvent
