/*
 * Base for one scan step that reports progress to a listener through a fixed state sequence: -1
 * before start, 1 started, 2 updated, 3 finished, 4 error. Subclasses call responseStart,
 * responseUpdated, then responseFinish or responseError; each acts only from the states it
 * expects, so repeated or out-of-order calls do nothing. Every report takes a ScanResult from
 * getResponseResult, stamps it with state, minimum duration and action type, and delivers it
 * through TaskScheduler's UI-thread calls.
 */
package wolf.turbo.maxboost.security.booster.task.action;

import android.content.Context;

import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.model.pojo.ScanResult;

public abstract class ScanAction extends Action {

    /**
     * Each constant carries its own code, which getType returns; the codes do not follow
     * declaration order, so ACTION_SSL_SAFE is 2 and ACTION_WIFI_ENCRYPT is 4.
     */
    public enum ActionType{
        ACTION_NONE(-1), ACTION_DNS_SAFE(1), ACTION_WIFI_ENCRYPT(4),
        ACTION_SSL_SAFE(2), ACTION_ARP_SAFE(3), ACTION_ROOT_SAFE(5),
        ACTION_SPITE_APP(6), ACTION_VIRUS(7);

        private int type;

        ActionType(int type){
            this.type = type;
        }

        public int getType(){
            return type;
        }
    }

    public interface ScanActionListener {

        void onScanActionStart(ScanResult result);

        void onScanActionUpdated(ScanResult result);

        void onScanActionFinish(ScanResult result);

        void onError (ScanResult result);
    }

    /**
     * 10000 ms unless a subclass changes it; read when the start report arms the timeout.
     */
    protected long timeoutMs = 10 * 1000;
    protected ActionType actionType = ActionType.ACTION_NONE;

    protected int responseState = -1;
    private ScanActionListener listener;
    protected Context context;
    private long startTimeMs;
    /**
     * Shortest time in ms between responseStart and the finish callback; responseFinish delays the
     * callback to make up the difference.
     */
    protected long minDurationMs;

    public ScanAction(ScanActionListener pListener){
        context = ApplicationEx.getInstance();
        listener = pListener;
    }

    public void setCallback(ScanActionListener pListener){
        listener = pListener;
    }

    /**
     * Turns a scan still in state 1 or 2 at timeout into an error; once finished or failed,
     * responseError ignores it.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            responseError();
        }
    };

    protected void responseStart(){
        if (responseState == -1) {
            responseState = 1;
            startTimeMs = System.currentTimeMillis();
            final ScanResult result = getResponseResult();
            result.state = responseState;
            result.minDurationMs = minDurationMs;
            result.scanType = actionType;
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onScanActionStart(result);
                        // The timeout is armed only when a listener is present as the start report
                        // runs.
                        TaskScheduler.scheduleTaskOnUiThread(timeoutMs, timeoutRunnable);
                    }
                }
            });
        }
    }

    protected void responseUpdated(){
        if (responseState == 1) {
            responseState = 2;
            final ScanResult result = getResponseResult();
            result.state = responseState;
            result.minDurationMs = minDurationMs;
            result.scanType = actionType;

            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onScanActionUpdated(result);
                }
            });
        }
    }

    protected synchronized void responseFinish(){
        // This and responseError are both synchronized and both leave only states 1 and 2, so just
        // the first of them reports; a later call finds state 3 or 4 and does nothing.
        if (responseState == 2 || responseState == 1) {
            responseState = 3;
            final ScanResult result = getResponseResult();
            result.state = responseState;
            result.minDurationMs = minDurationMs;
            result.scanType = actionType;
            long timePast = System.currentTimeMillis() - startTimeMs;
            // For example minDurationMs 15000 with 4000 ms elapsed gives an 11000 ms delay; past
            // the minimum the delay is 0.
            final long timeDelay = timePast < minDurationMs ? minDurationMs - timePast : 0;
            TaskScheduler.removeScheduledTask(timeoutRunnable);
            TaskScheduler.scheduleTaskOnUiThread(timeDelay, new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onScanActionFinish(result);
                }
            });
        }
    }

    public synchronized void responseError(){
        if (responseState == 2 || responseState == 1) {
            responseState = 4;
            if (listener != null) {
                final ScanResult result = getResponseResult();
                result.state = responseState;
                result.minDurationMs = minDurationMs;
                result.scanType = actionType;
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(result);
                        listener = null;
                    }
                });
            }
        }
    }

    /**
     * Builds the payload for the current responseState; the caller then overwrites state,
     * minDurationMs and scanType.
     */
    protected abstract ScanResult getResponseResult();
}
