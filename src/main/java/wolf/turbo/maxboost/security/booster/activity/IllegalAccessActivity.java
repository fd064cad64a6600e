/*
 * Reads the records that IllegalAccessDao returns, once, in onCreate. It keeps those matching the
 * optional package filter, sorts them and gives the resulting records list to RecordAdapter.
 * RecordAdapter reads that list by position to fill each row's icon, name and time. Nothing in
 * this class reloads records, so the list reflects the DAO only as it was at creation.
 */
package wolf.turbo.maxboost.security.booster.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.model.dao.IllegalAccessDao;
import wolf.turbo.maxboost.security.booster.model.pojo.IllegalAccessInfo;
import wolf.turbo.maxboost.security.booster.util.PackageUtils;
import wolf.turbo.maxboost.security.booster.util.StringUtils;
import wolf.turbo.maxboost.security.booster.view.ViewCache;

/**
 * The illegal-access records, newest first: all apps', or only those of the "package_name" extra
 * when it is not empty.
 */
public class IllegalAccessActivity extends BaseActivity {
    private List<IllegalAccessInfo> records = new ArrayList<IllegalAccessInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_illegal_access);
        setPageTitle(R.string.illegal_access_list);
        String packageName = getIntent().getStringExtra("package_name");
        for (IllegalAccessInfo info : IllegalAccessDao.getIllegalAccessInfoList()) {
            if (StringUtils.isEmpty(packageName) || packageName.equals(info.packageName)) {
                records.add(info);
            }
        }
        Collections.sort(records, new Comparator<IllegalAccessInfo>() {
            @Override
            public int compare(IllegalAccessInfo lhs, IllegalAccessInfo rhs) {
                // The arguments are reversed to get descending order. With lhs 100 and rhs 200,
                // Long.compare(200, 100) is 1, so the 200 record comes first. Long.compare also
                // avoids the overflow that subtracting longs could hit.
                return Long.compare(rhs.timeStamp, lhs.timeStamp);
            }
        });
        ListView listView = findViewById(ListView.class, R.id.lv_illegal_access);
        // The empty view is shown instead of the list when no record passed the filter.
        listView.setEmptyView(findViewById(R.id.tv_no_illegal_access));
        listView.setAdapter(new RecordAdapter());
    }

    private class RecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                // Inflating against the parent without attaching gives the row the parent's layout
                // params, and the ListView then attaches it.
                convertView = getLayoutInflater().inflate(R.layout.layout_illegal_access_item, parent, false);
            }
            // Icon, name and time are looked up on every bind. The time is formatted from the
            // epoch milliseconds in timeStamp through ChildLockerActivity's shared DATE_FORMAT.
            IllegalAccessInfo info = records.get(position);
            ((ImageView) ViewCache.get(convertView, R.id.iv_app_icon)).setImageDrawable(PackageUtils.getPackageIcon(info.packageName));
            ((TextView) ViewCache.get(convertView, R.id.tv_app_name)).setText(PackageUtils.getNameByPackage(info.packageName));
            ((TextView) ViewCache.get(convertView, R.id.tv_access_time)).setText(ChildLockerActivity.DATE_FORMAT.format(new Date(info.timeStamp)));
            return convertView;
        }
    }
}
