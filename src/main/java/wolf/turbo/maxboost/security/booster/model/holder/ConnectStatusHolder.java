/*
 * Carries one ConnectStatus value; the field starts as FAIL, but the only constructor always
 * overwrites it with its argument.
 */
package wolf.turbo.maxboost.security.booster.model.holder;

public class ConnectStatusHolder {
    public enum ConnectStatus {
        SUCCCESS, FAIL, HANGON, UNCONNECTED;
    }

    public ConnectStatus status = ConnectStatus.FAIL;

    public ConnectStatusHolder(ConnectStatus status) {
        this.status = status;
    }
}
