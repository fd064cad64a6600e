// Stand-in for the cloud scan SDK's scanner (not the SDK). Its server can't be had, so the verdicts come from a
// small signature table shipped here, keyed by the MD5 of the APK file. cacheCheck answers offline from the table and
// from earlier cloudScan verdicts; cloudScan rates every item (table hit, else clean) and remembers the clean ones.
package com.c.a.a;

import android.content.Context;
import android.content.pm.PackageManager;

import com.c.a.b.g;
import com.cloudscan.engine.model.AppInfo;
import com.cloudscan.engine.model.LegitState;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class a_2 {
    private static final int SCORE_NONE = -1;
    private static final int SCORE_CLEAN = 0;

    /** MD5 of the APK file, score, virus name, category, summary. */
    private static final String[][] SIGNATURES = {
            // the EICAR anti-virus test file, 68 bytes:
            // X5O!P%@AP[4\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*
            {"44d88612fea8a8f36de82e1278abb02f", "8", "EICAR-Test-File", "virus", "Anti-virus test file"},
            // this stand-in's malware test file, 35 bytes: CLOUDSCAN-STANDIN-MALWARE-TEST-FILE
            {"cf68517ada736b4dc87472baf9ca2b6f", "7", "Standin-Malware-Test-File", "malware", "Malware test file"},
    };

    /** Label of a well-known app and its package: the same label under another package is a sham app. */
    private static final String[][] KNOWN_APPS = {
            {"WhatsApp", "com.whatsapp"},
            {"Facebook", "com.facebook.katana"},
            {"Messenger", "com.facebook.orca"},
            {"Instagram", "com.instagram.android"},
            {"Chrome", "com.android.chrome"},
            {"Google Play Store", "com.android.vending"},
    };

    private static final Map<String, String[]> signatureMap = new HashMap<>();
    /** MD5s that cloudScan rated clean: cacheCheck gives them offline afterwards. */
    private static final Set<String> ratedClean = ConcurrentHashMap.newKeySet();

    static {
        for (String[] signature : SIGNATURES) {
            signatureMap.put(signature[0], signature);
        }
    }

    private final Context context;

    private a_2(Context context) {
        this.context = context;
    }

    public com.c.a.b.f populatePkgInfo(String packageName, String apkPath) throws IOException {
        try (InputStream in = new FileInputStream(apkPath)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder md5 = new StringBuilder();
            for (byte b : digest.digest()) {
                md5.append(String.format("%02x", b & 0xff));
            }
            return new com.c.a.b.f(packageName, apkPath, md5.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public f cacheCheck(List<com.c.a.b.f> items) {
        return scan(items, false);
    }

    public f cloudScan(List<com.c.a.b.f> items) {
        return scan(items, true);
    }

    private f scan(List<com.c.a.b.f> items, boolean cloud) {
        List<AppInfo> list = new ArrayList<>();
        for (com.c.a.b.f item : items) {
            String[] signature = signatureMap.get(item.getMd5());
            if (signature != null) {
                list.add(new AppInfo(item, Integer.parseInt(signature[1]), signature[2], signature[3], new String[]{signature[4]}));
                continue;
            }
            if (cloud) {
                ratedClean.add(item.getMd5());
            }
            list.add(new AppInfo(item, ratedClean.contains(item.getMd5()) ? SCORE_CLEAN : SCORE_NONE, null, null, null));
        }
        return new f(list, true);
    }

    public c_2 LegitScan(List<com.c.a.b.f> items) {
        PackageManager pm = context.getPackageManager();
        List<com.c.a.b.c_2> list = new ArrayList<>();
        for (com.c.a.b.f item : items) {
            LegitState state = LegitState.GOOD;
            try {
                String label = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(item.getPackageName(), 0)));
                for (String[] app : KNOWN_APPS) {
                    if (app[0].equalsIgnoreCase(label.trim()) && !app[1].equals(item.getPackageName())) {
                        state = LegitState.FAKE;
                    }
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            list.add(new com.c.a.b.c_2(item, state));
        }
        return new c_2(list);
    }

    /** Builder; only the context is used, the server settings have no server to go to. */
    public static class a_3 {
        private Context context;

        public a_3 setContext(Context context) {
            this.context = context;
            return this;
        }

        public a_3 setRegion(g region) {
            return this;
        }

        public a_3 setConnectionTimeout(int ms) {
            return this;
        }

        public a_3 setSocketTimeout(int ms) {
            return this;
        }

        public a_3 setToken(String token) {
            return this;
        }

        public a_3 setDeviceId(String deviceId) {
            return this;
        }

        public a_3 setVerbose(int level) {
            return this;
        }

        public a_2 build() {
            return new a_2(context);
        }
    }
}
