package event

/** Ends the running call screen. */
class ExitEvent
