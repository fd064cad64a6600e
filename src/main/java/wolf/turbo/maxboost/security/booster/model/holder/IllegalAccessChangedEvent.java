package wolf.turbo.maxboost.security.booster.model.holder;

/**
 * The illegal-access records changed; ChildLockerActivity reloads them.
 */
public class IllegalAccessChangedEvent {
}
