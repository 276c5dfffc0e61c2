package event

/** The mailbox was opened and its messages reloaded. */
class RefreshMessagesEvent
