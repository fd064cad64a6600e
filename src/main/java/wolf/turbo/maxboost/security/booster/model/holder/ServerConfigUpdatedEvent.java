package wolf.turbo.maxboost.security.booster.model.holder;

/**
 * Posted by ServerConfigManager after a new server config was stored.
 */
public class ServerConfigUpdatedEvent {
}
