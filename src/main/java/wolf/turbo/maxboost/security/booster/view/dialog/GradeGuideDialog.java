/*
 * Guide dialog built on ActionDialog. The back button and any cancel (back key or outside touch)
 * report onCancel, and the confirm button reports onOk. Every path then dismisses the dialog and
 * clears the listener.
 */
package wolf.turbo.maxboost.security.booster.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.applock.FontManager;

public class GradeGuideDialog extends ActionDialog implements DialogInterface.OnCancelListener, android.view.View.OnClickListener{

    public GradeGuideDialog(Context context, ActionListener listener) {
        super(context, listener);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setWindowAnimations(R.style.lokerGuideDialogWindowAnim);
        this.setCanceledOnTouchOutside(true);
        this.setCancelable(true) ;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_guide_grade);
        
        Button btnBack = (Button)findViewById(R.id.btn_gp_guide_grade_back);
        Button btnConfirm = (Button)findViewById(R.id.btn_gp_guide_grade_confirm);
        
        btnBack.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        // A cancel by back key or outside touch goes through onCancel below. Button clicks use
        // dismiss, which does not fire this listener, so each path reports exactly one callback.
        this.setOnCancelListener(this);
        
        FontManager.setFontTypeTransation(getWindow().getDecorView(), new int[]{
            R.id.tv_gp_guide_grade_title,
            R.id.tv_gp_guide_grade_content
        }) ;
    } 
    
    @Override
    public void onClick(View v) {
        switch(v.getId()){
        // The response call must come before hideDialog, because hideDialog sets the listener to
        // null.
        case R.id.btn_gp_guide_grade_back:  responseCancel() ; hideDialog() ; break ; 
        case R.id.btn_gp_guide_grade_confirm:  responseOk() ; hideDialog() ; break ;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        responseCancel() ; hideDialog() ;
    }
}
