/* Stand-in for PagerBottomTabStrip (me.majiajie.pagerbottomtabstrip), not served by the registry: told
   when a tab is tapped, onSelected(index, old) for a new tab and onRepeat(index) for the one already
   selected. */
package me.majiajie.pagerbottomtabstrip.listener;

public interface OnTabItemSelectedListener {
    void onSelected(int index, int old);

    void onRepeat(int index);
}
