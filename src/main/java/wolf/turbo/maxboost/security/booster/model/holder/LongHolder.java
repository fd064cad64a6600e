/*
 * Wraps one long value in a public field that can be changed.
 */
package wolf.turbo.maxboost.security.booster.model.holder;

public class LongHolder {
    public LongHolder(long value){
        this.value = value;
    }

    public long value ;
}
