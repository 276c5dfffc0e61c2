package event

/** Points and pending purchases are to be reloaded. */
class RefreshEvent
