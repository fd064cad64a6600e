package wolf.turbo.maxboost.security.booster.model.holder;

/**
 * Handled by LockCoverManager with no action.
 */
public class IgnoredLockEvent {
}
