package event

/** Screens recreate themselves to show a changed theme or language. */
class RecreateEvent
