package thirdparty.daemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver of the ":daemon" process (with DaemonService). The daemon configuration in
 * ApplicationEx names it by class only; receiving a broadcast is all it is for, so it does nothing
 * itself.
 */
public class RemoteRunReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
