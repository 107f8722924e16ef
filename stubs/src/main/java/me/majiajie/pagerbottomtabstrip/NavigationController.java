/* Stand-in for PagerBottomTabStrip (me.majiajie.pagerbottomtabstrip), not served by the registry: the
   tabs built by PageBottomTabLayout.material(). A tap selects a tab (the first one starts selected) and
   tells the listeners; each tab can show a number badge or a dot. */
package me.majiajie.pagerbottomtabstrip;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.majiajie.pagerbottomtabstrip.listener.OnTabItemSelectedListener;

public class NavigationController {
    private final List<PageBottomTabLayout.Item> mItems;
    private final List<OnTabItemSelectedListener> mListeners = new ArrayList<OnTabItemSelectedListener>();
    private int mSelected;

    NavigationController(List<PageBottomTabLayout.Item> items) {
        mItems = items;
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            items.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index);
                }
            });
        }
        items.get(0).setChecked(true);
    }

    public void addTabItemSelectedListener(OnTabItemSelectedListener listener) {
        mListeners.add(listener);
    }

    public void setMessageNumber(int index, int number) {
        mItems.get(index).setMessageNumber(number);
    }

    public void setHasMessage(int index, boolean hasMessage) {
        mItems.get(index).setHasMessage(hasMessage);
    }

    private void select(int index) {
        if (index == mSelected) {
            for (OnTabItemSelectedListener listener : mListeners) {
                listener.onRepeat(index);
            }
            return;
        }
        int old = mSelected;
        mSelected = index;
        mItems.get(old).setChecked(false);
        mItems.get(index).setChecked(true);
        for (OnTabItemSelectedListener listener : mListeners) {
            listener.onSelected(index, old);
        }
    }
}
