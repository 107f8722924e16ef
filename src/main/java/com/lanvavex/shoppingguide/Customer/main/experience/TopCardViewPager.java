/*
 * Pager adapter over a fixed list of prebuilt card views. Each page's view is added to the
 * container when instantiated and removed when destroyed, and the view itself serves as the page
 * key.
 */
package com.lanvavex.shoppingguide.Customer.main.experience;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class TopCardViewPager extends PagerAdapter {

    private List<View> mCards;

    public TopCardViewPager(List<View> cards) {
        this.mCards = cards;
    }

    @Override
    public int getCount() {
        return mCards != null ? mCards.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This matches because instantiateItem returns the view itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(mCards.get(position));
        return mCards.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(mCards.get(position));
    }
}
