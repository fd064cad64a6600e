/*
 * Shows update details from a ConnectionManager and lets the user start the update or close the
 * dialog. The title and description come from the manager's update info when they are non-null;
 * otherwise the layout's own text stays. Tapping check calls update before dismissing, and cancel
 * only dismisses.
 */
package wolf.turbo.maxboost.security.booster.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.appupdate.sdk.core.ConnectionManager;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.applock.FontManager;

public class UpdateDialog extends Dialog implements
        android.view.View.OnClickListener {

    private Context context;
    private ConnectionManager updater;

    /**
     * The context must be an Activity, since onCreate casts it to one, and the updater must be
     * non-null and return update info.
     */
    public UpdateDialog(Context context, ConnectionManager updater) {

        super(context, R.style.ProcessCleanDialog);
        this.context = context;
        this.updater = updater;
        this.getWindow()
                .setBackgroundDrawableResource(android.R.color.transparent);
    } 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);
        TextView cancelBtn = (TextView) findViewById(R.id.update_cancel);
        TextView checkBtn = (TextView) findViewById(R.id.update_check);
        cancelBtn.setOnClickListener(this);
        checkBtn.setOnClickListener(this);

        // This throws ClassCastException if the dialog was built with a non-Activity context.
        ApplicationEx application = (ApplicationEx) ((Activity) context).getApplication();
        if (updater.getUpdateInfo().getDescription() != null) {

            ((TextView) findViewById(R.id.update_content)).setText(updater
                    .getUpdateInfo().getDescription());
        } 

        if (updater.getUpdateInfo().getTitle() != null) {
            ((TextView) findViewById(R.id.update_header)).setText(updater
                    .getUpdateInfo().getTitle()); 
        }

        // Applies FontManager's font treatment to the five listed text views, including the two
        // just filled in.
        FontManager.setFontTypeTransation(getWindow().getDecorView(),
                new int[] { 
                R.id.update_title,
                R.id.update_header,
                R.id.update_cancel,
                R.id.update_check,
                R.id.update_content });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.update_cancel:
            dismiss();
            break; 
        case R.id.update_check:
            
            updater.update();
            dismiss(); 
            break; 
        }
    }
}
