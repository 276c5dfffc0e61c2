/*
 * Plays one audio file in a bottom sheet. player doubles as the state: non-null while preparing or
 * playing, null when stopped. The play button toggles on that. Playback starts asynchronously;
 * once prepared, a one-second timer updates the elapsed time. stop, completion, a load failure and
 * closing the sheet all go through release, which ends the timer before the player.
 */
package audiorecord;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.LayoutBottomSheetFragment;
import app.util.AppUtilsKt;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import kr.pelvara.common.R;

/**
 * Plays one audio message (the tapped bubble's file or url). Playback starts when the sheet opens;
 * the button stops it or plays it again from the start, and the text shows the elapsed time as
 * mm:ss. Closing the sheet releases the player.
 */
public final class AudioPlayerDialog extends LayoutBottomSheetFragment {
   /**
    * Non-null exactly while a playback is preparing or running; the play button reads it to choose
    * stop or play.
    */
   private MediaPlayer player;
   private Disposable timer;

   /**
    * The public no-argument constructor lets the framework recreate the fragment; the uri then
    * comes back from the saved arguments.
    */
   public AudioPlayerDialog() {
      this.setLayoutResId(R.layout.dialog_audio_player);
   }

   /**
    * The uri goes into the arguments instead of a field so it survives that recreation.
    */
   public AudioPlayerDialog(Uri audioUri) {
      this();
      Bundle arguments = new Bundle();
      arguments.putParcelable("audio.uri", audioUri);
      this.setArguments(arguments);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      view.findViewById(R.id.play_button).setOnClickListener(v -> {
         if (this.player != null) {
            stop();
         } else {
            play();
         }
      });
      view.findViewById(R.id.close_button).setOnClickListener(v -> dismiss());
      // Starts at once, so opening the sheet plays without a tap.
      play();
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      super.onDismiss(dialog);
      // Releases only; the button is not touched, since the view may already be gone.
      release();
   }

   private void play() {
      // Resets the time to 00:00 before the new playback begins.
      showElapsed(0);
      ((ImageButton) requireView().findViewById(R.id.play_button)).setImageResource(R.drawable.ic_stop);
      this.player = new MediaPlayer();
      // Runs after prepareAsync finishes; the timer starts only then, so no tick reads an
      // unprepared player.
      this.player.setOnPreparedListener(mp -> {
         mp.start();
         // Ticks once a second on the main thread with the player's position.
         this.timer = Observable.interval(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(tick -> showElapsed(mp.getCurrentPosition() / 1000));
      });
      // On natural end, stop resets player to null, so the next tap plays from the start.
      this.player.setOnCompletionListener(mp -> stop());
      try {
         this.player.setDataSource(requireContext(), (Uri) requireArguments().getParcelable("audio.uri"));
         // Returns at once; only setDataSource's IOException is caught here.
         this.player.prepareAsync();
      } catch (IOException e) {
         Log.e("AudioPlayerDialog", "setDataSource() failed", e);
         AppUtilsKt.showToastResource(requireContext(), R.string.audio_play_failed, Toast.LENGTH_SHORT);
         // Frees the player made above and shows the play icon again.
         stop();
      }
   }

   /** Ends playback and shows the play icon again. */
   private void stop() {
      release();
      ((ImageButton) requireView().findViewById(R.id.play_button)).setImageResource(R.drawable.ic_play);
   }

   private void release() {
      // The timer is disposed before the player is released, so no later tick asks a released
      // player for its position.
      if (this.timer != null) {
         this.timer.dispose();
         this.timer = null;
      }
      if (this.player != null) {
         this.player.release();
         this.player = null;
      }
   }

   private void showElapsed(int seconds) {
      TextView timeView = requireView().findViewById(R.id.status_text);
      // Minutes and seconds, each two digits: 75 seconds shows as 01:15.
      timeView.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
   }
}
