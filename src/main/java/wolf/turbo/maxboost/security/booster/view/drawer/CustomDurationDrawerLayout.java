package wolf.turbo.maxboost.security.booster.view.drawer;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * The main screen's side drawer: the support library's DrawerLayout, with the left edge's
 * drag helper handed out through getLeftDragger.
 */
public class CustomDurationDrawerLayout extends DrawerLayout {
    private final DrawerDragHelper leftDragger = new DrawerDragHelper(this, Gravity.LEFT);

    public CustomDurationDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerDragHelper getLeftDragger() {
        return leftDragger;
    }
}
