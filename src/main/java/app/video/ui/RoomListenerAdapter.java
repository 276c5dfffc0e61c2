/*
 * No-op bodies for four room callbacks: recording started or stopped, connect failure and
 * disconnect. Subclasses must supply the remaining room events themselves.
 */
package app.video.ui;

import com.twilio.video.Room;
import com.twilio.video.TwilioException;

public abstract class RoomListenerAdapter implements Room.Listener {

    @Override
    public void onRecordingStarted(Room room) {

    }

    @Override
    public void onRecordingStopped(Room room) {

    }

    @Override
    public void onConnectFailure(Room room, TwilioException e) {

    }

    @Override
    public void onDisconnected(Room room, TwilioException e) {

    }
}
