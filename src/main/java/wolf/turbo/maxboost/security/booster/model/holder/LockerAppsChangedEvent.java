package wolf.turbo.maxboost.security.booster.model.holder;

/**
 * Posted by ChildLockerActivity when the set of locked apps changed. A lock config change under
 * another name: ForegroundAppMonitor re-evaluates its polling for it.
 */
public class LockerAppsChangedEvent extends LockConfigChangedEvent {
}
