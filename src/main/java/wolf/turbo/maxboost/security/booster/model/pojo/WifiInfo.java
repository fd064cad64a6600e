/*
 * ActiveAndroid row in checked_wifi storing a network's SSID and BSSID, both required non-null.
 */
package wolf.turbo.maxboost.security.booster.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "checked_wifi")
public class WifiInfo extends Model {
    @Column(name = "ssid", notNull = true)
    public String ssid;
    @Column(name = "bssid", notNull = true)
    public String bssid;
}
