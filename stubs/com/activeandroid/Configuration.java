/* Stand-in for the ActiveAndroid ORM (no registry serves it): the database name and version. */
package com.activeandroid;

import android.content.Context;

/**
 * Holds the database name and version for the ORM; create reads no manifest meta-data, unlike
 * ActiveAndroid, which reads AA_DB_NAME and AA_DB_VERSION.
 */
public class Configuration {
    final Context context;
    final String databaseName;
    final int databaseVersion;

    private Configuration(Builder builder) {
        context = builder.context;
        databaseName = builder.databaseName;
        databaseVersion = builder.databaseVersion;
    }

    public static class Builder {
        private final Context context;
        private String databaseName = "Application.db";
        private int databaseVersion = 1;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setDatabaseName(String name) {
            databaseName = name;
            return this;
        }

        public Builder setDatabaseVersion(int version) {
            databaseVersion = version;
            return this;
        }

        public Configuration create() {
            return new Configuration(this);
        }
    }
}
