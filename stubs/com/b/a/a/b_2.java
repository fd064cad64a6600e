// Stand-in for the app-update SDK's update info (not the SDK): the update description that ConnectionManager fetches.
package com.b.a.a;

import org.json.JSONObject;

public class b_2 {
    private final int versionCode;
    private final String title;
    private final String description;
    private final String url;
    private final boolean googlePlay;

    /** {"versionCode":int, "title":String, "description":String, "url":String, "googlePlay":boolean} */
    public b_2(JSONObject json) {
        versionCode = json.optInt("versionCode");
        title = json.optString("title", null);
        description = json.optString("description", null);
        url = json.optString("url", null);
        googlePlay = json.optBoolean("googlePlay");
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public boolean isGooglePlay() {
        return googlePlay;
    }
}
