package wolf.turbo.maxboost.security.booster.model.holder;

/**
 * Posted by ChildLockerActivity when it sends the user to grant usage access.
 */
public class PermissionRequestedEvent {
}
