package wolf.turbo.maxboost.security.booster.model.holder;

/**
 * Resumes the charging page's waves and bubbles.
 */
public class AnimationResumeEvent {
}
