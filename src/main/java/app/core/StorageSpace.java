/*
 * Reports how many bytes can be written on the volume that holds a directory.
 */
package app.core;

import android.content.Context;
import android.os.storage.StorageManager;

import java.io.File;
import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;

public abstract class StorageSpace {
    public static final long freeBytesForDir(Context context, File dir) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(dir, "dir");
        try {
            // getAllocatableBytes may include cache space the system can free. Any Exception, such
            // as a path whose volume cannot be found, falls back to getUsableSpace.
            StorageManager sm = context.getSystemService(StorageManager.class);
            UUID uuid = sm.getUuidForPath(dir);
            return sm.getAllocatableBytes(uuid);
        } catch (Exception e) {
            return dir.getUsableSpace();
        }
    }
}
