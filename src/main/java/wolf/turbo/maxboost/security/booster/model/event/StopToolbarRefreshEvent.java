package wolf.turbo.maxboost.security.booster.model.event;

/**
 * Stops the toolbar notification's periodic refresh (ForegroundToolBarService).
 */
public class StopToolbarRefreshEvent {
}
