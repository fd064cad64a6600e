/*
 * Common base for the app's activities. On creation it stores the theme's background colour in
 * preferences, starts an analytics session and applies the saved language to this activity's
 * resources. It also logs the "parent_type" intent extra as an event one second later. On
 * destruction it ends the timed event under that same extra and closes the session. Subclasses use
 * its helpers to bind click listeners, set a title in the tv_title view and read the "parent_type"
 * and "back_to_main" extras.
 */
package wolf.turbo.maxboost.security.booster.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.log.CallerInfo;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.log.RetentionReporter;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.applock.FontManager;
import wolf.turbo.maxboost.security.booster.util.Analytics;
import wolf.turbo.maxboost.security.booster.util.StringUtils;

public class BaseActivity extends Activity {

    /**
     * Read once when the activity object is constructed, so it holds whatever
     * ApplicationEx.onCreate has assigned to the static instance by then.
     */
    ApplicationEx app = ApplicationEx.getInstance();

    // Applies the language stored in preferences, or the system language by default
    private void applyLanguageSetting() {
        // Any exception while reading the preference or updating resources is logged, and the
        // activity keeps its current locale.
        try {
            String language = AppPrefs.getString("lion_language",
                    "DEFAULT");

            // DEFAULT keeps only the language part of the device default, so a default of en_US
            // becomes plain en; a stored code outside the listed set changes nothing.
            if (language.equals("DEFAULT")) {
                setLocale(new Locale(Locale.getDefault().getLanguage()));
            } else if (language.equals("zh")) {
                setLocale(new Locale("zh"));
            } else if (language.equals("en")) {
                setLocale(new Locale("en"));
            } else if (language.equals("ar")) {
                setLocale(new Locale("ar"));
            } else if (language.equals("de")) {
                setLocale(new Locale("de"));
            } else if (language.equals("es")) {
                setLocale(new Locale("es"));
            } else if (language.equals("fr")) {
                setLocale(new Locale("fr"));
            } else if (language.equals("hi")) {
                setLocale(new Locale("hi"));
            } else if (language.equals("in")) {
                setLocale(new Locale("in"));
            } else if (language.equals("it")) {
                setLocale(new Locale("it"));
            } else if (language.equals("ja")) {
                setLocale(new Locale("ja"));
            } else if (language.equals("ko")) {
                setLocale(new Locale("ko"));
            } else if (language.equals("pt")) {
                setLocale(new Locale("pt"));
            } else if (language.equals("ru")) {
                setLocale(new Locale("ru"));
            } else if (language.equals("th")) {
                setLocale(new Locale("th"));
            } else if (language.equals("tr")) {
                setLocale(new Locale("tr"));
            } else if (language.equals("vi")) {
                setLocale(new Locale("vi"));
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Mutates the shared Resources configuration in place and pushes it back with the current
     * display metrics, so only resources resolved after this call use the new locale.
     */
    private void setLocale(Locale locale) {
        Resources resources = this.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        config.locale = locale;
        resources.updateConfiguration(config, dm);
    }

    /**
     * Takes a View so a layout can name it as a click handler; it behaves exactly like the back
     * key.
     */
    public void doBack(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TypedValue typedValue = new TypedValue();
        // Passing true resolves references, so typedValue.data holds the final colour value; each
        // created activity overwrites the stored "color" key.
        getTheme().resolveAttribute(R.attr.background, typedValue, true);
        AppPrefs.setInt("color", typedValue.data);
        Analytics.onStartSession(this);
        applyLanguageSetting();
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                logActivity();
            }
        };
        // The 1000 ms delay means logActivity runs about one second after creation rather than
        // inside onCreate.
        TaskScheduler.schedule(1000, task);
        RetentionReporter.reportActivity();
        RetentionReporter.reportRetention();
        Logger.d("memory_detect", getClass().getName() + "-" + CallerInfo._FUNC_());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same extra and the same empty check as logActivity, so the event ended here is
        // the one named there.
        String typeName = getIntent().getStringExtra("parent_type");
        if (!StringUtils.isEmpty(typeName)) {
            Analytics.endTimedEvent(typeName);
        }
        Analytics.onEndSession(this);
        Logger.d("memory_detect", getClass().getName() + "-" + CallerInfo._FUNC_());
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Logger.d("memory_detect", getClass().getName() + "-" + CallerInfo._FUNC_());
    }

    /**
     * The id must exist in the current content view; otherwise findViewById returns null and
     * setOnClickListener throws NullPointerException.
     */
    public final void bindClick(int resourceId, View.OnClickListener listener) {
        View view = this.findViewById(resourceId);
        view.setOnClickListener(listener);
    }

    /**
     * Every id gets the same listener, so the listener must tell clicks apart by the view it
     * receives.
     */
    public final void bindClicks(int[] resourceIds, View.OnClickListener listener) {
        for (int resourceId : resourceIds) {
            bindClick(resourceId, listener);
        }
    }

    protected void logActivity() {
        String typeName = getIntent().getStringExtra("parent_type");
        if (!StringUtils.isEmpty(typeName)) {
            Analytics.logEvent(typeName, true);
        }
    }

    /**
     * Any exception, including a NullPointerException when the layout has no tv_title view, is
     * swallowed and the title stays unchanged.
     */
    protected void setPageTitle(int resId) {
        try {
            findViewById(TextView.class, R.id.tv_title).setText(resId);
            FontManager.setFontType(findViewById(TextView.class, R.id.tv_title));
        } catch (Exception e) {
        }
    }

    protected boolean callerTypeEquals(String typeName) {
        // The null check comes first, so a missing extra gives false even when typeName is null.
        return getIntent().getStringExtra("parent_type") != null &&
                getIntent().getStringExtra("parent_type").equals(typeName);
    }

    protected boolean shouldBackToMain() {
        // Returns false when the intent does not carry the extra.
        return getIntent().getBooleanExtra("back_to_main", false);
    }

    /**
     * Returns null when the id is absent; the cast is unchecked, so a wrong type fails only where
     * the caller uses the result as T.
     */
    protected <T extends View> T findViewById(Class<T> clazz, int resId) {
        View view = findViewById(resId);
        if (view == null) {
            return null;
        }
        return (T) view;
    }
}
