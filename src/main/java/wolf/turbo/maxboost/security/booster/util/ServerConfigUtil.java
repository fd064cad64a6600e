/*
 * Fetches app configuration from a server over HTTP with OkHttp. sendUpdateRequestPost builds a
 * JSON body of device details and posts it asynchronously through the shared client to
 * getServerUrl(). UpdateResponseCallback then hands either the reply text or a failure to the
 * caller's UpdateCallback. The static loading flag allows one update request in flight at a time:
 * it is set before posting and cleared in every response and failure path. Callbacks run on
 * OkHttp's worker thread, not the caller's.
 */
package wolf.turbo.maxboost.security.booster.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.log.Logger;

public class ServerConfigUtil {

    /**
     * Shared with UpdateResponseCallback; true while an update request is outstanding.
     */
    static AtomicBoolean loading = new AtomicBoolean(false);

    /**
     * One client serves every request, so connections and dispatcher threads are shared.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * The app server's address: the system property "booster.server.url", by default this machine.
     */
    public static String getServerUrl() {
        return System.getProperty("booster.server.url", "http://127.0.0.1:8090/");
    }

    /**
     * Posts the JSON body to the app server; the reply goes to the callback on OkHttp's thread.
     */
    public static void post(JSONObject body, Callback callback) {
        Request request = new Request.Builder().url(getServerUrl())
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()))
                .build();
        // enqueue returns at once; the callback runs later on an OkHttp dispatcher thread.
        client.newCall(request).enqueue(callback);
    }

    public interface UpdateCallback {
        /**
         * isFail is true with null data on a network failure or any non-200 status, and false with
         * the response body text on success.
         */
        void onDataUpdated(boolean isFail, String data);
    }

    /**
     * Both notify helpers skip a null callback, so a caller may pass null and ignore the outcome.
     */
    static void notifyWithoutData(UpdateCallback callback){
        if (callback != null) {
            callback.onDataUpdated(true, null);
        }
    }

    static void notifyWithData(UpdateCallback callback, String data){
        if(callback!=null){
            callback.onDataUpdated(false, data);
        }
    }


    /**
     * 获取更新config请求参数
     * @return param json
     */
    private static JSONObject buildUpdateRequestParams(){
        // Apart from android_id, timezone, client_version and api_level, the fields are fixed
        // literal strings rather than values read from the device.
        JSONObject body = new JSONObject();
        try {
            String andid = Settings.Secure.getString(ApplicationEx.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
            String timezone = getTimeZoneId();
            // Null when the package lookup fails; Android's JSONObject.put removes a key given a
            // null value, so client_version is then absent.
            String app_version = getAppVersionCode(ApplicationEx.getInstance());

            body.put("android_id", andid);
            body.put("userId", "1");
            body.put("ch", "test_ch");
            body.put("sub_ch", "test_sub_ch");
            body.put("client_version", app_version);
            body.put("os_version", "1.1.1");
            body.put("api_level", Build.VERSION.SDK_INT);
            body.put("timezone", timezone);
            body.put("type", "update_controller");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    private static String getTimeZoneId(){
        //获取本地时区，结果比如：Asia/Shanghai
        return TimeZone.getDefault().getID();
    }

    private static String getAppVersionCode(Context context) {
        String versionCode = null;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            // The integer version code becomes a string, e.g. 42 becomes "42".
            versionCode = pi.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * While a request is outstanding this returns without posting, and the given callback is never
     * invoked.
     */
    public static void sendUpdateRequestPost(final UpdateCallback callback){
        // one request at a time; UpdateResponseCallback clears the flag
        if (loading.compareAndSet(false, true)) {
            post(buildUpdateRequestParams(), new UpdateResponseCallback(callback));
        }
    }

    /**
     * Takes the reply to the update request: passes it to the caller and clears the loading flag.
     */
    private static final class UpdateResponseCallback implements Callback {

        /**
         * The caller's callback; it may be null, which the notify helpers allow.
         */
        final ServerConfigUtil.UpdateCallback callback;


        UpdateResponseCallback(ServerConfigUtil.UpdateCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // The caller is notified before the flag clears, so a new request started from inside
            // that callback is still refused.
            ServerConfigUtil.notifyWithoutData(callback);
            ServerConfigUtil.loading.set(false);
            Logger.d("ServerConfigUtil", "load server config network fail");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // the body can be read only once
            String body = null;
            // Only status 200 counts as success; any other code, including other 2xx codes, is
            // reported as a failure.
            if(200 == response.code()){
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    // the connection dropped while the body was read: a network failure
                    onFailure(call, e);
                    // onFailure has already notified the caller and cleared the flag, so returning
                    // here avoids a second notification.
                    return;
                }
                ServerConfigUtil.notifyWithData(callback, body);
            }else{
                ServerConfigUtil.notifyWithoutData(callback);
            }
            ServerConfigUtil.loading.set(false);
            // On 200 the stored text is reused for the log because a body can be read only once;
            // otherwise the body is read here just for the log.
            Logger.d("ServerConfigUtil", "load server config suc-" + response.code() + "\n" + (body != null ? body : response.body().string()));
        }
    }
}
