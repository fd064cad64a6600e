/*
 * Builds a "retrive_password" request of type 1, carrying the e-mail and the encrypted password,
 * and hands it to PasswordRequester. Meant to run off the main thread as a Runnable. Its outcome
 * reaches the UI only through ConnectStatusHolder events on the default EventBus: UNCONNECTED is
 * posted here, and the other statuses come from ResponseCallback.
 */
package thirdparty.locker.recovery;

import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.model.holder.ConnectStatusHolder;
import wolf.turbo.maxboost.security.booster.util.MemoryUtils;
import wolf.turbo.maxboost.security.booster.util.NetworkUtils;
import wolf.turbo.maxboost.security.booster.util.ReportParams;

final class PasswordByEmailTask implements Runnable {
    final String email;
    final String password;

    PasswordByEmailTask(String email, String password) {
        this.email = email;
        this.password = password;
    }

    @Override
    public void run() {

        JSONObject data = new JSONObject();
        try {
            // The basic report params replace the empty object. If a put below throws, the fields
            // already added stay and the request is still sent.
            data = ReportParams.getBasicParam("retrive_password");
            data.put("password_type",1);
            data.put("email", email);
            // Only the MemoryUtils.encrypt form of the password goes into the request.
            data.put("password", MemoryUtils.encrypt(password));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.debug("pwd", "Get password by string.");

        try {
            if (NetworkUtils.isConnected(ApplicationEx.getInstance())) {
                // A null file makes PasswordRequester send the JSON as the body. The returned
                // string is ignored, because the result arrives asynchronously.
                PasswordRequester.post(data, null);
            } else {
                // Without a connection nothing is sent. Listeners get UNCONNECTED instead of a
                // server status.
                EventBus.getDefault().post(new ConnectStatusHolder(ConnectStatusHolder.ConnectStatus.UNCONNECTED));
                Logger.debug("pwd", "Network is unConnected.");
            }
        } catch (Exception e) {
            Logger.debug("pwd", "Error occurs when call post: " + e.getMessage());
        }
    }
}
