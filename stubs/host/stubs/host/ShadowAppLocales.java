// Host stand-in: on a device the system applies the locales an app sets for itself
// (LocaleManager.setApplicationLocales, which AppCompatDelegate calls) to the app's configuration,
// so the screens shown next are in that language. Robolectric's LocaleManager only keeps the list;
// this one also applies its first locale, as the system does. Registered in robolectric.properties.
package stubs.host;

import android.app.LocaleManager;
import android.os.LocaleList;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocaleManager;

@Implements(value = LocaleManager.class, minSdk = 33)
public class ShadowAppLocales extends ShadowLocaleManager {
    @Implementation
    @Override
    protected void setApplicationLocales(String packageName, LocaleList locales, boolean fromDelegate) {
        super.setApplicationLocales(packageName, locales, fromDelegate);
        // An empty list (the system's language) keeps the configuration Robolectric started with.
        if (!locales.isEmpty()) {
            RuntimeEnvironment.setQualifiers("+b+" + locales.get(0).toLanguageTag().replace('-', '+'));
        }
    }
}
