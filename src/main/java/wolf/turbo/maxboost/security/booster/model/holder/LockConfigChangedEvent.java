package wolf.turbo.maxboost.security.booster.model.holder;

/**
 * The lock configuration changed; ForegroundAppMonitor re-evaluates its polling.
 */
public class LockConfigChangedEvent {
}
