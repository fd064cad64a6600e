/*
 * Records System.currentTimeMillis() at the moment the object is built.
 */
package wolf.turbo.maxboost.security.booster.model.holder;

public class StartTimeHolder {
    public long startTime;
    
    public StartTimeHolder(){
        this.startTime = System.currentTimeMillis();
    }
}
