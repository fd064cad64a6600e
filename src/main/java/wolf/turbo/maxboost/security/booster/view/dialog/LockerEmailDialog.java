/*
 * Collects a recovery email typed twice, checks it and saves it to LockerPreferences under the
 * lock email key. On confirm, the first entry must pass StringUtils.isEmail and match the second;
 * otherwise a toast explains the problem and the dialog stays open. After saving, the dialog
 * dismisses itself, posts an event in COVER_VIEW mode, and calls the listener once.
 */
package wolf.turbo.maxboost.security.booster.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import de.greenrobot.event.EventBus;
import thirdparty.locker.recovery.LockerPreferences;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.applock.FontManager;
import wolf.turbo.maxboost.security.booster.model.holder.ViewHolder;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;
import wolf.turbo.maxboost.security.booster.util.StringUtils;
import wolf.turbo.maxboost.security.booster.util.ToastUtils;

/**
 * 设置锁的邮箱地址的窗口
 */
public class LockerEmailDialog extends AlertDialog implements android.view.View.OnClickListener{

    public interface EmailSetListener{
        public void onEmailSetSuc(String email);
    }

    private EmailSetListener listener ;
    private String   email ;

    /**
     * Defaults to NORMAL; setMode must be called before confirm for the cover-view event to be
     * posted.
     */
    private EmailMode mode = EmailMode.NORMAL;

    public enum EmailMode{
        NORMAL,
        COVER_VIEW,
    }


    public LockerEmailDialog(Context context) {
        super(context, R.style.ShortcutDialog);
        getWindow().setWindowAnimations(R.style.dialog_animation);
    }

    public void setListener(EmailSetListener listener){ this.listener = listener ; }

    /**
     * This value is only handed to the listener on success; the address that is saved comes from
     * the text fields.
     */
    public void setData(String email) {
        this.email = email ;
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_locker_email);
        findViewById(R.id.set_security_email_Confirm).setOnClickListener(this);

        FontManager.setFontTypeTransation(getWindow().getDecorView(),new int[]{
                R.id.set_security_email_Confirm
        });
    }

    public void setMode(EmailMode mode) {
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.set_security_email_Confirm:
                EditText emailEditText = (EditText)findViewById(R.id.email_set_1st);
                EditText emailEditText2 = (EditText)findViewById(R.id.email_set_2nd);

                String inputEmail1 = emailEditText.getText().toString();
                String inputEmail2 = emailEditText2.getText().toString();
                // The format check runs first, so an invalid but matching pair shows the format
                // tip rather than the mismatch tip. Both checks return without dismissing.
                if(!StringUtils.isEmail(inputEmail1)){
                    ToastUtils.showToast(ResourceUtils.getString(R.string.lock_email_dialog_tips2), Toast.LENGTH_SHORT);
                    return;
                }

                // The entries are compared exactly with equals, so a difference in case or a
                // trailing space makes them differ.
                if(!inputEmail1.equals(inputEmail2)){
                    ToastUtils.showToast(ResourceUtils.getString(R.string.lock_email_dialog_tips3),Toast.LENGTH_SHORT);
                    return;
                }

                LockerPreferences preferences = new LockerPreferences(ApplicationEx.getInstance());
                preferences.putString(R.string.pref_key_lock_emailaddr,inputEmail1);

                ToastUtils.showToast(ResourceUtils.getString(R.string.email_set_successfully),Toast.LENGTH_SHORT);
                dismiss();

                if(mode == EmailMode.COVER_VIEW){
                    // Posts a ViewHolder built with null to the default EventBus.
                    EventBus.getDefault().post(new ViewHolder(null));
                }
                if(listener != null){
                    listener.onEmailSetSuc(email);
                    // The listener is cleared after the call so that a second confirm does not
                    // notify it again.
                    listener = null ;
                }

                break ;
        }
    }

    @Override
    public void onBackPressed() {
        dismiss() ;
    }
}
