/*
 * Two separate steps of a language switch: setLocale changes the JVM default, and
 * updateConfiguration reads that default. setLocale must therefore come first, or the resources
 * keep the old language.
 */
package locationRequest;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Applies the language chosen in Settings: setLocale makes it the default locale, and
 * updateConfiguration puts the default locale into a context's resources.
 */
public class LocaleHelper {

    public static void setLocale(Locale locale) {
        Locale.setDefault(locale);
    }

    public static void updateConfiguration(Context context, Configuration configuration) {
        // Works on a copy, so the configuration passed in is left unchanged.
        Configuration config = new Configuration(configuration);
        config.setLocale(Locale.getDefault());
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }
}
