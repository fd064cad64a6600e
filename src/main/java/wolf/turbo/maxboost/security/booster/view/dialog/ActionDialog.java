/*
 * Base dialog that forwards a two-way choice to an ActionListener. Subclasses call responseOk or
 * responseCancel from their own handlers and then hideDialog, which dismisses the dialog and drops
 * the listener, so any later response call does nothing.
 */
package wolf.turbo.maxboost.security.booster.view.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * 用于响应用户的点击事件的diaglog
 */
public class ActionDialog extends Dialog{
    
    protected ActionListener  listener ;
    public interface ActionListener{
        public void onCancel() ;
        public void onOk() ; 
    } 
    
    public ActionDialog(Context context,ActionListener listener) {
        super(context);
        this.listener = listener ; 
    }

    protected final void responseCancel(){
        if(listener != null){
            listener.onCancel() ; 
        }
    } 
    
    protected final void responseOk(){
        if(listener != null){
            listener.onOk();
        }
    }
    
    protected final void hideDialog(){
        this.dismiss();
        this.listener = null ; 
    }
}
