// Stand-in for the cloud scan SDK's per-package scan item (not the SDK): package name, APK path and the APK's MD5.
package com.c.a.b;

public class f {
    private final String packageName;
    private final String apkPath;
    private final String md5;

    public f(String packageName, String apkPath, String md5) {
        this.packageName = packageName;
        this.apkPath = apkPath;
        this.md5 = md5;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getApkPath() {
        return apkPath;
    }

    public String getMd5() {
        return md5;
    }
}
