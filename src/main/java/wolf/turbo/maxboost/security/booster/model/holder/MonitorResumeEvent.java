package wolf.turbo.maxboost.security.booster.model.holder;

/**
 * Resumes ForegroundAppMonitor's polling if it was running when paused.
 */
public class MonitorResumeEvent {
}
