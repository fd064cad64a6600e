/*
 * Records whether a touch is a long press; the setter returns this so calls can be chained.
 */
package wolf.turbo.maxboost.security.booster.model.holder;

public class TouchState {
    public boolean longPress = false;

    public TouchState setLongPress(boolean longPress) {
        this.longPress = longPress;
        return this;
    }
}
