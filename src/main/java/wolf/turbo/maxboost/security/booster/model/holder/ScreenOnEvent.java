package wolf.turbo.maxboost.security.booster.model.holder;

/**
 * Posted by ScreenStatusReceiver when the screen turns on.
 */
public class ScreenOnEvent {
}
