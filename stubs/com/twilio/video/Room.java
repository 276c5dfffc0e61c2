// Stand-in for Twilio Video's Room (not served; Twilio's WebRTC core is native code that cannot run
// here). Rooms live in this process: every Room connected under the same name sees the others as
// remote participants. Events reach the listener through the main looper.
package com.twilio.video;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Room {

    public interface Listener {
        void onConnected(Room room);

        void onConnectFailure(Room room, TwilioException twilioException);

        void onReconnecting(Room room, TwilioException twilioException);

        void onReconnected(Room room);

        void onDisconnected(Room room, TwilioException twilioException);

        void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);

        void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);

        void onRecordingStarted(Room room);

        void onRecordingStopped(Room room);
    }

    /** The connected rooms of this process, by room name. */
    private static final Map<String, List<Room>> ROOMS = new HashMap<>();

    private final String name;
    private final Listener listener;
    final List<LocalAudioTrack> audioTracks;
    final List<LocalVideoTrack> videoTracks;
    private final List<RemoteParticipant> remoteParticipants = new ArrayList<>();
    private boolean connected;

    Room(ConnectOptions options, Listener listener) {
        this.name = options.roomName;
        this.listener = listener;
        this.audioTracks = options.audioTracks;
        this.videoTracks = options.videoTracks;
    }

    static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    void connect() {
        List<Room> peers = ROOMS.get(name);
        if (peers == null) {
            peers = new ArrayList<>();
            ROOMS.put(name, peers);
        }
        for (Room peer : peers) {
            remoteParticipants.add(new RemoteParticipant(peer));
        }
        final List<Room> others = new ArrayList<>(peers);
        peers.add(this);
        connected = true;
        post(() -> {
            listener.onConnected(this);
            for (Room peer : others) {
                RemoteParticipant participant = new RemoteParticipant(this);
                peer.remoteParticipants.add(participant);
                peer.listener.onParticipantConnected(peer, participant);
            }
        });
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        return new ArrayList<>(remoteParticipants);
    }

    /** Leaves the room: the others hear this participant go, this listener hears the disconnect. */
    public void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        List<Room> peers = ROOMS.get(name);
        peers.remove(this);
        if (peers.isEmpty()) {
            ROOMS.remove(name);
        }
        remoteParticipants.clear();
        for (Room peer : peers) {
            for (RemoteParticipant participant : peer.getRemoteParticipants()) {
                if (participant.source == this) {
                    peer.remoteParticipants.remove(participant);
                    post(() -> peer.listener.onParticipantDisconnected(peer, participant));
                }
            }
        }
        post(() -> listener.onDisconnected(this, null));
    }

    /**
     * The stand-in's network loss (a test's hook; the real SDK sees it on the wire): every
     * connection to the named room hears reconnecting, and reconnected after restoreConnection.
     */
    public static void loseConnection(String roomName) {
        for (Room room : connections(roomName)) {
            post(() -> room.listener.onReconnecting(room, new TwilioException("Connection lost, reconnecting")));
        }
    }

    public static void restoreConnection(String roomName) {
        for (Room room : connections(roomName)) {
            post(() -> room.listener.onReconnected(room));
        }
    }

    private static List<Room> connections(String roomName) {
        List<Room> rooms = ROOMS.get(roomName);
        return rooms == null ? new ArrayList<>() : new ArrayList<>(rooms);
    }
}
