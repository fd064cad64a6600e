// Stand-in for the outside junk engine SDK's running-app entry (not that SDK); memorySize is in bytes.
package com.garbage.pojo;

public class JunkRunningAppInfo {
    public String packageName;
    public long memorySize;
    public boolean hasSelect = true;
}
