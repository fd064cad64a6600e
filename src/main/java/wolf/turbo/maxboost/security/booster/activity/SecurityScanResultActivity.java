/*
 * Shows the threats found by a security scan in two collapsible lists, viruses and malware, and
 * lets the user pick entries and uninstall their apps one after another. On create, problems come
 * from two intent extras into the virus and malware lists, which the two adapters also hold, so
 * any change to those lists shows after notifyDataSetChanged. Row checkboxes and the two header
 * tri-state selectors both write each entry's handled flag, which counts as "selected"; refreshUi
 * recomputes the counts, the visibility and the button label from those flags. A one-tap fix
 * snapshots the selected entries, opens the uninstall screen for each in turn, and moves on each
 * time the activity resumes. Package-removal events delete entries, and when no problems are left
 * the result ad screen opens.
 */
package wolf.turbo.maxboost.security.booster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.applock.FontManager;
import wolf.turbo.maxboost.security.booster.applock.HotDotHelper;
import wolf.turbo.maxboost.security.booster.model.dao.SecurityProblemDao;
import wolf.turbo.maxboost.security.booster.model.holder.TextHolder;
import wolf.turbo.maxboost.security.booster.model.pojo.ScanResult;
import wolf.turbo.maxboost.security.booster.model.pojo.SecurityProblemInfo;
import wolf.turbo.maxboost.security.booster.util.IntentUtils;
import wolf.turbo.maxboost.security.booster.util.PackageUtils;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;
import wolf.turbo.maxboost.security.booster.view.TriCheckBox;
import wolf.turbo.maxboost.security.booster.view.ViewCache;

