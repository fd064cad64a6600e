/*
 * Pairs a string key with a string value in two public fields.
 */
package wolf.turbo.maxboost.security.booster.model.holder;

public class KeyValue {
    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String key;
    public String value;

}
