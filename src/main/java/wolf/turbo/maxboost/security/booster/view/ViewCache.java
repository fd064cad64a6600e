package wolf.turbo.maxboost.security.booster.view;

import android.util.SparseArray;
import android.view.View;

public class ViewCache {
    /**
     * Caches findViewById results per parent view, keyed by child id.
     */
    public static <T extends View> T get(View view, int id) {
        // Child views are cached in a SparseArray stored as a tag on the parent view
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag(2130706432);
        // Nothing else may store a non-SparseArray under this tag key on the same view, or the
        // cast fails.
        if (viewHolder == null) {
            viewHolder = new SparseArray<>(5);
            view.setTag(2130706432, viewHolder);
        }
        View childView = viewHolder.get(id);
        // An id that is not found is stored as null, so the lookup is repeated on every call.
        if (childView == null) {
            childView = view.findViewById(id);
            viewHolder.put(id, childView);
        }
        return (T) childView;
    }
}
