/*
 * Settings screen for the app lock. From its menu it can open the illegal-access log, swap in an
 * in-page form for the recovery email, or show a dialog for choosing the password type. onCreate
 * fills passwordTypes. The dialog's adapter reads that list, together with the static
 * UnlockTimer.passwordType, to tick the current choice. A tap in the dialog writes the chosen type
 * back to that static field, returns RESULT_FIRST_USER and finishes, so the caller must act on the
 * new type. The email form checks its two inputs before storing the address in LockerPreferences.
 */
package wolf.turbo.maxboost.security.booster.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import thirdparty.locker.recovery.LockerPreferences;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.applock.FontManager;
import wolf.turbo.maxboost.security.booster.password.UnlockTimer;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;
import wolf.turbo.maxboost.security.booster.util.StringUtils;
import wolf.turbo.maxboost.security.booster.util.ToastUtils;

/**
 * 应用锁设置
 */

public class ChildLockerMenuActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Row order in the dialog is the order of this list, and a tapped row's position is used as an
     * index into it.
     */
    private List<PwdTypeItem> passwordTypes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_locker_menu);
        findViewById(TextView.class, R.id.tv_title).setText(
                R.string.app_locker_setting);
        FontManager.setFontTypeTransation(getWindow().getDecorView(), new
                int[] {R.id.tv_change_pwd});
        // All five views route to onClick. rootView has no case there, so a tap on it falls to
        // default and does nothing.
        bindClicks(new int[]{R.id.rootView, R.id.layout_change_password,
                R.id.layout_illegal_access_entry, R.id.layout_change_email,R.id.set_security_email_Confirm}, this);
        // Adding the four-digit item first fixes its position at 0 and the pattern item's at 1.
        // Both the adapter and the click handler rely on those indexes.
        PwdTypeItem pwItem1 = new PwdTypeItem(ResourceUtils
                .getString(R.string.lock_dialog_item_number_pw_4),
                UnlockTimer.PasswordType.DIGITS4);
        PwdTypeItem pwItem2 = new PwdTypeItem(ResourceUtils
                .getString(R.string.lock_dialog_item_pattern_pw),UnlockTimer.PasswordType.PATTERN);
        passwordTypes.add(pwItem1);
        passwordTypes.add(pwItem2);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * 查看非法访问记录
     */

    public void onViewIllegalAccessList(View v) {
        Intent intent = new Intent(this, IllegalAccessActivity.class);
        // Sends an empty package_name extra. The menu is finished so that back from the log does
        // not come here again.
        intent.putExtra("package_name", "");
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_illegal_access_entry:
                onViewIllegalAccessList(v);
                break;
            case R.id.layout_change_password:
                showPwdTypeDialog();
                break;
            case R.id.layout_change_email:
                showChangeEmail();
                break;
            // This button belongs to the email form that showChangeEmail makes visible.
            case R.id.set_security_email_Confirm:
                Log.d("pwd","email confirmed.");
                saveEmail();
                break;
            default:
                break;
        }
    }

    /**
     * 设置生效
     */
    private void saveEmail() {
        EditText emailaddr1 = (EditText) findViewById(R.id.email_set_1st);
        emailaddr1.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText emailaddr2 = (EditText) findViewById(R.id.email_set_2nd);
        emailaddr2.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        String value1 = emailaddr1.getText().toString();
        String value2 = emailaddr2.getText().toString();

        if(!StringUtils.isEmail(value1)) {
            ToastUtils.showToast(ResourceUtils
                            .getString(R.string.lock_email_dialog_tips2),
                    Toast.LENGTH_SHORT);
        }else if(!value1.equals(value2)){
            ToastUtils.showToast(ResourceUtils
                            .getString(R.string.lock_email_dialog_tips3),
                    Toast.LENGTH_SHORT);
        }else{
            Log.d("pwd",emailaddr2.getText().toString());
            // putString is keyed by a string resource id. Nothing is written until apply() runs.
            LockerPreferences p = new LockerPreferences(ApplicationEx.getInstance());
            p.putString(R.string.pref_key_lock_emailaddr,
                    emailaddr2.getText().toString());
            p.apply();
            ToastUtils.showToast(ResourceUtils.getString(R.string.email_set_successfully), Toast.LENGTH_SHORT);
            finish();
        }
    }
    /**
     * 显示更改email的清页
     */
    private void showChangeEmail() {
        // Switches views in place instead of starting a new activity: it retitles the page, hides
        // the menu items and shows the email form.
        findViewById(TextView.class, R.id.tv_title).setText(ResourceUtils.getString(R.string.change_email));
        findViewById(R.id.locker_menu_items).setVisibility(View.GONE);
        findViewById(R.id.email_set).setVisibility(View.VISIBLE);
    }

    /**
     * 更改密码
     */
    private void showPwdTypeDialog() {
        Log.d("pwd","showPwdtypechooseMenu() executed.");
        // Showing a dialog on an activity that is finishing would attach it to a dying window, so
        // this returns first.
        if (isFinishing()) {
            return;
        }
        final Dialog dialog = new Dialog(this, R.style.dialog);
        View view = View.inflate(this, R.layout.dialog_pwd_type_set, null);
        // A tap outside closes the dialog and leaves the password type unchanged.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view);
        ListView listView = (ListView) view
                .findViewById(R.id.list_of_pwdtype);
        listView.setAdapter(new PwdTypeAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // position indexes passwordTypes directly, because the adapter serves that same
                // list in the same order.
                UnlockTimer.passwordType = passwordTypes.get(position).getPasswordType();
                // Tells the caller that a new type was picked. The type itself is passed only
                // through the static UnlockTimer.passwordType.
                setResult(RESULT_FIRST_USER);
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Pairs a display label with the password type that choosing it selects.
     */
    private class PwdTypeItem {
        private String label;
        private UnlockTimer.PasswordType passwordType;

        public PwdTypeItem(String label, UnlockTimer.PasswordType passwordType) {
            this.label = label;
            this.passwordType = passwordType;
        }

        public String getLabel() {
            return label;
        }
        public UnlockTimer.PasswordType getPasswordType() {
            return passwordType;
        }
    }

    /**
     * Feeds passwordTypes into the dialog's list. Each item id is simply its position.
     */
    private class PwdTypeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return passwordTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return passwordTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call. convertView is not reused.
            View view = View.inflate(ChildLockerMenuActivity.this,
                    R.layout.layout_lock_pwdtype_choose_item, null);
            TextView pwdType = (TextView) view.findViewById(R.id.tv_pwdtype);
            ImageView imgViewSelect = (ImageView) view
                    .findViewById(R.id.iv_pwdtype_checked);
            pwdType.setText(passwordTypes.get(position).getLabel());
            // The check icon shows only on the row whose type equals the current static
            // UnlockTimer.passwordType. If that field holds some other type, no row is ticked.
            if (UnlockTimer.passwordType == passwordTypes.get(position).getPasswordType()) {
                imgViewSelect.setVisibility(View.VISIBLE);
            } else {
                imgViewSelect.setVisibility(View.GONE);
            }
            return view;
        }

    }
}
