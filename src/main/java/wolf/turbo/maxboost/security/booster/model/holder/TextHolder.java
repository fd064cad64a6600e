/*
 * Holds one text string; the field stays null until it is set.
 */
package wolf.turbo.maxboost.security.booster.model.holder;

public class TextHolder {
    public TextHolder(){}
    public String text;
}
