/*
 * Non-cancelable dialog that shows a title, a message and an optional seconds counter, then closes
 * itself when the counter runs out. Callers must set the title, content and countdown time before
 * the first show, because onCreate reads them only once. A fixed-rate task on TaskScheduler lowers
 * the counter each second and posts either the button update or the dismissal to the UI thread.
 */
package wolf.turbo.maxboost.security.booster.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.view.ViewCache;

public class CountdownDialog extends Dialog implements android.view.View.OnKeyListener {

    private String  title ;
    private String  content ;
    
    private int     countdownTime ;
    private Runnable countdownTask ;
    
    /**
     * Nothing here sets this to true, so back presses and outside touches never close the dialog.
     */
    private boolean cancelable    = false ; 
            
    public CountdownDialog(Context context) {
        super(context, R.style.ProcessCleanDialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
    
    public void setTitle(String title){ this.title = title ; } 
    public void setContent(String content){ this.content = content ;} 
    public void setCountdownTime(int time){ this.countdownTime = time ; } 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_forbid_action_and_countdown_dialog);
        ((TextView)ViewCache.get(getWindow().getDecorView(), R.id.tv_title)).setText(title) ;
        ((TextView)ViewCache.get(getWindow().getDecorView(), R.id.tv_content)).setText(content);
        // A time of zero or less hides the counter button and schedules no task, so the dialog
        // then stays open until other code dismisses it.
        if(countdownTime > 0){
            ((Button)ViewCache.get(getWindow().getDecorView(), R.id.btn_countdown)).setText(""+countdownTime);
        }else{
            ((Button)ViewCache.get(getWindow().getDecorView(), R.id.btn_countdown)).setVisibility(View.GONE);
        }
        this.setCancelable(cancelable);
        if(countdownTime > 0){
            countdownTask = new Runnable() {
                @Override
                public void run() {
                    countdownTime -- ;
                    TaskScheduler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Example with a time of 3: the button reads 3, then 2, 1 and 0 on the
                            // next three ticks. The fourth tick drives the counter to -1, which
                            // stops the task and dismisses, so the dialog lasts about four
                            // seconds.
                            if(countdownTime < 0){
                                TaskScheduler.removeScheduledTask(countdownTask);
                                CountdownDialog.this.dismiss();
                            }else{
                                ((Button)ViewCache.get(getWindow().getDecorView(), R.id.btn_countdown)).setText(""+countdownTime);
                            }
                        }
                    });
                    
                }
            } ;
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(1000L , 1000L , countdownTask) ;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // When registered as a key listener, this returns true and consumes every key while
        // cancelable is false.
        return cancelable == false ; 
    }
}
