package wolf.turbo.maxboost.security.booster.view.drawer;

/**
 * The drag edge of one side of a CustomDurationDrawerLayout.
 */
public class DrawerDragHelper {
    final CustomDurationDrawerLayout drawerLayout;
    final int gravity;

    DrawerDragHelper(CustomDurationDrawerLayout drawerLayout, int gravity) {
        this.drawerLayout = drawerLayout;
        this.gravity = gravity;
    }
}
