/*
 * Receives the answer to each request PasswordRequester enqueues and turns it into a
 * ConnectStatusHolder event on the default EventBus. A transport failure, or any exception while
 * reading the body, becomes FAIL. Otherwise the status comes from PasswordRequester.parseResponse,
 * which also stores the body for the next post call.
 */
package thirdparty.locker.recovery;

import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

import java.io.IOException;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.model.holder.ConnectStatusHolder;

/**
 * 解析服务器端返回的结果，并将解析的结果存入到EventBus中以便其他地方可以接收并显示
 */
final class ResponseCallback implements Callback {
    @Override
    public void onFailure(Call call, IOException e) {
        Log.d("pwd", "onFailure.");

        // onFailure covers failures where no HTTP response arrived, so listeners always get
        // exactly one status for each request.
        EventBus.getDefault().post(new ConnectStatusHolder(ConnectStatusHolder.ConnectStatus.FAIL));

    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try{
            // The body can be read only once, so the string is kept and reused for logging and
            // parsing.
            String responseStr = response.body().string();
            Log.d("pwd", "response of file is: " + responseStr);
            ConnectStatusHolder.ConnectStatus connectStatus = PasswordRequester.parseResponse(responseStr);
            // The status is posted before isSuccessful is checked. A non-2xx answer with a valid
            // "code" is reported the same way as a 2xx answer.
            EventBus.getDefault().post(new ConnectStatusHolder(connectStatus));
            if (response.isSuccessful()) {
                Log.d("pwd", "send request successfully.");
                Headers headers = response.headers();
                for (int i = 0; i < headers.size(); i++) {
                    Log.d("pwd", headers.name(i) + ": " + headers.value(i));
                }
            } else {
                Log.d("pwd", "fail from onResponse.");
            }
        }catch (Exception e){
            // Covers a missing body or a read error, so listeners still receive an outcome.
            EventBus.getDefault().post(new ConnectStatusHolder(ConnectStatusHolder.ConnectStatus.FAIL));
        }


    }
}
