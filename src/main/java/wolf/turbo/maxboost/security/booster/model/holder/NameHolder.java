/*
 * Holds one name string; the field stays null until it is set.
 */
package wolf.turbo.maxboost.security.booster.model.holder;

public class NameHolder {
    public NameHolder(){}
    public String name;
}
