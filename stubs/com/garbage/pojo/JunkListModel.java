// Stand-in for the outside junk engine SDK's junk entry (not that SDK). mJunkType is the section id, 10 for ad junk.
package com.garbage.pojo;

import java.util.ArrayList;
import java.util.List;

public class JunkListModel {
    public static final int TYPE_AD = 10;

    public String appName;
    public String packageName;
    public long size;
    public int mJunkType;
    /** Only set on the one node of the memory section. */
    public List<JunkRunningAppInfo> memoryJunkList;
    /** Files or folders the clean deletes (the stand-in's own field). */
    public List<String> paths = new ArrayList<>();
}
