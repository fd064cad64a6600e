package wolf.turbo.maxboost.security.booster.model.holder;

/**
 * Returns SamplerManager to its normal sampling rate.
 */
public class SampleRecoverEvent {
}
