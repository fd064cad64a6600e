/*
 * Builds a "retrive_password" request of type 2 with only the e-mail in the JSON. It sends that
 * request together with a file, usually the pattern image, when the device is online. Otherwise it
 * posts UNCONNECTED on the default EventBus. It runs as a Runnable, and the server's answer
 * arrives later through ResponseCallback.
 */
package thirdparty.locker.recovery;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.model.holder.ConnectStatusHolder;
import wolf.turbo.maxboost.security.booster.util.NetworkUtils;
import wolf.turbo.maxboost.security.booster.util.ReportParams;

final class PasswordByFileTask implements Runnable {
    final String email;
    final File file;

    PasswordByFileTask(String email, File file) {
        this.email = email;
        this.file = file;
    }

    @Override
    public void run() {
        JSONObject data = new JSONObject();
        try {
            data = ReportParams.getBasicParam("retrive_password");
            // Type 2 marks a file-based request. Unlike type 1, no password field is added, so the
            // file carries the secret.
            data.put("password_type",2);
            data.put("email", email);

        } catch (JSONException e) {
            e.printStackTrace();
        }
            try {
                if (NetworkUtils.isConnected(ApplicationEx.getInstance())) {
                    // A non-null file makes PasswordRequester send a multipart form with the JSON
                    // under "data" and the file under "file".
                    PasswordRequester.post(data, file);
                } else {
                    EventBus.getDefault().post(new ConnectStatusHolder(ConnectStatusHolder.ConnectStatus.UNCONNECTED));
                    Logger.debug("pwd", "Network is unConnected.");
                }
            } catch (Exception e) {
                Logger.debug("pwd", "Error occurs when call post: " + e.getMessage());
            }

    }
}
