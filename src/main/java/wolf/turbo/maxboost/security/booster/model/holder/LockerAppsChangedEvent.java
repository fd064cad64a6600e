package wolf.turbo.maxboost.security.booster.model.holder;

/**
 * Posted by ChildLockerActivity when the set of locked apps changed.
 */
public class LockerAppsChangedEvent {
}
