/*
 * Adapts a fixed number of pages to a ViewPager, with each page's View doubling as the key object
 * the pager tracks.
 */
package wolf.turbo.maxboost.security.booster.home.base;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public class PagePagerAdapter extends PagerAdapter {
    private int count;
    private PagePagerAdapter.PageProvider provider;

    public PagePagerAdapter(int count, PagePagerAdapter.PageProvider provider) {
        this.count = count;
        this.provider = provider;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The provider must return a View with no parent, since addView throws for a view already
        // attached elsewhere.
        View v = provider.getViewPage(position);
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged.
        return POSITION_NONE;
    }

    public interface PageProvider {
        View getViewPage(int position);
    }
}
