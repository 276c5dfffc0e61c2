package event

/** The room with this id was allowed by the partner. */
class RoomAllowedEvent(val id: Long?)
