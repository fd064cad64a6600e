// Stand-in for the outside junk engine SDK's clean listener (not that SDK). Every call arrives on the main thread.
package com.garbage.api;

public interface JunkCleanListener {
    void onJunkDeletePath(int scanVersion, String path);

    void onJunkCleanItemEnd(int scanVersion);
}
