/*
 * Stand-in for the outside junk engine SDK's entry point (not that SDK). It holds the white list:
 * packages whose caches are not listed and whose processes are not killed.
 */
package com.garbage.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class JunkCleanApi {
    private static JunkCleanApi instance;
    static volatile List<String> whiteList = new ArrayList<>();

    private final Context context;

    private JunkCleanApi(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized JunkCleanApi getInstance(Context context) {
        if (instance == null) {
            instance = new JunkCleanApi(context);
        }
        return instance;
    }

    /** Creates the scan and clean managers with the application context. */
    public void doInitWork() {
        JunkScanManager.getInstance(context);
        JunkCleanManager.getInstance(context);
    }

    public void setWhiteList(List<String> packages) {
        whiteList = new ArrayList<>(packages);
    }

    /**
     * Nothing is held per screen: scans, cleans and the scan cache belong to the singletons,
     * which the pre-scan keeps using, so there is nothing to release.
     */
    public void close() {
    }
}
