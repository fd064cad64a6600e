/*
 * Builds the settings screen: it shows the current app language, the default start page and the
 * quick charging switch, and routes taps on those rows through onClick to a language dialog, a
 * start-page dialog or a switch toggle. Choices are written to AppPrefs or the app's global
 * setting preferences. Picking a new language finishes this screen and starts a fresh instance
 * with the extra "langchanged" set, so the new instance builds its views after the language was
 * refreshed. Both dialogs are plain Dialogs whose ListViews are filled by the inner adapters from
 * the languages and tabs lists.
 */
package wolf.turbo.maxboost.security.booster.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;
import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.model.holder.StartTimeHolder;
import wolf.turbo.maxboost.security.booster.model.pojo.LanguageInfo;
import wolf.turbo.maxboost.security.booster.util.Analytics;
import wolf.turbo.maxboost.security.booster.util.IntentUtils;
import wolf.turbo.maxboost.security.booster.util.LanguageManager;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;

///////////////////////////////////////////////////////////////////////////////
//    设置
///////////////////////////////////////////////////////////////////////////////

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * True when this instance was started after a language change (read from the "langchanged"
     * extra); exitPage then calls onLanguageReloaded before finishing.
     */
    private  boolean  langChanged;
    /**
     * Filled once by initLanguageList; its order is the row order in the language dialog, and the
     * click handler maps a row position straight back to an entry here.
     */
    private List<LanguageInfo> languages;
    private LanguageManager languageManager;

    /**
     * One start-page choice: page is the number stored under "default_show_page", label is the
     * text shown for it.
     */
    private class TabItem {
        int page;
        String label;

        public TabItem(int page, String label) {
            this.page = page;
            this.label = label;
        }

    }

    /**
     * Entries are added in page order 0, 1, 2, so an index into this list equals the page number;
     * initViews relies on that when it looks up the saved page by index.
     */
    private List<TabItem> tabs;
    private TabAdapter tabAdapter;
    private ListView tabList;

    /**
     * The lists and the shared TabAdapter exist before onCreate runs; the adapter reads tabs when
     * drawn, so it sees items added later in initViews.
     */
    public SettingActivity() {
        // 语言容器
        languages = new ArrayList<LanguageInfo>();
        // 标签容器
        tabs = new ArrayList<TabItem>();

        tabAdapter = new TabAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, which looks up views in it.
        setContentView(R.layout.activity_setting);
        initViews();
        bindClickListeners();
    }

    @Override
    public void onBackPressed() {
        // Back press and the on-screen back row both go through exitPage, so they behave the same.
        exitPage();
    }

    /**
     * // 把语言串放到语言容器 显示在设置菜单界面
     */
    private void initLanguageList() {
        // Each entry pairs the name shown in the dialog with the short code that is saved and
        // compared against stored settings.
        LanguageInfo lang_en = new LanguageInfo("English", "en");
        LanguageInfo lang_zh = new LanguageInfo("中文", "zh");
        LanguageInfo lang_ar = new LanguageInfo("العربية", "ar");
        LanguageInfo lang_de = new LanguageInfo("Deutsch", "de");
        LanguageInfo lang_es = new LanguageInfo("Español", "es");
        LanguageInfo lang_fr = new LanguageInfo("Français", "fr");
        LanguageInfo lang_hi = new LanguageInfo("हिन्दी", "hi");
        LanguageInfo lang_in = new LanguageInfo("Indonesia", "in");
        LanguageInfo lang_it = new LanguageInfo("Italiano", "it");
        LanguageInfo lang_ja = new LanguageInfo("日本語", "ja");
        LanguageInfo lang_ko = new LanguageInfo("한국어", "ko");
        LanguageInfo lang_pt = new LanguageInfo("Português", "pt");
        LanguageInfo lang_ru = new LanguageInfo("Русский", "ru");
        LanguageInfo lang_th = new LanguageInfo("ไทย", "th");
        LanguageInfo lang_tr = new LanguageInfo("Türkçe", "tr");
        LanguageInfo lang_vi = new LanguageInfo("Tiếng Việt", "vi");
        languages.add(lang_en);
        languages.add(lang_zh);
        languages.add(lang_ar);
        languages.add(lang_de);
        languages.add(lang_es);
        languages.add(lang_fr);
        languages.add(lang_hi);
        languages.add(lang_in);
        languages.add(lang_it);
        languages.add(lang_ja);
        languages.add(lang_ko);
        languages.add(lang_pt);
        languages.add(lang_ru);
        languages.add(lang_th);
        languages.add(lang_tr);
        languages.add(lang_vi);

        // Sets the current-language label from the code LanguageManager reports; if the code
        // matches none of these branches, the label keeps whatever the layout gave it.
        if (languageManager.getLanguage().equals("en")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("English");
        } else if(languageManager.getLanguage().equals("zh")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("中文");
        } else if(languageManager.getLanguage().equals("ar")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("العربية");
        } else if(languageManager.getLanguage().equals("de")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Deutsch");
        } else if(languageManager.getLanguage().equals("es")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Español");
        } else if(languageManager.getLanguage().equals("fr")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Français");
        } else if(languageManager.getLanguage().equals("hi")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("हिन्दी");
        } else if(languageManager.getLanguage().equals("in")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Indonesia");
        } else if(languageManager.getLanguage().equals("it")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Italiano");
        } else if(languageManager.getLanguage().equals("ja")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("日本語");
        } else if(languageManager.getLanguage().equals("ko")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("한국어");
        } else if(languageManager.getLanguage().equals("pt")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Português");
        } else if(languageManager.getLanguage().equals("ru")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Русский");
        } else if(languageManager.getLanguage().equals("th")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("ไทย");
        } else if(languageManager.getLanguage().equals("tr")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Türkçe");
        } else if(languageManager.getLanguage().equals("vi")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Tiếng Việt");
        }

    }

    /**
     * //页面view的初始化
     */
    private void initViews() {
        // Must be assigned before initLanguageList, which reads the current language through it.
        languageManager = LanguageManager.get();
        initLanguageList();

        // Only a relaunch from the language dialog sets this extra; a normal start leaves it
        // false.
        langChanged = getIntent().getBooleanExtra("langchanged", false);


        this.findViewById(TextView.class, R.id.tv_title).setText(
                R.string.settings);

        // words for select tab
        int tab_page = AppPrefs.getInt("default_show_page",
                1);

        // With no saved value the page is 1, so tabs.get(1) gives the boost page label; the saved
        // value must be 0 to 2 for this lookup to find an entry.
        tabs.add(new TabItem(0, ResourceUtils
                .getString(R.string.clean_page)));
        tabs.add(new TabItem(1, ResourceUtils
                .getString(R.string.boost_page)));
        tabs.add(new TabItem(2, ResourceUtils
                .getString(R.string.security_page)));

        this.findViewById(TextView.class, R.id.tv_current_tab).setText(
                tabs.get(tab_page).label);

        // quick_charging switch
        boolean isEnable = AppPrefs.getBoolean(
                "quick_charging_enable", false);
        // The icon mirrors "quick_charging_enable", which defaults to off.
        this.findViewById(ImageView.class, R.id.iv_charging_switch)
                .setImageResource(
                        isEnable ? R.drawable.ic_setting_on
                                : R.drawable.ic_setting_off);

    }

    /**
     * All four rows share this activity as listener, and onClick tells them apart by view id.
     */
    private void bindClickListeners() {
        this.findViewById(R.id.layout_language).setOnClickListener(this);
        this.findViewById(R.id.ll_back).setOnClickListener(this);
        this.findViewById(R.id.layout_selectTab).setOnClickListener(this);
        this.findViewById(R.id.layout_charging_switch).setOnClickListener(this);
    }

    /**
     * //弹出语言选择对话框
     */
    private void showLanguageDialog() {
        // No dialog is shown once the activity is finishing, because it is about to go away.
        if (isFinishing()) {
            return;
        }
        final Dialog dialog = new Dialog(SettingActivity.this, R.style.dialog);

        final View content = View.inflate(SettingActivity.this,
                R.layout.dialog_setting_language, null);

        // Tapping outside closes the dialog without changing anything.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(content);

        ListView list = (ListView) content.findViewById(R.id.list);
        list.setAdapter(new LanguageAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                // The dialog is dismissed first, before this activity may finish below.
                dialog.dismiss();
                String oldLanguage = app.getGlobalSettingPreference().getString("lion_language", "");
                String newLanguage = languages.get(position).getShortName();
                // Choosing the language already stored under "lion_language" does nothing else.
                if(oldLanguage.equals(newLanguage)){
                    return;
                }

                //设置存储的语言
                languageManager.saveLanguage(languages.get(position).getShortName());

                //更新语言
                LanguageManager.get().refreshLanguage();

                // Stores the new code under "lion_language" so the next choice is compared against
                // it; commit writes it synchronously before the activity is replaced.
                app.getGlobalSettingPreference().edit().putString("lion_language", newLanguage).commit();

                //关闭当前页面
                SettingActivity.this.finish();

                // Posts a StartTimeHolder event on the default EventBus for any registered
                // subscribers.
                EventBus.getDefault().post(new StartTimeHolder());

                //启动当前页面，传入语言参数
                Intent intent = IntentUtils.createActivityStartIntent(SettingActivity.this,SettingActivity.class);
                // The new instance reads this in initViews and sets its own langChanged to true.
                intent.putExtra("langchanged", true);
                langChanged = true;
                SettingActivity.this.startActivity(intent);
            }
        });

        dialog.show();
    }

    private void onLanguageReloaded() {
    }

    private void toggleChargingSwitch() {
        // Reads the stored state, inverts it and writes it back; with nothing stored the first tap
        // turns it on.
        boolean newstate = !AppPrefs.getBoolean(
                "quick_charging_enable", false);

        AppPrefs.setBoolean("quick_charging_enable", newstate);
        // Updates the icon here because initViews only sets it once when the screen is built.
        findViewById(ImageView.class, R.id.iv_charging_switch).setImageResource(
                newstate ? R.drawable.ic_setting_on : R.drawable.ic_setting_off);
        // The single event is wrapped in its own session start and end on the application
        // instance; the event name depends on whether the switch is now on or off.
        Analytics.onStartSession(ApplicationEx.getInstance());
        Analytics.logEvent(newstate ? "SmartLock开启-设置项" : "SmartLock关闭-设置项");
        Analytics.onEndSession(ApplicationEx.getInstance());
    }

    private void exitPage() {
        if (langChanged){
            onLanguageReloaded();
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        // Views other than the four bound rows fall into default and are ignored.
        switch (v.getId()) {
            case R.id.layout_language:
                showLanguageDialog();
                break;
            case R.id.layout_selectTab:
                showTabDialog();
                break;
            case R.id.layout_charging_switch:
                toggleChargingSwitch();
                break;
            case R.id.ll_back:
                exitPage();
                break;
            default:
                break;
        }
    }

    /**
     * Feeds the language dialog from languages; each call inflates a new row and does not reuse
     * convertView.
     */
    class LanguageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return languages.size();
        }

        @Override
        public Object getItem(int position) {
            return languages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // 语言对话框下拉选项布局
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View content = View.inflate(SettingActivity.this,
                    R.layout.layout_language_choose_item, null);
            TextView country = (TextView) content.findViewById(R.id.tv_country);
            ImageView checked_iv = (ImageView) content
                    .findViewById(R.id.iv_checked);
            country.setText(languages.get(position).getLanguageName());
            // The check mark follows the locale in the current resources configuration, not the
            // stored "lion_language" value.
            Configuration config = getResources().getConfiguration();
            // The lowercased locale language must end with the entry's short code; for a locale
            // language of "ja", only the row with code "ja" gets a visible check.
            if (config.locale.getLanguage().toLowerCase()
                    .endsWith(languages.get(position).getShortName())) {
                checked_iv.setVisibility(View.VISIBLE);
            } else {
                checked_iv.setVisibility(View.GONE);
            }

            return content;
        }

    }

    /**
     * Feeds the start-page dialog from tabs; one instance is created in the constructor and reused
     * each time the dialog opens.
     */
    class TabAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Object getItem(int position) {
            return tabs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View content = View.inflate(SettingActivity.this,
                    R.layout.layout_tab_choose_item, null);
            TabItem tab = (TabItem) getItem(position);
            TextView label = (TextView) content.findViewById(R.id.tv_tabshow);
            ImageView checked_now = (ImageView) content
                    .findViewById(R.id.iv_selected);
            label.setText(tab.label);

            // Reads the preference for every row with the same default of 1 as initViews, so the
            // row whose page matches the saved value shows the check.
            if (AppPrefs.getInt("default_show_page",
                    1) == tab.page) {
                checked_now.setVisibility(View.VISIBLE);
            } else {
                checked_now.setVisibility(View.GONE);
            }
            return content;
        }
    }

    private void showTabDialog() {
        // Same guard as the language dialog: nothing is shown while the activity is finishing.
        if (this.isFinishing()) {
            return;
        }
        final Dialog dialog = new Dialog(this, R.style.dialog);
        final View content = View.inflate(this,
                R.layout.diolog_setting_selecttab, null);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(content);
        // The field is reassigned to the new dialog's list each time the dialog opens.
        tabList = (ListView) content.findViewById(R.id.list_selectTab);
        tabList.setAdapter(tabAdapter);
        tabList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                TabItem tab = tabs.get(position);
                // Saves the page number itself, not the row label, so the stored value stays
                // within 0 to 2.
                AppPrefs.setInt("default_show_page", tab.page);

                // The label on the settings screen is updated right away, since initViews only
                // sets it once when the screen is built.
                findViewById(TextView.class, R.id.tv_current_tab).setText(
                        tab.label);
                dialog.dismiss();

                Map<String, String> eventParams = new HashMap<String, String>();
                // The page is sent as a string under "key"; choosing the security page sends "2".
                eventParams.put("key", "" + tab.page);
                Analytics.logEvent("设置启动页面", eventParams);
            }
        });

        dialog.show();

    }

}
