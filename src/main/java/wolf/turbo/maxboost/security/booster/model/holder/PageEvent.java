package wolf.turbo.maxboost.security.booster.model.holder;

/**
 * An event for the home pages (BasePage).
 */
public class PageEvent {
}
