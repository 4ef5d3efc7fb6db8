// Stand-in for androidx.viewbinding (the Android Gradle plugin's library, which no registry here serves):
// only the members the app calls.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
