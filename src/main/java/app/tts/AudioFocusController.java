/*
 * Manages audio focus and the system's audio-becoming-noisy broadcast around speech playback.
 * request first calls release, then builds a focus request whose change listener maps losses to
 * onLost(canDuck), and registers a NoisyReceiver that calls onNoisy. release abandons the stored
 * request and unregisters the receiver, clearing both fields so a later request starts clean.
 * Every platform call is wrapped so that failures are swallowed rather than thrown to the caller.
 */
package app.tts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class AudioFocusController implements TtsBackend {
   private final Context context;
   private final Handler handler;
   private AudioFocusRequest focusRequest;
   private BroadcastReceiver noisyReceiver;

   public AudioFocusController(Context ctx) {
      Intrinsics.checkNotNullParameter(ctx, "ctx");
      this.context = ctx;
      // Focus-change callbacks are posted through this main-looper handler, so onLost runs on the
      // main thread.
      this.handler = new Handler(Looper.getMainLooper());
   }

   private final AudioManager getAudioManager() {
      Object service = this.context.getSystemService(Context.AUDIO_SERVICE);
      // Returns null rather than casting blindly, so every caller checks before use.
      return service instanceof AudioManager ? (AudioManager) service : null;
   }

   @Override
   public void release() {
      // Each cleanup step has its own try, so a failure while abandoning focus still lets the
      // receiver be unregistered, and both fields are nulled regardless.
      AudioFocusRequest focusRequest = this.focusRequest;
      if (focusRequest != null) {
         try {
            AudioManager manager = this.getAudioManager();
            if (manager != null) {
               manager.abandonAudioFocusRequest(focusRequest);
            }
         } catch (Throwable ignored) {
         }

      }

      this.focusRequest = null;
      BroadcastReceiver receiver = this.noisyReceiver;
      if (receiver != null) {
         try {
            this.context.unregisterReceiver(receiver);
         } catch (Throwable ignored) {
         }

      }

      this.noisyReceiver = null;
   }

   // A transient "can duck" loss reports true; transient or permanent losses report false.
   private static final void handleFocusChange(Function1 onLost, int focusChange) {
      switch (focusChange) {
         case -3:
            onLost.invoke(Boolean.TRUE);
            return;
         case -2:
         case -1:
            onLost.invoke(Boolean.FALSE);
            return;
         // Focus gains and any other codes are ignored without a callback.
         default:
      }
   }

   @Override
   public void request(Function1 onLost, Function0 onNoisy) {
      Intrinsics.checkNotNullParameter(onLost, "onLost");
      Intrinsics.checkNotNullParameter(onNoisy, "onNoisy");
      // Drops any earlier focus request and receiver first, so repeated requests never stack
      // listeners or registrations.
      this.release();

      try {
         AudioFocusRequest.Builder builder = new AudioFocusRequest.Builder(3);
         AudioAttributes attributes = (new AudioAttributes.Builder()).setUsage(1).setContentType(1).build();
         AudioFocusRequest.Builder withAttributes = builder.setAudioAttributes(attributes);
         AudioFocusRequest request = withAttributes.setOnAudioFocusChangeListener(focusChange -> handleFocusChange(onLost, focusChange), this.handler).build();
         // Stored before focus is requested, so release can abandon it even when the request call
         // throws.
         this.focusRequest = request;
         AudioManager manager = this.getAudioManager();
         if (manager != null) {
            manager.requestAudioFocus(request);
         }

      } catch (Throwable ignored) {
      }

      try {
         NoisyReceiver receiver = new NoisyReceiver(onNoisy);
         IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
         ContextCompat.registerReceiver(this.context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
         // Assigned only after registration succeeds, so release never unregisters a receiver that
         // was never registered.
         this.noisyReceiver = receiver;
      } catch (Throwable ignored) {
      }
   }

   @Override
   public boolean isMediaMuted() {
      try {
         AudioManager manager = this.getAudioManager();
         // True only when the music stream volume is exactly zero; a missing AudioManager or any
         // exception reports not muted.
         return manager != null && manager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
      } catch (Throwable ignored) {
         return false;
      }
   }

   public static final class NoisyReceiver extends BroadcastReceiver {
      final Function0 onNoisy;

      NoisyReceiver(Function0 onNoisy) {
         this.onNoisy = onNoisy;
      }

      @Override
      public void onReceive(Context ctx, Intent intent) {
         // Null intents and other actions are ignored.
         if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            this.onNoisy.invoke();
         }

      }
   }
}
