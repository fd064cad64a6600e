/*
 * Alert dialog with three stacked panels, of which showStatus keeps at most one visible; the
 * dialog opens on the progress panel each time it is shown. Callers switch to the fail or success
 * panel by calling showStatus with the public state constants. They may fill in the email text
 * after the dialog has been shown.
 */
package wolf.turbo.maxboost.security.booster.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.applock.FontManager;

/**
 * Shows one of three panels (progress, fail, success), chosen by showStatus().
 */
public class LockerProgressDialog extends AlertDialog implements android.view.View.OnClickListener{

    /**
     * These are the values passed to showStatus; any other number hides all three panels.
     */
    public static int STATE_PROGRESS = 1;
    public static int STATE_FAIL = 2;
    public static int STATE_SUCCESS = 3;

    public LockerProgressDialog(Context context) {
        super(context, R.style.ShortcutDialog);
        getWindow().setWindowAnimations(R.style.dialog_animation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_locker_progress);
        FontManager.setFontTypeTransation(getWindow().getDecorView(), new int[]{
            R.id.tv_locker_success_title,
            R.id.tv_locker_error_title,
            R.id.tv_locker_progress_title,
            R.id.tv_locker_error_des
        }) ;

        showStatus(STATE_PROGRESS);
    }

    @Override
    public void show() {
        super.show();
        // super.show runs onCreate on the first show, so the panel views exist by the time these
        // lookups run, and the dialog always reopens on the progress panel.
        findViewById(R.id.layout_locker_email_send_fail).setVisibility(View.GONE);
        findViewById(R.id.layout_locker_email_send_progress).setVisibility(View.GONE);
        findViewById(R.id.layout_locker_email_send_success).setVisibility(View.GONE);

        showStatus(STATE_PROGRESS);
    }



    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.set_security_email_Confirm:
                dismiss() ;
                break ;
        }
    }
    /**
     * findViewById has no views to find until the content view is set in onCreate, so call this
     * only after the first show.
     */
    public void setDialogEmail(String email){
        TextView tv = (TextView) findViewById(R.id.tv_locker_dialog_email);
        tv.setText(email);
    }

    public void showStatus(int state){
        // All panels are hidden first so that switching state never leaves two panels visible.
        findViewById(R.id.layout_locker_email_send_fail).setVisibility(View.GONE);
        findViewById(R.id.layout_locker_email_send_progress).setVisibility(View.GONE);
        findViewById(R.id.layout_locker_email_send_success).setVisibility(View.GONE);
        if(state == STATE_FAIL){
            findViewById(R.id.layout_locker_email_send_fail).setVisibility(View.VISIBLE);
        }else if(state == STATE_PROGRESS){
            findViewById(R.id.layout_locker_email_send_progress).setVisibility(View.VISIBLE);
        }else if(state == STATE_SUCCESS){
            findViewById(R.id.layout_locker_email_send_success).setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onBackPressed() {
        dismiss() ;
    }
}
