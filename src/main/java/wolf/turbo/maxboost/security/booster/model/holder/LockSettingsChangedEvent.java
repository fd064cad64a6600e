package wolf.turbo.maxboost.security.booster.model.holder;

/**
 * The password settings changed; LockCoverManager reloads them.
 */
public class LockSettingsChangedEvent {
}
