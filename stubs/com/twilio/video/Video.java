// Stand-in for Twilio Video's Video entry point (not served; Twilio's WebRTC core is native code that
// cannot run here): connect() joins an in-process room, see Room.
package com.twilio.video;

import android.content.Context;

public final class Video {

    private Video() {
    }

    /** Joins the room named in the options; the listener hears the room's events on the main looper. */
    public static Room connect(Context context, ConnectOptions connectOptions, Room.Listener roomListener) {
        Room room = new Room(connectOptions, roomListener);
        room.connect();
        return room;
    }
}
