package wolf.turbo.maxboost.security.booster.model.event;

/**
 * Resumes the toolbar notification's periodic refresh (ForegroundToolBarService).
 */
public class StartToolbarRefreshEvent {
}
