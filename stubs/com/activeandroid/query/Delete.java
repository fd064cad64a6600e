/* Stand-in for the ActiveAndroid ORM (no registry serves it): DELETE from a model's table. */
package com.activeandroid.query;

import com.activeandroid.From;
import com.activeandroid.Model;

public final class Delete {
    public From from(Class<? extends Model> type) {
        return new From(type, true);
    }
}
