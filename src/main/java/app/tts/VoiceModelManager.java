/*
 * Downloads, unpacks and installs voice-model archives under the app's files/voices directory, one
 * directory per id. startDownload records the caller's callbacks in the shared downloads map and,
 * for the first caller of an id, starts a thread running downloadModel; later callers for the same
 * id join that download. downloadModel streams the archive to the cache dir, extracts it into an
 * id.tmp directory, checks for the model files and moves them into place, reporting through
 * notifyProgress and finally notifyDone, which removes the map entry. classifyError and errorResId
 * turn failures into short codes and string resources.
 */
package app.tts;

import android.content.Context;
import android.util.Log;

import com.veltanix.translator.VoiceCatalog;

import app.core.ErrorCodes;
import app.core.StorageSpace;
import app.core.StringRes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class VoiceModelManager {
   public static final VoiceModelManager INSTANCE = new VoiceModelManager();
   private static final OkHttpClient downloadClient;
   /**
    * Maps each id to its in-flight DownloadState; every access synchronizes on this map, and an
    * entry lives only from startDownload until notifyDone.
    */
   private static final HashMap downloads;

   static {
      OkHttpClient.Builder builder = new OkHttpClient.Builder();
      TimeUnit unit = TimeUnit.SECONDS;
      // A call timeout of zero disables the whole-call limit, so long archive transfers are
      // bounded only by the 30 s connect and 60 s per-read/write timeouts.
      downloadClient = builder.connectTimeout(30L, unit).readTimeout(60L, unit).writeTimeout(60L, unit).callTimeout(0L, unit).retryOnConnectionFailure(true).build();
      downloads = new HashMap();
   }

   private VoiceModelManager() {
   }

   public static long defaultFreeBytes(Context ctx, File file) {
      return availableSpace(ctx, file);
   }

   public static Throwable nextCause(Throwable e) {
      return causeOf(e);
   }

   // Kotlin default-argument bridge: mask bit 0x20 selects the catalog url, 0x40 the default free-space probe.
   public static void startDownload$default(VoiceModelManager manager, Context ctx, String id, Function1 onProgress, Function0 onDone, Function1 onError, String url, Function1 freeBytes, int mask, Object marker) {
      manager.startDownload(ctx, id, onProgress, onDone, onError, (mask & 0x20) != 0 ? VoiceCatalog.INSTANCE.modelArchiveUrl(id) : url, (mask & 0x40) != 0 ? (file -> defaultFreeBytes(ctx, (File)file)) : freeBytes);
   }

   private static final long availableSpace(Context ctx, File it) {
      Intrinsics.checkNotNullParameter(it, "it");
      return StorageSpace.freeBytesForDir(ctx, it);
   }

   /**
    * Runs on the thread started by startDownload. archiveComplete turns true once the archive is
    * fully on disk, so later exceptions are classified as corrupt rather than network.
    */
   private static final void downloadModel(Context ctx, String id, String url, Function1 freeBytes) {
      File cache = ctx.getCacheDir();
      File zip = new File(cache, "voice_" + id + ".zip");
      File partial = new File(INSTANCE.modelsDir(ctx), id + ".tmp");
      File dir = INSTANCE.modelDir(ctx, id);
      boolean archiveComplete = false;

      try {
         INSTANCE.modelsDir(ctx).mkdirs();
         // Clears any extraction directory left by an earlier failed run before reusing the name.
         FilesKt.deleteRecursively(partial);
         Request request = new Request.Builder().url(url).build();
         Response resp = downloadClient.newCall(request).execute();
         Throwable respError = null;

         try {
            if (!resp.isSuccessful()) {
               Log.w("VoiceModelManager", "download " + id + ": http " + resp.code());
               // Each early return still reaches notifyDone, so listeners hear the outcome and the
               // id can be downloaded again.
               INSTANCE.notifyDone(id, "http");
               return;
            }

            ResponseBody body = resp.body();
            if (body == null) {
               INSTANCE.notifyDone(id, "network");
               return;
            }

            long total = body.contentLength();
            if (total > 0L) {
               long free = ((Number)freeBytes.invoke(INSTANCE.modelsDir(ctx))).longValue();
               // An unknown Content-Length (-1) skips this check; otherwise free space must be at
               // least three times the archive size, e.g. a 100 MB archive needs 300 MB free, room
               // for the archive, its extraction and a possible copy into the final directory.
               if (free < 3 * total) {
                  Log.w("VoiceModelManager", "download " + id + ": no space for " + total);
                  INSTANCE.notifyDone(id, "no_space");
                  return;
               }
            }

            InputStream input = body.byteStream();
            Throwable inputError = null;

            try {
               FileOutputStream out = new FileOutputStream(zip);
               Throwable outError = null;

               try {
                  byte[] buf = new byte[65536];
                  int last = -1;
                  long downloaded = 0L;

                  while(true) {
                     int read = input.read(buf);
                     if (read < 0) {
                        break;
                     }

                     out.write(buf, 0, read);
                     downloaded += (long)read;
                     if (total > 0L) {
                        // Percent from bytes so far, reported only when it changes: 30 MB of a 120
                        // MB archive gives 25, and further chunks within the same percent send
                        // nothing.
                        int pct = (int)(100 * downloaded / total);
                        if (pct != last) {
                           INSTANCE.notifyProgress(id, pct);
                           last = pct;
                        }
                     } else {
                        // With unknown length, -1 is sent after every chunk as an indeterminate
                        // signal.
                        INSTANCE.notifyProgress(id, -1);
                     }
                  }
               } catch (Throwable e) {
                  outError = e;
                  throw e;
               } finally {
                  CloseableKt.closeFinally(out, outError);
               }
            } catch (Throwable e) {
               inputError = e;
               throw e;
            } finally {
               CloseableKt.closeFinally(input, inputError);
            }
         } catch (Throwable e) {
            respError = e;
            throw e;
         } finally {
            CloseableKt.closeFinally(resp, respError);
         }

         // Reached only after the response and both streams closed without error.
         archiveComplete = true;
         partial.mkdirs();
         ZipFile source = new ZipFile(zip);
         Throwable sourceError = null;

         try {
            // The trailing separator keeps a sibling such as "<id>.tmpX/a" from passing the prefix
            // test; names like "../x" canonicalize outside partial and are rejected.
            String canon = partial.getCanonicalPath() + File.separator;
            Enumeration entries = source.entries();
            Intrinsics.checkNotNullExpressionValue(entries, "entries(...)");
            Iterator iterator = CollectionsKt.iterator(entries);

            while(iterator.hasNext()) {
               ZipEntry entry = (ZipEntry)iterator.next();
               String name = entry.getName();
               File out = new File(partial, name);
               String base = out.getCanonicalPath();
               Intrinsics.checkNotNullExpressionValue(base, "getCanonicalPath(...)");
               // Reject entries that resolve outside the extraction directory.
               if (!StringsKt.startsWith(base, canon, false)) {
                  throw new SecurityException("zip-slip: " + entry.getName());
               }

               if (entry.isDirectory()) {
                  out.mkdirs();
               } else {
                  // File entries create their own parent directories, since directory entries need
                  // not come first or exist at all.
                  File parent = out.getParentFile();
                  if (parent != null) {
                     parent.mkdirs();
                  }

                  InputStream ins = source.getInputStream(entry);
                  Throwable insError = null;

                  try {
                     FileOutputStream fos = new FileOutputStream(out);
                     Throwable fosError = null;

                     try {
                        Intrinsics.checkNotNull(ins);
                        ByteStreamsKt.copyTo(ins, fos, 8192);
                     } catch (Throwable e) {
                        fosError = e;
                        throw e;
                     } finally {
                        CloseableKt.closeFinally(fos, fosError);
                     }
                  } catch (Throwable e) {
                     insError = e;
                     throw e;
                  } finally {
                     CloseableKt.closeFinally(ins, insError);
                  }
               }
            }
         } catch (Throwable e) {
            sourceError = e;
            throw e;
         } finally {
            CloseableKt.closeFinally(source, sourceError);
         }

         zip.delete();
         // Same three-item test isInstalled uses; the archive must hold model.onnx, tokens.txt and
         // espeak-ng-data at its root.
         boolean looksReady = (new File(partial, "model.onnx")).isFile() && (new File(partial, "tokens.txt")).isFile() && (new File(partial, "espeak-ng-data")).isDirectory();
         if (looksReady) {
            File target = dir;
            // The existing install is removed first; if renaming fails, the tree is copied with
            // overwrite and any copy error is rethrown so the outer catch cleans up and reports
            // it.
            FilesKt.deleteRecursively(target);
            if (!partial.renameTo(target)) {
               FilesKt.copyRecursively(partial, target, true, (file, error) -> { throw new UncheckedIOException(error); });
               FilesKt.deleteRecursively(partial);
            }

            INSTANCE.notifyDone(id, null);
            return;
         }

         // Extraction succeeded but required files are missing, so the result is discarded as
         // corrupt.
         FilesKt.deleteRecursively(partial);
         INSTANCE.notifyDone(id, "corrupt");
      } catch (Throwable e) {
         // Any failure removes the cached archive and the partial extraction before reporting the
         // classified code.
         zip.delete();
         FilesKt.deleteRecursively(partial);
         Log.w("VoiceModelManager", "download " + id + ": " + e);
         INSTANCE.notifyDone(id, INSTANCE.classifyError(e, archiveComplete));
      }
   }

   /**
    * Stores the latest value for getProgress, then calls listeners from a snapshot outside the
    * lock, on the download thread, so slow callbacks don't hold the map lock and callers joining
    * meanwhile don't disturb iteration.
    */
   private final void notifyProgress(String id, int progress) {
      HashMap map = downloads;
      Iterable listeners;
      synchronized(map) {
         DownloadState state = (DownloadState)map.get(id);
         if (state != null) {
            state.setProgress(progress);
            listeners = CollectionsKt.toList(state.getListeners());
         } else {
            listeners = null;
         }
      }

      if (listeners != null) {
         for (DownloadCallbacks callbacks : (Iterable<DownloadCallbacks>)listeners) {
            callbacks.getOnProgress().invoke(progress);
         }
      }
   }

   private static final Throwable causeOf(Throwable it) {
      Intrinsics.checkNotNullParameter(it, "it");
      return it.getCause();
   }

   /**
    * Removes the entry under the lock so a new startDownload for the id starts fresh; a null error
    * calls every snapshot listener's onDone, otherwise onError with the code.
    */
   private final void notifyDone(String id, String error) {
      HashMap map = downloads;
      Iterable listeners;
      synchronized(map) {
         DownloadState state = (DownloadState)map.remove(id);
         List list;
         if (state != null && (list = state.getListeners()) != null) {
            listeners = CollectionsKt.toList(list);
         } else {
            listeners = null;
         }
      }

      if (listeners != null) {
         for (DownloadCallbacks callbacks : (Iterable<DownloadCallbacks>)listeners) {
            if (error == null) {
               callbacks.getOnDone().invoke();
               continue;
            }

            callbacks.getOnError().invoke(error);
         }
      }
   }

   private final File modelsDir(Context ctx) {
      return new File(ctx.getFilesDir(), "voices");
   }

   /**
    * If the id is already downloading, only the callbacks are added; a later caller's url and
    * freeBytes are unused, and it receives only progress reported after joining. The thread starts
    * after the lock is released.
    */
   public final void startDownload(Context ctx, String id, Function1 onProgress, Function0 onDone, Function1 onError, String url, Function1 freeBytes) {
      Intrinsics.checkNotNullParameter(ctx, "ctx");
      Intrinsics.checkNotNullParameter(id, "id");
      Intrinsics.checkNotNullParameter(onProgress, "onProgress");
      Intrinsics.checkNotNullParameter(onDone, "onDone");
      Intrinsics.checkNotNullParameter(onError, "onError");
      Intrinsics.checkNotNullParameter(url, "url");
      Intrinsics.checkNotNullParameter(freeBytes, "freeBytes");
      HashMap map = downloads;
      synchronized(map) {
         DownloadState state = (DownloadState)map.get(id);
         if (state != null) {
            state.getListeners().add(new DownloadCallbacks(onProgress, onDone, onError));
            return;
         }

         map.put(id, new DownloadState(CollectionsKt.mutableListOf(new DownloadCallbacks[]{new DownloadCallbacks(onProgress, onDone, onError)})));
      }

      (new Thread(() -> downloadModel(ctx, id, url, freeBytes))).start();
   }

   public final int errorResId(String code) {
      Intrinsics.checkNotNullParameter(code, "code");
      // "no_space" maps to its own string; every other code goes to ErrorCodes.
      return Intrinsics.areEqual(code, "no_space") ? StringRes.errorNoSpace : ErrorCodes.instance.errorTitleRes(code);
   }

   public final String classifyError(Throwable e, boolean corrupt) {
      Intrinsics.checkNotNullParameter(e, "e");

      // Walks e and its causes, at most 8 throwables, stopping early when getCause returns null;
      // an "ENOSPC" message anywhere in that chain outranks every other classification.
      for (Iterator causes = SequencesKt.take(SequencesKt.generateSequence(e, cause -> nextCause((Throwable)cause)), 8).iterator(); causes.hasNext();) {
         Throwable t = (Throwable)causes.next();
         String message = t.getMessage();
         if (message != null && StringsKt.contains(message, "ENOSPC", false)) {
            return "no_space";
         }
      }

      // Otherwise a failure after the archive finished is "corrupt", a top-level IOException is
      // "network", and anything else is "failed"; a ZipException while opening a complete archive
      // thus yields "corrupt".
      if (corrupt) {
         return "corrupt";
      } else if (e instanceof IOException) {
         return "network";
      } else {
         return "failed";
      }
   }

   public final boolean isInstalled(Context ctx, String id) {
      Intrinsics.checkNotNullParameter(ctx, "ctx");
      Intrinsics.checkNotNullParameter(id, "id");
      File dir = this.modelDir(ctx, id);
      boolean installed;
      // Same test downloadModel applies before installing, so a half-extracted tree never reports
      // true.
      if ((new File(dir, "model.onnx")).isFile() && (new File(dir, "tokens.txt")).isFile() && (new File(dir, "espeak-ng-data")).isDirectory()) {
         installed = true;
      } else {
         installed = false;
      }

      return installed;
   }

   /**
    * Null when no download for id is running; otherwise the last stored value, 0 before any
    * progress and -1 while the length is unknown.
    */
   public final Integer getProgress(String id) {
      Intrinsics.checkNotNullParameter(id, "id");
      HashMap map = downloads;
      synchronized(map) {
         DownloadState state = (DownloadState)map.get(id);
         Integer progress;
         if (state != null) {
            progress = state.getProgress();
         } else {
            progress = null;
         }

         return progress;
      }
   }

   public final File modelDir(Context ctx, String id) {
      Intrinsics.checkNotNullParameter(ctx, "ctx");
      Intrinsics.checkNotNullParameter(id, "id");
      return new File(this.modelsDir(ctx), id);
   }

   /**
    * Per-id download record; both fields are read and written only while holding the downloads
    * lock.
    */
   private static final class DownloadState {
      private int progress;
      private final List listeners;

      public DownloadState(List listeners) {
         Intrinsics.checkNotNullParameter(listeners, "listeners");
         this.listeners = listeners;
      }

      public final List getListeners() {
         return this.listeners;
      }

      public final int getProgress() {
         return this.progress;
      }

      public final void setProgress(int progress) {
         this.progress = progress;
      }
   }

   /**
    * One caller's callbacks, kept together so each joined caller receives progress, success and
    * error.
    */
   private static final class DownloadCallbacks {
      private final Function1 onProgress;
      private final Function0 onDone;
      private final Function1 onError;

      public DownloadCallbacks(Function1 onProgress, Function0 onDone, Function1 onError) {
         Intrinsics.checkNotNullParameter(onProgress, "onProgress");
         Intrinsics.checkNotNullParameter(onDone, "onDone");
         Intrinsics.checkNotNullParameter(onError, "onError");
         this.onProgress = onProgress;
         this.onDone = onDone;
         this.onError = onError;
      }

      public final Function0 getOnDone() {
         return this.onDone;
      }

      public final Function1 getOnError() {
         return this.onError;
      }

      public final Function1 getOnProgress() {
         return this.onProgress;
      }
   }
}
