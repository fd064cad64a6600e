/*
 * Base for pages built on one inflated layout inside a host activity. Setup either starts in the
 * constructor or later through initLazy. Setup ties EventBus registration to the root view being
 * attached and schedules the subclass's doInit on the UI thread, after which didInit reports true.
 */
package wolf.turbo.maxboost.security.booster.home.base;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

import wolf.turbo.maxboost.security.booster.log.CallerInfo;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.model.holder.PageEvent;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;

public abstract class BasePage {
    private ViewGroup rootView;
    private int layoutId;
    /**
     * Set only once the scheduled doInit has returned, so an exception thrown in doInit leaves it
     * false.
     */
    private boolean initialized;
    private boolean listenersSet;

    // 默认base中不处理onBackpressed，当需要复写的时候复写该方法
    public boolean onBackPressed() {
        return false;
    }

    protected WeakReference<Activity> activityRef;
    protected boolean visible = false;

    public void becomeVisible() {
        visible = true;
    }

    public void becomeInVisible() {
        visible = false;
    }

    // xxxPage创建的时候，只创建viewpage结构，不做视觉效果相关的代码，让后调用init函数，在这里做耗时的业务+视觉效果操作
    public BasePage(Activity activity, int layoutId, boolean isInit) {
        this.activityRef = new WeakReference<>(activity);
        this.layoutId = layoutId;
        LayoutInflater inflater = this.activityRef.get().getLayoutInflater();
        // Inflated with no parent, so the root's own XML layout params are not applied until a
        // container adds it.
        this.rootView = (ViewGroup) inflater.inflate(layoutId, null);

        if (!isInit) {
            setupListeners();
        }
        Logger.d("memory_detect", getClass().getName() + "-" + CallerInfo._FUNC_());
    }

    public void onDestroy() {
    }

    public View getView() {
        return rootView;
    }

    public View findViewById(int id) {
        return rootView.findViewById(id);
    }

    public void bindClick(int id, View.OnClickListener listener) {
        // Each id must exist under the root view, or this throws NullPointerException.
        findViewById(id).setOnClickListener(listener);
    }

    public void bindClicks(int[] ids, View.OnClickListener listener) {
        for (int id : ids) {
            bindClick(id, listener);
        }
    }

    protected <T extends View> T findViewById(Class<T> cls, int id) {
        View view = findViewById(id);
        // Unchecked cast: a wrong type fails with ClassCastException at the caller's assignment,
        // not here.
        return view == null ? null : (T) view;
    }

    public boolean didInit() {
        return initialized;
    }

    public void initLazy() {
        // listenersSet turns true as soon as setup starts, so a second call before the posted doInit
        // has run, or on a page set up in the constructor, sets up nothing twice.
        if (!listenersSet) {
            setupListeners();
        }
    }

    private void setupListeners() {
        listenersSet = true;
        // Events reach the page only while its root is attached to a window.
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                BasePage.this.onShown();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                BasePage.this.onHide();
            }
        });

        TaskScheduler.scheduleTaskOnUiThread(0, new Runnable() {
            @Override
            public void run() {
                BasePage.this.doInit();
                initialized = true;
            }
        });
    }

    protected abstract void doInit();

    protected void onShown() {
        // EventBus rejects registering the same subscriber twice, so each attach checks first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    protected void onHide() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Together with the constructor's log under the same tag, this marks when a page is
        // created and when it is collected.
        Logger.d("memory_detect", getClass().getName() + "-" + CallerInfo._FUNC_());
    }

    /**
     * Named by the greenrobot EventBus convention, so PageEvent posts arrive here on a background
     * thread apart from the poster. It also gives every page a subscriber method for register to
     * find.
     */
    public void onEventAsync(PageEvent e) {
    }

    public void pageOnResume() {
    }

    public void pageOnPause() {
    }

}
