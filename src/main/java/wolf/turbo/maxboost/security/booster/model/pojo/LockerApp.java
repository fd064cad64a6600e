/*
 * ActiveAndroid row in the app_locker table holding one non-null package name.
 */
package wolf.turbo.maxboost.security.booster.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "app_locker")
public class LockerApp extends Model {
    @Column(name = "packageName", notNull = true)
    public String packageName;
}
