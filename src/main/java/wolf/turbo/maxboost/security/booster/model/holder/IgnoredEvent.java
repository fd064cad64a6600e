package wolf.turbo.maxboost.security.booster.model.holder;

/**
 * Handled by LionWorkService with no action.
 */
public class IgnoredEvent {
}
