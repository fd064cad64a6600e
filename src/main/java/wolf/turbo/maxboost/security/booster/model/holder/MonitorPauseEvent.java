package wolf.turbo.maxboost.security.booster.model.holder;

/**
 * Pauses ForegroundAppMonitor's polling.
 */
public class MonitorPauseEvent {
}
