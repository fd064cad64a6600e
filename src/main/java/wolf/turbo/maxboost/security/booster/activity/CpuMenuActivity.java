/*
 * A small popup menu that stores the CPU list's sort choice under "cpu_sort_type" in AppPrefs and
 * then closes: 0 sorts by CPU, 1 by PID, 2 by memory. A tap on the root background closes the menu
 * without changing the stored value.
 */
package wolf.turbo.maxboost.security.booster.activity;

import android.os.Bundle;
import android.view.View;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;

public class CpuMenuActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cpu_menu);
        setupClickListeners();
    }

    private void setupClickListeners() {
        findViewById(R.id.rootView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.menu_cpu).setOnClickListener(this);
        findViewById(R.id.menu_pid).setOnClickListener(this);
        findViewById(R.id.menu_memory).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the three menu views use this listener. The rootView listener only calls finish(),
        // so the stored sort value is never cleared. Any other id would store nothing but still
        // finish.
        switch (v.getId()) {
            case R.id.menu_pid:
                AppPrefs.setInt("cpu_sort_type", 1);
                break;
            case R.id.menu_cpu:
                AppPrefs.setInt("cpu_sort_type", 0);
                break;
            case R.id.menu_memory:
                AppPrefs.setInt("cpu_sort_type", 2);
                break;

        }
        finish();
    }
}
