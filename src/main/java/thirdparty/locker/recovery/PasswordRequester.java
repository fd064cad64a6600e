package thirdparty.locker.recovery;

import java.io.File;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import wolf.turbo.maxboost.security.booster.model.holder.ConnectStatusHolder;

/**
 * Sends a retrive_password request to the recovery server, at the address in the system property
 * "locker.recovery.url" (default http://127.0.0.1:8091/retrieve_password). Without a file the
 * request is the JSON itself; with one, a multipart form of "data" (the JSON) and "file" (the
 * PNG). The server answers a JSON object whose "code" is 0 when the mail is sent, 2 when it asks
 * to try again later, anything else on failure.
 */
public class PasswordRequester {

    private static final String DEFAULT_URL = "http://127.0.0.1:8091/retrieve_password";

    private static String cachedResponse = null;

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Returns at once with the previous answer's body (null before the first); this request's
     * outcome is posted by ResponseCallback.
     */
    public static String post(JSONObject data, File postFile) {
        RequestBody body;
        if (null == postFile) {
            body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data.toString());
        } else {
            body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("data", data.toString())
                    .addFormDataPart("file", postFile.getName(), RequestBody.create(MediaType.parse("image/png"), postFile))
                    .build();
        }
        Request request = new Request.Builder().url(System.getProperty("locker.recovery.url", DEFAULT_URL)).post(body).build();
        client.newCall(request).enqueue(new ResponseCallback());
        return cachedResponse;
    }

      /**
       * Package-private so ResponseCallback can turn the response body into a status.
       */
      static ConnectStatusHolder.ConnectStatus parseResponse(String response) {
        cachedResponse = response;
        try {
            int code = new JSONObject(response).getInt("code");
            if (0 == code) {
                return ConnectStatusHolder.ConnectStatus.SUCCCESS;
            } else if (2 == code) {
                return ConnectStatusHolder.ConnectStatus.HANGON;
            }
        } catch (Exception e) {
            // not an answer of the server
        }
        return ConnectStatusHolder.ConnectStatus.FAIL;
    }
}
