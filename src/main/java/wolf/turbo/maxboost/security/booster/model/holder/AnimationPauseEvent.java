package wolf.turbo.maxboost.security.booster.model.holder;

/**
 * Pauses the charging page's waves and bubbles.
 */
public class AnimationPauseEvent {
}
