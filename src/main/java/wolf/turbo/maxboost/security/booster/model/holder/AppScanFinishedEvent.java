package wolf.turbo.maxboost.security.booster.model.holder;

/**
 * Posted by ChildLockerActivity when its installed-app scan has sent every app.
 */
public class AppScanFinishedEvent {
}
