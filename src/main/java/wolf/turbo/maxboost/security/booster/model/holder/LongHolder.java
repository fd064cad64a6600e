package wolf.turbo.maxboost.security.booster.model.holder;

public class LongHolder {
    public LongHolder(long _value){
        value = _value;
    }

    public long value ;
}
