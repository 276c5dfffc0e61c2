/*
 * Runs a bottom sheet that records one audio clip from the microphone into a cache file, lets the
 * user play it back, and hands the file to the caller's callback when Done is tapped and the file
 * exists. A single record button walks through inner state objects. The dialog holds the current
 * state in audioStatus, and each tap calls advance(). That releases the current state's recorder,
 * player or timer and then builds the next state, whose constructor sets up the views. recordFile
 * is shared: RecordingState creates and writes it, PlayingState reads it, and the Done handler
 * passes it on; dismissal releases whatever state is current.
 */
package audiorecord;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.LayoutBottomSheetFragment;

import app.chat.DrawableRes;
import app.chat.IdRes;
import app.chat.LayoutRes;
import app.chat.StringIds;

import app.util.AppUtilsKt;
import app.util.CacheFiles;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AudioRecordDialog extends LayoutBottomSheetFragment {
   /**
    * Receives the finished file; it is null only after recreation through the no-argument
    * constructor, and onViewCreated dismisses in that case.
    */
   private final Function1<File, Unit> recordListener;
   /**
    * Assigned by RecordingState.enter() each time recording starts, so a new take replaces the
    * earlier reference; it is null until the first recording.
    */
   private File recordFile;
   /**
    * Current step of the button cycle; it is created in onViewCreated, so onRecordClick and
    * onDismiss assume the view has already been created.
    */
   private AudioState audioStatus;


   public AudioRecordDialog(Function1<? super File, Unit> onRecordListener) {
      // The cast only narrows the declared parameter type, since a function that accepts any
      // supertype of File also accepts a File.
      this.recordListener = (Function1<File, Unit>) onRecordListener;
      this.setLayoutResId(LayoutRes.dialog_audio_record);
   }

   /**
    * Used by the fragment manager when it recreates the sheet. The listener is not kept, so the
    * recreated sheet closes at once.
    */
   public AudioRecordDialog() {
      this(null);
   }

   /**
    * Delegates to the current state, which replaces audioStatus with the next state; the dialog
    * keeps no other record of where the cycle is.
    */
   private final void onRecordClick(AudioRecordDialog dialog, View v) {
      AudioState audioState = dialog.audioStatus;
      audioState.advance();
   }

   private final void onCancelClick(AudioRecordDialog dialog, View v) {
      dialog.dismiss();
   }

   /**
    * Done is enabled only in Ready and Playing states, where recordFile has been set; the exists
    * check covers a path with no file on disk. Dismiss runs either way and triggers onDismiss, so
    * tapping Done during playback stops the player after the callback.
    */
   private final void onDoneClick(AudioRecordDialog dialog, View v) {
      File file = dialog.recordFile;
      boolean condition = file != null && file.exists();
      if(condition)
         dialog.recordListener.invoke(file);

      dialog.dismiss();
   }

   /**
    * Looks the button up again on each call instead of caching it; each state's enter() calls
    * this, so it needs the view to exist.
    */
   private final void setDoneEnabled(boolean enabled) {
      View view = getView();
      ((Button)(view == null?null:view.findViewById(IdRes.done_button))).setEnabled(enabled);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // Resets the status text, Done button and record icon before the click listeners are
      // attached.
      this.audioStatus = new IdleState();
      this.audioStatus.enter();

      View v0 = this.getView();
      ((ImageButton)(v0!=null?v0.findViewById(IdRes.record_button):null)).setOnClickListener((View v) -> {
         this.onRecordClick(this, v);
      });
      View v1 = this.getView();
      ((Button)(v1==null?null:v1.findViewById(IdRes.cancel_button))).setOnClickListener((View v) -> {
         this.onCancelClick(this, v);
      });
      View v2 = this.getView();
      ((Button)(v2==null?null:v2.findViewById(IdRes.done_button))).setOnClickListener((View v) -> {
         this.onDoneClick(this, v);
      });
      if (this.recordListener == null)
         this.dismiss();
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      super.onDismiss(dialog);

      // Stops recording or playback if the sheet closes mid-cycle; Idle and Ready states have
      // nothing to release.
      AudioState audioState = this.audioStatus;
      audioState.release();
   }

   // One step of the record button cycle: idle -> recording -> ready <-> playing.
   // Each state sets up its views as soon as it is created.
   public abstract class AudioState {
      /**
       * Runs the subclass's enter() before the subclass's own field initializers. Fields assigned
       * in enter() must therefore have no initializers, or those would overwrite them. seconds is
       * only read later by the timer, so its initializer is harmless.
       */
      public AudioState() {
         this.enter();
      }

      public abstract void enter();

      /**
       * Subclasses call this first and only then assign the next state, so the outgoing recorder
       * or player is released before the next constructor runs enter(). Ready and Playing depend
       * on the recording being finished before they touch the file.
       */
      public void advance(){
         this.release();
      }

      public void release(){}
   }

   public final class IdleState extends AudioState {

      public IdleState() {
         super();
      }

      @Override
      public void enter() {
         View v0 = AudioRecordDialog.this.getView();
         ((TextView)(v0==null?null:v0.findViewById(IdRes.status_text))).setText(AudioRecordDialog.this.getString(StringIds.record_hint));
         AudioRecordDialog.this.setDoneEnabled(false);

         View v1 = AudioRecordDialog.this.getView();
         ((ImageButton)(v1!=null?v1.findViewById(IdRes.record_button):null)).setImageResource(DrawableRes.ic_record);
      }

      @Override
      public void advance() {
         super.advance();
         AudioRecordDialog.this.audioStatus = AudioRecordDialog.this.new RecordingState();
      }
   }

   public final class RecordingState extends AudioState {
      private MediaRecorder recorder;
      private Disposable timer;
      /**
       * Starts at 1 because the first tick arrives one second after enter(), so the first text
       * shown after 00:00 is 00:01.
       */
      private int seconds = 1;

      /**
       * Derives mm:ss from the seconds counter, not from the tick value, which is always 0. For
       * example, seconds = 75 gives minutes 1 and remaining 15, shown as 01:15; minutes are not
       * capped, so 100 or more prints three digits.
       */
      private final void updateElapsed(RecordingState state, AudioRecordDialog dialog, Integer integer) {
         int minutes = this.seconds / 60;
         int remaining = this.seconds % 60;
         View v0 = dialog.getView();
         TextView timeView = (TextView)(v0==null?null:v0.findViewById(IdRes.status_text));
         String time = String.format("%02d:%02d", Arrays.copyOf(new Object[] {minutes, remaining}, 2));
         timeView.setText(time);

         this.seconds++;
      }

      @Override
      public void release() {
         super.release();

         // Null when enter() returned early after prepare() or start() threw, since the timer is
         // subscribed only after both succeed.
         Disposable timer = this.timer;
         if(timer !=null)
            timer.dispose();

         // stop() throws when no audio was captured or start() never ran, as after a failed
         // prepare(). The catch keeps dismissal and state changes going, and the recorder is
         // released either way.
         try {
            MediaRecorder recorder = this.recorder;
            recorder.stop();


         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            MediaRecorder recorder1 = this.recorder;
            recorder1.release();
         }
      }

      @Override
      public void enter() {
         View v0 = AudioRecordDialog.this.getView();
         ((TextView)(v0==null?null:v0.findViewById(IdRes.status_text))).setText("00:00");
         AudioRecordDialog.this.setDoneEnabled(false);

         View v1 = AudioRecordDialog.this.getView();
         ((ImageButton)(v1==null?null:v1.findViewById(IdRes.record_button))).setImageResource(DrawableRes.ic_stop);

         // Assigned before the recorder is configured because setOutputFile below reads its path.
         AudioRecordDialog.this.recordFile = CacheFiles.createVideoFile();

         this.recorder = new MediaRecorder();
         MediaRecorder recorder = this.recorder;
         // MediaRecorder requires this order: audio source, then output format, then output file
         // and encoder settings, all before prepare(); out of order it throws
         // IllegalStateException.
         recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

         recorder = this.recorder;
         recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);

         recorder = this.recorder;
         recorder.setOutputFile(AudioRecordDialog.this.recordFile.getPath());

         recorder = this.recorder;
         recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

         recorder = this.recorder;
         recorder.setAudioEncodingBitRate(128000);

         recorder = this.recorder;
         recorder.setAudioSamplingRate(44100);

         try {
            recorder = this.recorder;
            recorder.prepare();

            recorder = this.recorder;
            recorder.start();

         } catch (Exception e) {
            // This state stays current after the failure, so the next tap still advances to
            // ReadyState.
            Log.e("AudioRecordDialog", "prepare() failed");
            Context ctx = AudioRecordDialog.this.getContext();
            // duration left to the function's default
            AppUtilsKt.showToastResource(ctx, StringIds.record_failed, Toast.LENGTH_SHORT);
            this.release();
            return;
         }

         // Ticks once a second on the main thread to update the elapsed time.
         Observable<Integer> timerObservable = Observable.just(
            0
         ).delay(
            1,
            TimeUnit.SECONDS
         ).repeat(

         ).observeOn(
            AndroidSchedulers.mainThread()
         );

         // The subscription is kept so release() can dispose it; otherwise ticks would keep
         // updating the view after the state is left.
         this.timer = timerObservable.subscribe(
            (tick) -> {
               updateElapsed(this, AudioRecordDialog.this, (Integer)tick);
            }
         );
      }

      @Override
      public void advance() {
         super.advance();
         AudioRecordDialog.this.audioStatus = AudioRecordDialog.this.new ReadyState();
      }


   }

   /**
    * Waits between takes with Done enabled, and the next tap plays the file; it holds no
    * resources, so release() stays the base no-op.
    */
   public final class ReadyState extends AudioState {
      public ReadyState() {
         super();
      }

      @Override
      public void enter() {
         View v0 = AudioRecordDialog.this.getView();
         ((ImageButton)(v0==null?null:v0.findViewById(IdRes.record_button))).setImageResource(DrawableRes.ic_play);
         AudioRecordDialog.this.setDoneEnabled(true);
      }

      @Override
      public void advance() {
         super.advance();
         AudioRecordDialog.this.audioStatus = AudioRecordDialog.this.new PlayingState();
      }
   }

   public final class PlayingState extends AudioState {
      private MediaPlayer player;
      private Disposable timer;
      /**
       * Same counting as in RecordingState: the first tick shows 00:01.
       */
      private int seconds = 1;

      private final void updateElapsed(
         PlayingState state, AudioRecordDialog dialog, Integer integer
      ) {
         int minutes = this.seconds / 60;
         int remaining = this.seconds % 60;
         View v0 = dialog.getView();
         TextView timeView = (TextView)(v0==null?null:v0.findViewById(IdRes.status_text));
         String time = String.format("%02d:%02d", Arrays.copyOf(new Object[] {minutes, remaining}, 2));
         timeView.setText(time);

         this.seconds++;
      }

      /**
       * Ignores its arguments and starts this state's own player; it is wired as the prepared
       * listener.
       */
      private final void startPlayback(
         PlayingState state, MediaPlayer player
      ) {
         this.player.start();
      }

      /**
       * At the end of the clip, advance() releases the player and timer and returns to ReadyState,
       * the same path as a tap on the stop icon.
       */
      private final void onPlaybackComplete(
         PlayingState state, MediaPlayer player
      ) {
         this.advance();
      }

      @Override
      public void release() {
         super.release();

         // Assigned at the start of enter()'s try block, so it is set here even when
         // setDataSource() or prepare() failed.
         MediaPlayer mediaPlayer = this.player;
         mediaPlayer.release();


         Disposable timer = this.timer;
         if(timer!=null)
            timer.dispose();

      }


      @Override
      public void enter() {
         // Done stays enabled during playback; tapping it hands over the file, and dismissal
         // releases the player.
         View v0 = AudioRecordDialog.this.getView();
         ((TextView)(v0 ==null?null:v0.findViewById(IdRes.status_text))).setText("00:00");
         AudioRecordDialog.this.setDoneEnabled(true);


         // Ticks once a second on the main thread to update the elapsed time.
         Observable<Integer> timerObservable = Observable.just(
            0
         ).delay(
            1,
            TimeUnit.SECONDS
         ).repeat(

         ).observeOn(
            AndroidSchedulers.mainThread()
         );

         // Subscribed before the player is created, which is why a failed prepare() below still
         // has a timer to dispose.
         this.timer = timerObservable.subscribe(
            (tick) -> {
               updateElapsed(this, AudioRecordDialog.this, (Integer)tick);
            }
         );

         View v1 = AudioRecordDialog.this.getView();
         ((ImageButton)(v1==null?null:v1.findViewById(IdRes.record_button))).setImageResource(DrawableRes.ic_stop);

         try {
            this.player = new MediaPlayer();
            this.player.setDataSource(AudioRecordDialog.this.recordFile.getPath());
            // Synchronous prepare on the calling thread; an IOException from here or from
            // setDataSource() goes to the catch.
            this.player.prepare();
            MediaPlayer mediaPlayer = this.player;
            // Playback is started from the prepared listener through startPlayback, not by a
            // direct start() call here.
            mediaPlayer.setOnPreparedListener(
               (player) -> {
                  startPlayback(this, (MediaPlayer) player);
               }
            );


            mediaPlayer = this.player;
            mediaPlayer.setOnCompletionListener(
               (player) -> {
                  onPlaybackComplete(this, (MediaPlayer) player);
               }
            );

         } catch (IOException e) {
            Log.e("AudioRecordDialog", "prepare() failed");
            // Stops the timer and the player; the next tap goes back to ReadyState.
            this.release();
         }
      }

      @Override
      public void advance() {
         super.advance();
         // Stopping early and reaching the end both return to ReadyState, so the clip can be
         // replayed any number of times.
         AudioRecordDialog.this.audioStatus = AudioRecordDialog.this.new ReadyState();
      }
   }
}
