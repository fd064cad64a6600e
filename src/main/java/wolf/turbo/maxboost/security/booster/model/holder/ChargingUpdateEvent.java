package wolf.turbo.maxboost.security.booster.model.holder;

/**
 * A change of the charging state, for the quick-charging screen.
 */
public class ChargingUpdateEvent {
}
