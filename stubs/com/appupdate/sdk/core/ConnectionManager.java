// Stand-in for the app-update SDK's ConnectionManager (not the SDK); also named com.vendor.net.connection.ConnectionManager
// and com.b.a.a.c_2 in the app. Fetches the update description (JSON, see b_2) with OkHttp from the address in the
// system property "appupdate.url", default http://127.0.0.1:8089/update.
package com.appupdate.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.b.a.a.b_2;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ConnectionManager {
    private static final String DEFAULT_URL = "http://127.0.0.1:8089/update";

    private final Context context;
    private b_2 updateInfo;

    public ConnectionManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Blocking: fetches the description and keeps it when it offers a newer version code than the installed one.
     * Returns the kept update info, or null when there is no newer version.
     */
    public b_2 checkUpdate() throws Exception {
        Request request = new Request.Builder().url(System.getProperty("appupdate.url", DEFAULT_URL)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("update check: HTTP " + response.code());
            }
            b_2 info = new b_2(new JSONObject(response.body().string()));
            int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            updateInfo = info.getVersionCode() > installed ? info : null;
            return updateInfo;
        }
    }

    public b_2 getUpdateInfo() {
        return updateInfo;
    }

    /** Opens the update's address (store page or download). */
    public void update() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.getUrl()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
