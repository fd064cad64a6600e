package thirdparty.locker.recovery;

import java.io.File;

import org.json.JSONObject;

import wolf.turbo.maxboost.security.booster.model.holder.ConnectStatusHolder;

public class PasswordRequester {


    private static String cachedResponse = null;


    public static String post(JSONObject data, File postFile) {

        return null;
    }

      /**
       * Package-private so ResponseCallback can turn the response body into a status.
       */
      static ConnectStatusHolder.ConnectStatus parseResponse(String response) {
        return null;
    }
}
