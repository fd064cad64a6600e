/*
 * Goes from the main screen's settings entry into SettingActivity, picks an entry in the language
 * dialog, then checks the stored language, that both screens are replaced, and that the new main
 * screen shows German text.
 */
package wolf.turbo.maxboost.security.booster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.util.LanguageManager;

/** Settings opened from the drawer: a language choice is stored and recreates the main screen in that language. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    @Test
    public void languageChoiceRecreatesMainScreen() {
        // Starting from English means the German texts checked below can only come from the choice
        // made in the dialog.
        AppPrefs.setString("lion_language", "en");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity before = main.get();
        before.findViewById(R.id.layout_setting).performClick();
        // Runs what the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(before).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, open).setup();
        SettingActivity setting = settings.get();
        setting.findViewById(R.id.layout_language).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Clicking position and id 3 with no view calls the list's item listener directly.
        list.performItemClick(null, 3, 3); // Deutsch
        // Lets the posted language change and the recreate of the main screen run.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("de", LanguageManager.get().getLanguage());
        assertTrue(setting.isFinishing());
        assertTrue(before.isDestroyed());
        // The controller now holds the recreated main screen, which later lines read.
        assertNotSame(before, main.get());
        // Settings also starts an activity whose langchanged extra is true.
        assertTrue(shadowOf(setting).getNextStartedActivity().getBooleanExtra("langchanged", false));
        // the recreated main screen reads in German
        MainActivity after = main.get();
        assertEquals("Bereinigen", ((TextView) after.findViewById(R.id.tv_clean_tab)).getText().toString());
        assertEquals("Sicherheit", ((TextView) after.findViewById(R.id.tv_security_tab)).getText().toString());
        assertEquals("Sicherheitsscan", ((TextView) after.findViewById(R.id.tv_security_status)).getText().toString());
        settings.pause().stop().destroy();
        main.pause().stop().destroy(); // the recreated one, so no subscriber outlives the test
    }
}
