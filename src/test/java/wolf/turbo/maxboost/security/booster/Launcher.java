/*
 * Opens one activity under Robolectric with native graphics, as picked by system properties, for
 * looking at a screen outside any test. It optionally sets resource qualifiers, clicks views by id
 * name in order, prints the view tree with ids, texts and bounds, and writes the window as a PNG.
 */
package wolf.turbo.maxboost.security.booster;

import wolf.turbo.maxboost.security.booster.activity.MainActivity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Not a test: mvn -q test -Dtest=Launcher -Dactivity=CLASS [-Dclick=id,id] [-Dqualifiers=..] [-Dscreens=DIR] */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void launch() throws Exception {
        // Qualifiers must be set before the activity is built so its resources and layout are
        // resolved with them.
        String qualifiers = System.getProperty("qualifiers", "");
        if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
        // Defaults to MainActivity. asSubclass throws a ClassCastException for a class that is not
        // an Activity.
        Class<? extends Activity> type =
                Class.forName(System.getProperty("activity", MainActivity.class.getName())).asSubclass(Activity.class);
        // The host's media player plays only media it is told of (the security scan's sound).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // views are laid out before any click or drawing.
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // An empty or missing click property splits into one blank entry, which is skipped.
        for (String id : System.getProperty("click", "").split(",")) {
            if (id.isBlank()) continue;
            // Ids are resource entry names of the app's package; a name that matches no view in
            // the window stops the run.
            View v = activity.findViewById(activity.getResources().getIdentifier(id.trim(), "id", activity.getPackageName()));
            if (v == null) throw new IllegalArgumentException("no view with id " + id);
            System.out.println("click " + id + ": " + v.performClick());
            // Each click's posted work runs before the next click, so later ids may refer to views
            // the earlier clicks revealed.
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + type.getName() + " on SDK " + android.os.Build.VERSION.SDK_INT
                + ", " + RuntimeEnvironment.getQualifiers());
        dump(root, activity.getResources(), "");

        // The bitmap takes the decor view's laid-out size. Native graphics mode is what makes the
        // drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file is named after the activity class in the screens directory (target/screens by
        // default), so a second run of the same activity overwrites it.
        File png = new File(System.getProperty("screens", "target/screens"), type.getSimpleName() + ".png");
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot " + png + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /**
     * Prints one line per view, depth-first, each child indented two more spaces than its parent.
     * Left and top are relative to the parent.
     */
    private static void dump(View view, Resources res, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" id=").append(res.getResourceName(view.getId()));
            } catch (Resources.NotFoundException e) {
                // Ids that are not resource entries, such as ones made at runtime, are printed in
                // hex.
                line.append(" id=0x").append(Integer.toHexString(view.getId()));
            }
        }
        if (view instanceof TextView) line.append(" text=\"").append(((TextView) view).getText()).append('"');
        line.append(" [").append(view.getLeft()).append(',').append(view.getTop()).append(' ')
                .append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        // Marks both INVISIBLE and GONE views.
        if (view.getVisibility() != View.VISIBLE) line.append(" hidden");
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), res, indent + "  ");
            }
        }
    }
}
