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

import d2.i_2;
import d2.j_2;
import d2.o_2;

import kotlin.jvm.functions.Function1;

import r2.a_2;

import s2.k_2;

public final class AudioFocusController implements TtsBackend {
   private final Context context;
   private final Handler handler;
   private AudioFocusRequest focusRequest;
   private BroadcastReceiver noisyReceiver;

   public AudioFocusController(Context ctx) {
      k_2.e(ctx, "ctx");
      this.context = ctx;
      this.handler = new Handler(Looper.getMainLooper());
   }

   private final AudioManager getAudioManager() {
      Object service = this.context.getSystemService("audio");
      Object manager = service;
      if (!(service instanceof AudioManager)) {
         manager = null;
      }

      return (AudioManager)manager;
   }

   @Override
   public void release() {
      AudioFocusRequest focusRequest = this.focusRequest;
      if (focusRequest != null) {
         Object result;
         try {
            AudioManager manager = this.getAudioManager();
            Object abandoned;
            if (manager != null) {
               abandoned = manager.abandonAudioFocusRequest(focusRequest);
            } else {
               abandoned = null;
            }

            result = i_2.b(abandoned);
         } catch (Throwable e) {
            result = i_2.b(j_2.a(e));
         }

         i_2.a(result);
      }

      // Cleared even when abandoning throws, since the failure is caught above.
      this.focusRequest = null;
      BroadcastReceiver r = this.noisyReceiver;
      if (r != null) {
         Object result;
         try {
            this.context.unregisterReceiver(r);
            result = i_2.b(o_2.a);
         } catch (Throwable e) {
            result = i_2.b(j_2.a(e));
         }

         i_2.a(result);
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
         // Gains and unknown values are ignored, so onLost is never told when focus returns.
         default:
      }
   }

   @Override
   public void speak(Function1 onLost, a_2 onNoisy) {
      k_2.e(onLost, "onLost");
      k_2.e(onNoisy, "onNoisy");
      // Drops any earlier focus request and receiver first, so repeated speak calls never stack
      // listeners or registrations.
      this.release();

      try {
         // 3 is AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK. The attributes are USAGE_MEDIA and
         // CONTENT_TYPE_SPEECH.
         AudioFocusRequest.Builder builder = new AudioFocusRequest.Builder(3);
         AudioAttributes attributes = (new AudioAttributes.Builder()).setUsage(1).setContentType(1).build();
         AudioFocusRequest.Builder withAttributes = builder.setAudioAttributes(attributes);
         // Focus changes are delivered on the main-looper handler, so onLost runs on the UI
         // thread.
         AudioFocusRequest request = withAttributes.setOnAudioFocusChangeListener(focusChange -> handleFocusChange(onLost, focusChange), this.handler).build();
         // Stored before requesting, so release can abandon it even if the request call throws.
         this.focusRequest = request;
         AudioManager manager = this.getAudioManager();
         Object granted;
         if (manager != null) {
            granted = manager.requestAudioFocus(request);
         } else {
            granted = null;
         }

         i_2.b(granted);
      } catch (Throwable e) {
         i_2.b(j_2.a(e));
      }

      try {
         NoisyReceiver receiver = new NoisyReceiver(onNoisy);
         IntentFilter filter = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");
         w.b_2.i(this.context, receiver, filter, 4);
         // Kept only after registration succeeds, so release never unregisters a receiver that was
         // never registered.
         this.noisyReceiver = receiver;
         i_2.b(o_2.a);
      } catch (Throwable e) {
         i_2.b(j_2.a(e));
      }
   }

   @Override
   public boolean isSpeaking() {
      Object result;
      try {
         AudioManager manager = this.getAudioManager();
         result = i_2.b(manager != null && manager.getStreamVolume(3) == 0);
      } catch (Throwable e) {
         result = i_2.b(j_2.a(e));
      }

      Boolean fallback = Boolean.FALSE;
      if (i_2.f(result)) {
         result = fallback;
      }

      return (Boolean)result;
   }

   public static final class NoisyReceiver extends BroadcastReceiver {
      final a_2 onNoisy;

      NoisyReceiver(a_2 onNoisy) {
         this.onNoisy = onNoisy;
      }

      @Override
      public void onReceive(Context ctx, Intent intent) {
         // A null intent or any other action is ignored.
         if (k_2.a(intent != null ? intent.getAction() : null, "android.media.AUDIO_BECOMING_NOISY")) {
            this.onNoisy.a();
         }

      }
   }
}
