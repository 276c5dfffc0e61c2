/*
 * Base class for remote participant listeners in the Twilio video SDK, giving every track callback
 * declared here an empty body. A subclass overrides only the video, audio or data events it reacts
 * to and inherits no-ops for the rest. Because the class is abstract, it is only used through such
 * subclasses. None of the methods keeps state or calls another, so the order in which the SDK
 * delivers events does not matter here.
 */
package app.video.ui;

import com.twilio.video.RemoteAudioTrack;
import com.twilio.video.RemoteAudioTrackPublication;
import com.twilio.video.RemoteDataTrack;
import com.twilio.video.RemoteDataTrackPublication;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.RemoteVideoTrackPublication;
import com.twilio.video.TwilioException;

/**
 * The nineteen overrides fall into three groups of video, audio and data tracks. Each group has
 * published, unpublished, subscribed, unsubscribed and subscription-failed callbacks, and video
 * and audio also have enabled and disabled.
 */
public abstract class ParticipantListenerAdapter implements RemoteParticipant.Listener {
    /**
     * Fires when a published video track is switched off; a subclass that shows remote video would
     * override it to hide the view.
     */
    @Override
    public void onVideoTrackDisabled(RemoteParticipant remoteParticipant,
                                     RemoteVideoTrackPublication remoteVideoTrackPublication) {

    }

    @Override
    public void onVideoTrackEnabled(RemoteParticipant remoteParticipant,
                                    RemoteVideoTrackPublication remoteVideoTrackPublication) {

    }

    /**
     * The subscribed callback is the only video one that hands over the RemoteVideoTrack itself,
     * so rendering has to start from an override of this method.
     */
    @Override
    public void onVideoTrackSubscribed(RemoteParticipant remoteParticipant,
                                       RemoteVideoTrackPublication remoteVideoTrackPublication,
                                       RemoteVideoTrack remoteVideoTrack) {

    }

    /**
     * The exception is dropped unless a subclass overrides this, so a failed video subscription
     * goes unnoticed by default.
     */
    @Override
    public void onVideoTrackSubscriptionFailed(RemoteParticipant remoteParticipant,
                                               RemoteVideoTrackPublication remoteVideoTrackPublication,
                                               TwilioException twilioException) {

    }

    /**
     * Pairs with onVideoTrackSubscribed; an override that attached a renderer there should detach
     * it here.
     */
    @Override
    public void onVideoTrackUnsubscribed(RemoteParticipant remoteParticipant,
                                         RemoteVideoTrackPublication remoteVideoTrackPublication,
                                         RemoteVideoTrack remoteVideoTrack) {

    }

    /**
     * Publishing only announces the track; the track object arrives later through the subscribed
     * callback.
     */
    @Override
    public void onVideoTrackPublished(RemoteParticipant remoteParticipant,
                                      RemoteVideoTrackPublication remoteVideoTrackPublication) {

    }

    @Override
    public void onVideoTrackUnpublished(RemoteParticipant remoteParticipant,
                                        RemoteVideoTrackPublication remoteVideoTrackPublication) {

    }

    @Override
    public void onAudioTrackPublished(RemoteParticipant remoteParticipant,
                                      RemoteAudioTrackPublication remoteAudioTrackPublication) {

    }

    @Override
    public void onAudioTrackUnpublished(RemoteParticipant remoteParticipant,
                                        RemoteAudioTrackPublication remoteAudioTrackPublication) {

    }

    /**
     * Like the video case, this is where the RemoteAudioTrack becomes available to an override.
     */
    @Override
    public void onAudioTrackSubscribed(RemoteParticipant remoteParticipant,
                                       RemoteAudioTrackPublication remoteAudioTrackPublication,
                                       RemoteAudioTrack remoteAudioTrack) {

    }

    /**
     * The failure exception is discarded by default, just as in the video and data variants.
     */
    @Override
    public void onAudioTrackSubscriptionFailed(RemoteParticipant remoteParticipant,
                                               RemoteAudioTrackPublication remoteAudioTrackPublication,
                                               TwilioException twilioException) {

    }

    @Override
    public void onAudioTrackUnsubscribed(RemoteParticipant remoteParticipant,
                                         RemoteAudioTrackPublication remoteAudioTrackPublication,
                                         RemoteAudioTrack remoteAudioTrack) {

    }

    @Override
    public void onAudioTrackEnabled(RemoteParticipant remoteParticipant,
                                    RemoteAudioTrackPublication remoteAudioTrackPublication) {
    }

    @Override
    public void onAudioTrackDisabled(RemoteParticipant remoteParticipant,
                                     RemoteAudioTrackPublication remoteAudioTrackPublication) {
    }

    /**
     * Data track callbacks follow the same publish, subscribe and fail pattern as the media ones.
     */
    @Override
    public void onDataTrackPublished(RemoteParticipant remoteParticipant,
                                     RemoteDataTrackPublication remoteDataTrackPublication) {

    }

    @Override
    public void onDataTrackUnpublished(RemoteParticipant remoteParticipant,
                                       RemoteDataTrackPublication remoteDataTrackPublication) {

    }

    @Override
    public void onDataTrackSubscribed(RemoteParticipant remoteParticipant,
                                      RemoteDataTrackPublication remoteDataTrackPublication,
                                      RemoteDataTrack remoteDataTrack) {

    }

    /**
     * Subscription failures for data tracks are ignored unless a subclass overrides this.
     */
    @Override
    public void onDataTrackSubscriptionFailed(RemoteParticipant remoteParticipant,
                                              RemoteDataTrackPublication remoteDataTrackPublication,
                                              TwilioException twilioException) {

    }

    @Override
    public void onDataTrackUnsubscribed(RemoteParticipant remoteParticipant,
                                        RemoteDataTrackPublication remoteDataTrackPublication,
                                        RemoteDataTrack remoteDataTrack) {

    }
}
