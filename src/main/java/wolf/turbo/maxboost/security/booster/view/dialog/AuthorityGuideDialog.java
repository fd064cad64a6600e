/*
 * Transparent, animated alert dialog that shows a settings guide layout and closes itself when its
 * confirm text is tapped or back is pressed; it reports nothing to a caller.
 */
package wolf.turbo.maxboost.security.booster.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import wolf.turbo.maxboost.security.booster.R;

public class AuthorityGuideDialog extends AlertDialog implements android.view.View.OnClickListener{

    public AuthorityGuideDialog(Context context) {
        super(context, R.style.Transparent);
        // Clears the window background so that only the layout's own drawable shows; this window
        // setup runs in the constructor, before the dialog is first shown.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setWindowAnimations(R.style.dialog_animation);
    }
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_setting_guide_authority);
        findViewById(R.id.tv_confirm).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.tv_confirm:   dismiss(); break ;
        }
    }
    
    @Override
    public void onBackPressed() {
        dismiss() ; 
    }
}
