package wolf.turbo.maxboost.security.booster.model.holder;

/**
 * Posted by ChildLockerActivity when it sends the user to grant usage access. It is the guide
 * request under another name: LionWorkService shows the guide for it as for ShowGuideDialogEvent.
 */
public class PermissionRequestedEvent extends ShowGuideDialogEvent {
}
