/*
 * Holds the app's chosen UI language and applies it to Android resource configurations. A lazily
 * created singleton bound to the application context remembers the system language at creation,
 * and once saveLanguage has stored a code under "lion_language" that saved code is used instead.
 * refreshLanguage applies the code to the singleton's own context, while updateLocaleIfNeed
 * applies it to any context passed in.
 */
package wolf.turbo.maxboost.security.booster.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;

/**
 * 多语言转换工具类
 */
public class LanguageManager {

    private static LanguageManager instance = null;
    private String language;
    private Locale locale = Locale.getDefault();
    private Context context;

    /**
     * The fallback language is the default locale's language at the moment the singleton is built,
     * not at each call.
     */
    private LanguageManager(Context context) {
        this.context = context;
        this.language = locale.getLanguage();
    }

    /**
     * Creates the instance on first use, with double-checked locking on the class, using the
     * application object as context.
     */
    public static LanguageManager get() {
        if (instance == null) {
            synchronized (LanguageManager.class) {
                if (instance == null) {
                    instance = new LanguageManager(ApplicationEx.getInstance());
                }
            }
        }
        return instance;
    }

    public String getLanguage() {
        return AppPrefs.getString("lion_language", language);
    }

    public Locale getLocale() {
        return getLocale(getLanguage());
    }

    public Locale getLocale(String language) {
        Locale locale = new Locale(language);
        // Every lookup also replaces the process-wide default locale, so getLocale() and
        // updateLocaleIfNeed change Locale.getDefault() as a side effect.
        Locale.setDefault(locale);
        return locale;
    }

    public void refreshLanguage() {
        String language = getLanguage();
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();

        // Only "zh" is recognised and becomes Traditional Chinese; every other code, such as "fr"
        // or "de", falls back to English.
        switch (language) {
            case "zh":
                config.locale = Locale.TRADITIONAL_CHINESE;
                break;
            case "en":
                config.locale = Locale.ENGLISH;
                break;
            default:
                config.locale = Locale.ENGLISH;
                break;
        }

        resources.updateConfiguration(config, dm);
    }

    public void saveLanguage(String language) {
        AppPrefs.setString("lion_language", language);
    }

    public static void updateLocaleIfNeed(Context context){
        Configuration config = context.getResources().getConfiguration();
        config.locale = LanguageManager.get().getLocale();
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

}