public class SecurityScanResultActivity extends BaseActivity implements View.OnClickListener, TriCheckBox.OnStatusChangedListener {
    private LinearLayout virusHeader;
    private LinearLayout malwareHeader;
    private ListView virusList;
    private ListView malwareList;
    private TextView oneTapButton;
    private ProblemAdapter virusAdapter;
    private ProblemAdapter malwareAdapter;
    /**
     * Same list instance is handed to virusAdapter, so removing from it here also changes what the
     * list view shows.
     */
    private List<SecurityProblemInfo> virusProblems = new ArrayList<>();
    private List<SecurityProblemInfo> malwareProblems = new ArrayList<>();
    /**
     * Total problems loaded from both extras, reduced by one per removal event; zero or less sends
     * the user to the result ad page.
     */
    private int problemCount;
    private boolean virusExpanded = true;
    private boolean malwareExpanded = true;
    /**
     * Snapshot taken when a one-tap fix starts, so later removals from the two lists don't shift
     * positions while fixIndex walks through it.
     */
    private List<SecurityProblemInfo> selectedProblems = new ArrayList<>();
    /**
     * Position in selectedProblems of the uninstall now under way; -1 means no fix sequence is
     * running.
     */
    private int fixIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_scan_result);
        // Must run before initViews(), which builds the adapters over these lists and
        // reads virusProblems to set the malware header's selector.
        loadScanResult();
        initViews();
        bindListeners();
        // Registration comes after the first refresh, so events are only handled once the views
        // and adapters exist.
        refreshUi();
        EventBus.getDefault().register(this);
        HotDotHelper.resetHotDotInfo(16);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the uninstall screen moves the fix on: with two selected entries,
        // fixIndex goes -1→0 on the button tap, 0→1 on the first resume and 1→2 on the second,
        // which ends the run.
        if (fixIndex != -1) {
            fixNextProblem();
        }
    }

    @Override
    protected void logActivity() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // finish this activity
        finishScan(false);
    }

    private void initViews() {
        virusHeader = findViewById(LinearLayout.class, R.id.layout_virus_header);
        malwareHeader = findViewById(LinearLayout.class, R.id.layout_malware_header);
        virusList = findViewById(ListView.class, R.id.lv_virus);
        malwareList = findViewById(ListView.class, R.id.lv_malware);
        oneTapButton = findViewById(TextView.class, R.id.tv_one_tap_fix);
        TextView title = malwareHeader.findViewById(R.id.tv_title);
        title.setText(R.string.malware);
        TriCheckBox selector = malwareHeader.findViewById(R.id.cb_selector);
        // Status 3 is the "none selected" state and 1 the "all selected" state (see
        // computeCheckStatus); malware entries start unselected when viruses exist and all
        // selected otherwise, which matches what selectAllIfNoVirus left.
        selector.setCheckStatus(virusProblems.size() > 0 ? 3 : 1);
        virusAdapter = new ProblemAdapter(virusProblems);
        malwareAdapter = new ProblemAdapter(malwareProblems);
        virusList.setAdapter(virusAdapter);
        malwareList.setAdapter(malwareAdapter);
        // Header colour is applied in code, not taken from the layout.
        findViewById(R.id.layout_back_root).setBackgroundColor(ResourceUtils.getColor(R.color.color_FFE54646));
        setPageTitle(R.string.result_page_security);
        FontManager.setFontType((TextView)virusHeader.findViewById(R.id.tv_title));
        FontManager.setFontType((TextView)malwareHeader.findViewById(R.id.tv_title));
    }

    private void bindListeners() {
        virusHeader.setOnClickListener(this);
        malwareHeader.setOnClickListener(this);
        oneTapButton.setOnClickListener(this);
        // Both headers reuse the same selector id, so the listener tells them apart by comparing
        // the TriCheckBox instance.
        TriCheckBox selector = virusHeader.findViewById(R.id.cb_selector);
        selector.setListener(this);
        selector = malwareHeader.findViewById(R.id.cb_selector);
        selector.setListener(this);
    }

    private void loadScanResult() {
        // Scan results are read before the saved unhandled problems, so in each list fresh results
        // come first; selectAllIfNoVirus runs last so it sees entries from both sources.
        parseScanResults();
        parseUnhandledProblems();
        selectAllIfNoVirus();
    }

    private void selectAllIfNoVirus() {
        // 如果没病毒，默认全部选中
        if (virusProblems.size() == 0) {
            // Only malware entries need this, since every virus entry is already selected when
            // loaded.
            for (SecurityProblemInfo entry : malwareProblems) {
                entry.handled = true;
            }
        }
    }

    private void parseUnhandledProblems() {
        List<SecurityProblemInfo> unHandleSecurityProblems = (List<SecurityProblemInfo>)getIntent().getSerializableExtra("unHandle_problem");
        if (null != unHandleSecurityProblems) {
            for (SecurityProblemInfo info : unHandleSecurityProblems) {
                // subType 0 is the virus type; any other value goes to the malware list with its
                // stored handled flag left as it was.
                if (info.subType == 0) {
                        info.handled = true;
                    // 无论info.handled，都一定加入到病毒列表
                    virusProblems.add(info);
                } else {
                    malwareProblems.add(info);
                }
            }
            // Counts every entry in the extra, whichever list it went to.
            problemCount += unHandleSecurityProblems.size();
        }
    }

    private void parseScanResults() {
        ArrayList<ScanResult> scanResults = (ArrayList<ScanResult>)getIntent().getSerializableExtra("scan_result");
        if (null != scanResults) {
            for (ScanResult scanResult : scanResults) {
                switch (scanResult.scanType) {
                    // These scan types add no list entry and are skipped without counting.
                    case ACTION_SSL_SAFE:
                    case ACTION_ARP_SAFE:
                    case ACTION_DNS_SAFE:
                    case ACTION_ROOT_SAFE:
                    case ACTION_WIFI_ENCRYPT:
                        break;
                    case ACTION_SPITE_APP:
                    case ACTION_VIRUS:
                        // 这里以subType区分病毒与恶意软件
                        if (null != scanResult.payload) {
                            List<SecurityProblemInfo> virusResults = (List<SecurityProblemInfo>)scanResult.payload;
                            for (SecurityProblemInfo info : virusResults) {
                                // subType 5 entries go in as malware and start unselected; any
                                // other subType counts as a virus and starts selected.
                                if (5 == info.subType) {
                                    malwareProblems.add(info);
                                    info.handled = false;
                                } else {
                                    virusProblems.add(info);
                                    info.handled = true;
                                }
                                ++problemCount;
                            }
                        }
                        break;
                    default:
                        // An unknown scan type is only logged, so the screen still opens with the
                        // results it understood.
                        Logger.error(new Exception("unhandled Action Result" + scanResult.scanType));
                }
            }
        }
    }

    /**
     * 收集两个列表中所有被选中的问题项
     */
    private List<SecurityProblemInfo> collectSelectedProblems() {
        List<SecurityProblemInfo> problemList = new ArrayList<>();
        List<SecurityProblemInfo> availableProblems = new ArrayList<>();
        // Viruses are added before malware, and that order is the order the one-tap fix uninstalls
        // them in.
        availableProblems.addAll(virusProblems);
        availableProblems.addAll(malwareProblems);
        for (SecurityProblemInfo info : availableProblems) {
            if (info.handled) {
                problemList.add(info);
            }
        }
        return problemList;
    }

    /**
     * Serves rows for one problem list; the list is shared with the activity, not copied.
     */
    private class ProblemAdapter extends BaseAdapter {
        private List<SecurityProblemInfo> problems;

        public ProblemAdapter(List<SecurityProblemInfo> problems) {
            this.problems = problems;
        }

        @Override
        public int getCount() {
            return problems.size();
        }

        @Override
        public Object getItem(int position) {
            return problems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are only rebound, not inflated again, so the checkbox listener set at
            // creation must look its item up from the view tag.
            if (null == convertView) {
                convertView = createItemView(position);
            }
            updateView(convertView, position);
            return convertView;
        }

        private View createItemView(int position) {
            View convertView = null;
            SecurityProblemInfo problem = (SecurityProblemInfo)getItem(position);
            // Each row layout has its own checkbox handling: a virus row copies the checkbox
            // state, and a malware row flips the stored flag.
            switch (problem.subType) {
                case 0:
                    convertView = LayoutInflater.from(SecurityScanResultActivity.this).inflate(R.layout.layout_security_virus_item, null);
                    convertView.findViewById(R.id.cb_selector).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SecurityProblemInfo clickedProblem = (SecurityProblemInfo)getItem((int)v.getTag());
                            clickedProblem.handled = ((CheckBox)v).isChecked();
                            // Updates the header selector and the whole screen, not just this row.
                            SecurityScanResultActivity.this.onItemChecked(clickedProblem);
                        }
                    });
                    FontManager.setFontType((TextView)convertView.findViewById(R.id.tv_app_name));
                    break;
                case 5:
                    convertView = LayoutInflater.from(SecurityScanResultActivity.this).inflate(R.layout.layout_security_malware_item, null);
                    convertView.findViewById(R.id.cb_selector).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SecurityProblemInfo clickedProblem = (SecurityProblemInfo)getItem((int)v.getTag());
                            clickedProblem.handled = !clickedProblem.handled;
                            SecurityScanResultActivity.this.onItemChecked(clickedProblem);
                        }
                    });
                    FontManager.setFontType((TextView)convertView.findViewById(R.id.tv_app_name));
                    break;
                default:
            }
            return convertView;
        }

        private void updateView(View convertView, int position) {
            SecurityProblemInfo problem = (SecurityProblemInfo)getItem(position);
            switch (problem.subType) {
                case 0:
                    ((ImageView)ViewCache.get(convertView, R.id.iv_app_icon)).setImageDrawable(PackageUtils.getPackageIcon(problem.packageName));
                    ((TextView)ViewCache.get(convertView, R.id.tv_app_name)).setText(PackageUtils.getNameByPackage(problem.packageName));
                    ((TextView)ViewCache.get(convertView, R.id.tv_virus_name)).setText(problem.virusName);
                    ((CheckBox)ViewCache.get(convertView, R.id.cb_selector)).setChecked(problem.handled);
                    break;
                case 5:
                    ((ImageView)ViewCache.get(convertView, R.id.iv_app_icon)).setImageDrawable(PackageUtils.getPackageIcon(problem.packageName));
                    ((TextView)ViewCache.get(convertView, R.id.tv_app_name)).setText(PackageUtils.getNameByPackage(problem.packageName));
                    ((CheckBox)ViewCache.get(convertView, R.id.cb_selector)).setChecked(problem.handled);
                    break;
                default: Logger.error(new Exception("UnHandle Security Problem type when updateView"));
            }
            // Keeps the tag on the current position after recycling, so the click handlers read
            // the item now shown.
            ViewCache.get(convertView, R.id.cb_selector).setTag(position);
        }
    }

    private void startOneTapFix() {
        selectedProblems = collectSelectedProblems();
        // Disabled until the run ends, so a second tap can't start a new snapshot while an
        // uninstall is under way.
        oneTapButton.setEnabled(false);
        fixNextProblem();
    }

    private void fixNextProblem() {
        ++fixIndex;
        // With n selected entries, valid indexes are 0..n-1; reaching n means every uninstall
        // screen has been shown.
        if (fixIndex > selectedProblems.size() - 1) {
            // 所有选中项都已处理
            fixIndex = -1;
            selectedProblems.clear();
            // problemCount reaches zero only through removal events, that is, when every problem's
            // app has been uninstalled.
            if (problemCount == 0) {
                showResultAd();
            } else {
                // If some apps remain, the button comes back only while something is still
                // selected.
                if (collectSelectedProblems().size() > 0) {
                    oneTapButton.setEnabled(true);
                }
            }
        } else {
            SecurityProblemInfo problem = selectedProblems.get(fixIndex);
            // 根据subtype调用具体处理流程
            switch (problem.subType) {
                case 0:
                case 5:
                    // Opens the system uninstall screen; the result arrives later as a TextHolder
                    // event, and onResume advances to the next entry.
                    PackageUtils.showUninstallActivity(problem.packageName);
                    break;
                default:
            }
        }
    }

    private void refreshUi() {
        TextView descTxt = findViewById(TextView.class, R.id.tv_problem_desc);
        // The format string gets the current problemCount as its single argument.
        descTxt.setText(String.format(ResourceUtils.getString(R.string.scan_result_danger_desc_content), problemCount));
        malwareList.setVisibility(malwareProblems.size() > 0 ? View.VISIBLE : View.GONE);
        virusList.setVisibility(virusProblems.size() > 0 ? View.VISIBLE : View.GONE);
        malwareHeader.setVisibility(malwareProblems.size() > 0 ? View.VISIBLE : View.GONE);
        virusHeader.setVisibility(virusProblems.size() > 0 ? View.VISIBLE : View.GONE);
        // An expanded section rotates its arrow to -180 and refreshes its rows; a collapsed one
        // hides its list even when it has entries.
        if (virusExpanded) {
            virusAdapter.notifyDataSetChanged();
            View expandStatus = virusHeader.findViewById(R.id.iv_expand_status);
            expandStatus.setRotation(-180);
        } else {
            virusList.setVisibility(View.GONE);
            View expandStatus = virusHeader.findViewById(R.id.iv_expand_status);
            expandStatus.setRotation(0);
        }
        if (malwareExpanded) {
            malwareAdapter.notifyDataSetChanged();
            View expandStatus = malwareHeader.findViewById(R.id.iv_expand_status);
            expandStatus.setRotation(-180);
        } else {
            malwareList.setVisibility(View.GONE);
            View expandStatus = malwareHeader.findViewById(R.id.iv_expand_status);
            expandStatus.setRotation(0);
        }
        int size = collectSelectedProblems().size();
        oneTapButton.setEnabled(size > 0);
        // The button shows the selected count in brackets, e.g. "(3)", and just the bare label
        // when nothing is selected.
        oneTapButton.setText(ResourceUtils.getString(R.string.one_tap_solve) + (size > 0 ? " (" + size + ")" : ""));
    }

    private void showResultAd() {
        // The flag passed on lets the ad screen decide where to go after it closes.
        Intent intent = IntentUtils.createActivityStartIntent(this, SecurityResultAdActivity.class);
        intent.putExtra("back_to_main", shouldBackToMain());
        startActivity(intent);
        // forced is true, so finishScan does not also open the back destination; the ad screen has
        // just been started.
        finishScan(true);
    }

    private void onItemChecked(SecurityProblemInfo problem) {
        boolean isVirus = problem.subType == 0;
        View headerView = isVirus ? virusHeader : malwareHeader;
        TriCheckBox selector = headerView.findViewById(R.id.cb_selector);
        selector.setCheckStatus(computeCheckStatus(isVirus));
        refreshUi();
    }

    /**
     * Maps the selected count of one list to a header state: none → 3, all → 1, some → 2; for 4
     * entries with 2 selected the result is 2.
     */
    private int computeCheckStatus(boolean isVirus) {
        int status;
        List<SecurityProblemInfo> targetList = isVirus ? virusProblems : malwareProblems;
        int count = 0;
        for (SecurityProblemInfo info : targetList) {
            if (info.handled) {
                ++count;
            }
        }
        if (count == 0) {
            status = 3;
        } else if (count == targetList.size()) {
            status = 1;
        } else {
            status = 2;
        }
        return status;
    }

    private void finishScan(boolean forced) {
        // Every remaining entry is saved, selected or not, so it can be reloaded later as an
        // unhandled problem.
        for (SecurityProblemInfo info : virusProblems) {
            SecurityProblemDao.addProblemInfo(info, true);
        }
        for (SecurityProblemInfo info : malwareProblems) {
            SecurityProblemDao.addProblemInfo(info, true);
        }
        // On a normal exit, a back destination is opened only if the main screen is not alive and
        // shouldBackToMain() allows it.
        if (!forced && !MainActivity.isAlive) {
            if (shouldBackToMain()) {
                startActivity(HotDotHelper.getBackDestIntent(this));
            }
        }
        finish();
    }

    /**
     * Delivered on the main thread by EventBus; holder.text carries the package name of an app
     * that was removed.
     */
    public void onEventMainThread(TextHolder holder) {
        boolean found = false;
        SecurityProblemInfo removedInfo = null;
        for (SecurityProblemInfo info : virusProblems) {
            if (holder.text.equals(info.packageName)) {
                removedInfo = info;
                virusProblems.remove(info);
                found = true;
                // Leaving the loop right after removal means the for-each never advances over the
                // changed list.
                break;
            }
        }
        for (SecurityProblemInfo info : malwareProblems) {
            if (holder.text.equals(info.packageName)) {
                removedInfo = info;
                malwareProblems.remove(info);
                found = true;
                break;
            }
        }
        // A package matching neither list is ignored, leaving the count and the views as they
        // were.
        if (found) {
            --problemCount;
            refreshUi();
            // The entry is removed from storage too, so an uninstalled app is not reported again.
            SecurityProblemDao.removeProblemInfo(removedInfo, false);
            if (problemCount <= 0) {
                showResultAd();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A header tap only toggles its section; refreshUi then shows or hides the list and
            // turns the arrow.
            case R.id.layout_virus_header:virusExpanded = !virusExpanded;refreshUi();break;
            case R.id.layout_malware_header:malwareExpanded = !malwareExpanded;refreshUi();break;
            case R.id.tv_one_tap_fix:startOneTapFix();break;
            default:
        }
    }

    @Override
    public void onStatusChanged(TriCheckBox cb, int oldStatus, int newStatus) {
        // Any new status other than 3 selects every entry of that section, and 3 clears them all.
        boolean forChecked = 3 != newStatus;
        if (virusHeader.findViewById(R.id.cb_selector) == cb) {
            for (SecurityProblemInfo info : virusProblems) {
                info.handled = forChecked;
            }
        } else {
            for (SecurityProblemInfo info : malwareProblems) {
                info.handled = forChecked;
            }
            // Only the malware adapter is refreshed here; refreshUi below refreshes whichever
            // sections are expanded.
            malwareAdapter.notifyDataSetChanged();
        }
        refreshUi();

    }
}
