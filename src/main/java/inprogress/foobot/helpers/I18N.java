/*
 * Tracks the app's chosen locale, applies it to the app resources and the JVM default, and stores
 * it in Preferences so init can restore it at startup. init must run before getLang is useful,
 * because it fills the table of supported languages; until then getLang always answers en.
 */
package inprogress.foobot.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import inprogress.foobot.model.Locations;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class I18N {
    private static Locale current;
    public static final HashMap<String, String> supportedLangs = new HashMap<String, String>();
    public static final Locale DEFAULT_LOCALE = Locale.US;

    public static String getLang() {
        if (current == null)
            current = DEFAULT_LOCALE;
        return getLang(current.toString());
    }

    /**
     * Takes the part before the first underscore, e.g. fr_FR gives fr, and falls back to en for a
     * language not in supportedLangs, e.g. de_DE gives en.
     */
    public static String getLang(String locale) {
        String lang = locale.split("_")[0];
        if (supportedLangs.get(lang) == null)
            lang = "en";
        return lang;
    }

    public static void setLang(Context context, String code) {
        if (!code.equals("")) {
            try {
                // Splits on a hyphen optionally followed by r, so zh-rCN gives zh and CN, while fr
                // gives just fr.
                String parts[] = code.split("\\-(r)?");
                System.out.println(Arrays.toString(parts));
                // The code is saved before the locale is built, so it stays stored even if a later
                // step throws.
                saveLocale(context, code);
                Locale locale = (parts.length > 1) ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
                current = locale;
                Locale.setDefault(current);
                Resources res = context.getResources();
                // Change locale settings in the app.
                DisplayMetrics dm = res.getDisplayMetrics();
                Configuration conf = res.getConfiguration();
                conf.locale = locale;
                res.updateConfiguration(conf, dm);
                Locations.init(context);
            } catch (Exception e) {
                Log.e("bigint exception", e.getMessage() + String.valueOf(e.getClass()));
            }
        }
    }

    private static void saveLocale(Context context, String lang) {
        Preferences.setPreference(context, Preferences.LANGUAGE, lang);
    }

    public static void init(Context context) {
        supportedLangs.put("zh", "中文");
        supportedLangs.put("fr", "Français");
        supportedLangs.put("en", "English");

        String lang = Preferences.getPreference(context, Preferences.LANGUAGE);
        // getPreference returns an empty string when nothing was saved, so a first run changes no
        // locale.
        if (!lang.equals("")) {
            I18N.setLang(context, lang);
        }
    }

}
