package wolf.turbo.maxboost.security.booster.model.holder;

/**
 * Posted by DateManager when the calendar day changed.
 */
public class NewDayEvent {
}
