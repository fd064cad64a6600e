/*
 * An empty event that LockerAppDao posts on EventBus after saving a locked app.
 */
package wolf.turbo.maxboost.security.booster.model.holder;

public class LockerChangedEvent {
}
