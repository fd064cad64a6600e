package wolf.turbo.maxboost.security.booster.util;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import wolf.turbo.maxboost.security.booster.log.Logger;

final class ServerConfigUtil$1 implements Callback {

    final ServerConfigUtil.UpdateCallback val$callback;


    ServerConfigUtil$1(ServerConfigUtil.UpdateCallback callback) {
        val$callback = callback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // The caller is notified before loading is cleared, so a callback that starts another
        // request still sees loading set.
        ServerConfigUtil.notifyWithoutData(val$callback);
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
                return;
            }
            ServerConfigUtil.notifyWithData(val$callback, body);
        }else{
            ServerConfigUtil.notifyWithoutData(val$callback);
        }
        ServerConfigUtil.loading.set(false);
        // On non-200 responses the body is read here, for the log only.
        Logger.d("ServerConfigUtil", "load server config suc-" + response.code() + "\n" + (body != null ? body : response.body().string()));
    }
}
