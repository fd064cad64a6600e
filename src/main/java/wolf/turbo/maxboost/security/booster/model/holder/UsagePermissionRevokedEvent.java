package wolf.turbo.maxboost.security.booster.model.holder;

/**
 * Posted by ForegroundAppMonitor when usage access was taken away.
 */
public class UsagePermissionRevokedEvent {
}
