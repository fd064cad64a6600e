/*
 * Assembles the common JSON fields sent with reports and resolves the distribution channel
 * included in them.
 */
package wolf.turbo.maxboost.security.booster.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;

public class ReportParams {

    /**
     * 获取设备基本信息参数
     */
    public static JSONObject getBasicParam(String type) {
        // A JSONException is only printed, so callers can receive an object holding just the
        // fields put before the failure.
        JSONObject jo = new JSONObject();
        try {
            jo.put("type", type);
            jo.put("pkg_name", ApplicationEx.getInstance().getPackageName());   //包名
            jo.put("android_id", Settings.Secure.getString(ApplicationEx.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID));  //设备的android_id
            jo.put("ver", 1);   //版本
            jo.put("os_ver", ScreenUtils.getOSVersion());
            jo.put("ch", getChannel(ApplicationEx.getInstance()));
            jo.put("api_level", Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    /**
     * 获取渠道号
     */
    public static String getChannel(Context context){
        // Lookup order: the saved "channel" preference, then the manifest meta-data entry
        // "channel" if the preference is empty, then "googleplay". An empty preference with
        // meta-data "store_a" gives "store_a".
        String channel = AppPrefs.getString("channel","");
        if("".equals(channel)){
            try {
                ApplicationInfo appInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA);
                channel = appInfo.metaData.getString("channel");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // An empty value or the literal text "null" becomes "googleplay", so a non-empty name is
        // returned.
        if(!channel.equals("")) {
            if("null".equals(channel)){
                channel = "googleplay";
            }
        }else{
            channel = "googleplay";
        }
        return channel;
    }
}
