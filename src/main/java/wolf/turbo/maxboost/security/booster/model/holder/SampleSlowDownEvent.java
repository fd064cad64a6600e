package wolf.turbo.maxboost.security.booster.model.holder;

/**
 * Slows SamplerManager's sampling down.
 */
public class SampleSlowDownEvent {
}
