/*
 * ActiveAndroid row in illegal_access pairing a non-null package name with a long timestamp.
 */
package wolf.turbo.maxboost.security.booster.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "illegal_access")
public class IllegalAccessInfo extends Model {
    @Column(name = "packageName", notNull = true)
    public String packageName;
    @Column(name = "timeStamp")
    public long timeStamp;
}
