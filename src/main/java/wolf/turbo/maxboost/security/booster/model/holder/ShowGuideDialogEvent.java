package wolf.turbo.maxboost.security.booster.model.holder;

/**
 * Asks LionWorkService to show the permission guide dialog.
 */
public class ShowGuideDialogEvent {
}
