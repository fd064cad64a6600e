/*
 * Stand-in for the outside junk engine SDK's cleaner (not that SDK). On a worker thread it
 * deletes the node's paths (a cache folder keeps the folder and loses its contents) or, for the
 * memory node, kills the selected apps' background processes. Posted to the main thread: one
 * onJunkDeletePath per path or package, then exactly one onJunkCleanItemEnd, even when a delete
 * fails. Both carry the scan version that was passed in.
 */
package com.garbage.api;

import android.app.ActivityManager;
import android.content.Context;

import com.garbage.pojo.ItemNode;
import com.garbage.pojo.JunkListModel;
import com.garbage.pojo.JunkRunningAppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import wolf.turbo.maxboost.security.booster.task.TaskScheduler;

public class JunkCleanManager {
    private static JunkCleanManager instance;

    private final Context context;

    private JunkCleanManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized JunkCleanManager getInstance(Context context) {
        if (instance == null) {
            instance = new JunkCleanManager(context);
        }
        return instance;
    }

    /** The node is cleaned whole; the boolean is accepted and not read. */
    public void doJunkClean(final ItemNode<JunkListModel> node, final int scanVersion, boolean cleanAll,
                            final JunkCleanListener listener) {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                JunkListModel model = node.getContent();
                final List<String> done = new ArrayList<>();
                if (model.memoryJunkList != null) {
                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    for (JunkRunningAppInfo app : model.memoryJunkList) {
                        if (app.hasSelect) {
                            am.killBackgroundProcesses(app.packageName);
                            done.add(app.packageName);
                        }
                    }
                } else {
                    for (String path : model.paths) {
                        File file = new File(path);
                        if (delete(file, model.mJunkType == 1 && file.isDirectory())) {
                            done.add(path);
                        }
                    }
                }
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (String path : done) {
                            listener.onJunkDeletePath(scanVersion, path);
                        }
                        listener.onJunkCleanItemEnd(scanVersion);
                    }
                });
            }
        });
    }

    /** Deletes file and what it holds; with keepSelf a folder only loses its contents. */
    private static boolean delete(File file, boolean keepSelf) {
        boolean ok = true;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                ok &= delete(child, false);
            }
        }
        return keepSelf ? ok : file.delete() && ok;
    }
}
