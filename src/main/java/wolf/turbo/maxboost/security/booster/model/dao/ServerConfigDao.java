/*
 * Persists server configuration JSON as ServerConfigInfo rows. saveConfiguration builds and saves
 * a new row on TaskScheduler without deleting old ones, so getConfiguration can return several
 * rows unless removeConfigurationInfo is called between saves.
 */
package wolf.turbo.maxboost.security.booster.model.dao;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.model.pojo.ServerConfigInfo;

public class ServerConfigDao {

    public static List<ServerConfigInfo> getConfiguration() {
        return new Select().from(ServerConfigInfo.class).execute();
    }

    public static void removeConfigurationInfo() {
        try {
            // Only rows whose primaryKey column holds the string primary_key are removed; rows
            // with any other value stay, and errors are ignored.
            new Delete().from(ServerConfigInfo.class).where("primaryKey=?", "primary_key").execute();
        } catch (Exception e) {
        }
    }

    public static void saveConfiguration(final String dataJson) {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                ServerConfigInfo configInfo = new ServerConfigInfo();
                configInfo.dataJson = dataJson;
                configInfo.save();
            }
        });
    }
}
