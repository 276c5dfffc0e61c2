/*
 * Event object that holds a single link string.
 */
package event

class AvatarChangedEvent(val link: String)
