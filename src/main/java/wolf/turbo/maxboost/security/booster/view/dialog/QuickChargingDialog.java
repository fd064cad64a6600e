/*
 * Confirmation dialog for turning off quick charging. OK notifies the listener, writes false to
 * the quick_charging_enable pref and logs one analytics event inside its own session. The cancel
 * button and a back-key cancel only notify onCancel.
 */
package wolf.turbo.maxboost.security.booster.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.util.Analytics;

public class QuickChargingDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {

    private QuickChargingListener listener ; 

    Context context;
    public QuickChargingDialog(Context ctx) {
        super(ctx, R.style.ProcessCleanDialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setWindowAnimations(R.style.dialog_animation);
        context = ctx;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_quick_charging_disable_menu);
        findViewById(R.id.cancel_button).setOnClickListener(this);
        findViewById(R.id.ok_button).setOnClickListener(this);
        // A cancel by back key or outside touch reaches onCancel below. Button paths use dismiss,
        // which does not fire it, so the listener is not told twice.
        this.setOnCancelListener(this) ; 
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){ 
        case R.id.cancel_button:
            if(listener != null) listener.onCancel() ; 
            dismiss();  
            this.listener = null ;
            break ;
        case R.id.ok_button:
            // The listener runs before the pref is written, so it sees the old value if it reads
            // the pref.
            if(listener != null) listener.onOK(); 
            AppPrefs.setBoolean("quick_charging_enable",false);
            // The event is logged inside its own start and end session, both opened with the
            // application instance.
            Analytics.onStartSession(ApplicationEx.getInstance());
            Analytics.logEvent("SmartLock关闭-充电界面") ;
            Analytics.onEndSession(ApplicationEx.getInstance());
            dismiss() ; 
            this.listener = null ; 
            break ;
        }
        
    }

    public void setListener(QuickChargingListener listener){ this.listener = listener ;} 
    
    @Override
    public void onCancel(DialogInterface dialog) {
        if(listener != null) listener.onCancel() ; 
    }
    
    public interface QuickChargingListener{
        public void onOK() ;
        public void onCancel() ;
    } 
}
