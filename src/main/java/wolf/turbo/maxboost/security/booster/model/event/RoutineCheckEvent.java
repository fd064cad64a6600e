package wolf.turbo.maxboost.security.booster.model.event;

/**
 * The periodic check: ActiveNotificationScheduler reports retention, pre-scans junk, arms the
 * reminders and refreshes the hot dot and server config.
 */
public class RoutineCheckEvent {
}
