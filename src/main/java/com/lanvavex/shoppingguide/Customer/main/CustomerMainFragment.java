/*
 * Drives the top-level customer screen, which has a tab bar over a three-page pager and a "more"
 * icon. After the activity is created it finds these views, binds CustomerActivityPagerAdapter,
 * and links the tabs to the pager. Tapping the icon opens a dropdown menu that dims the window,
 * and each menu item launches the code scanner, member search or recommendation settings. The item
 * then dismisses the popup, which restores the window brightness through the dismiss listener.
 */
package com.lanvavex.shoppingguide.Customer.main;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.lanvavex.shoppingguide.Account.CodeScanner;
import com.lanvavex.shoppingguide.Customer.main.recommend.RecommendSetting;
import com.lanvavex.shoppingguide.R;

public class CustomerMainFragment extends Fragment implements View.OnClickListener {

    private PopupWindow mPopupWindow;

    private ImageView mAction_more;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    public CustomerMainFragment() {
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_customer, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views are looked up through the activity rather than the fragment's own view, so
        // this waits until the inflated layout is attached to the activity.
        initView();
    }

    private void goScanActivity() {
        Intent intent = new Intent(getActivity(), CodeScanner.class);
        intent.putExtra("TYPE", 2);
        startActivity(intent);
    }

    private void goSearchActivity() {
        Intent intent = new Intent(getActivity(), CustomerSearchActivity.class);
        startActivity(intent);
    }

    private void initView() {
        mAction_more = (ImageView) getActivity().findViewById(R.id.action_more);
        mViewPager = (ViewPager) getActivity().findViewById(R.id.pager);
        mTabLayout = (TabLayout) getActivity().findViewById(R.id.tabLayout);


        // With three pages, a limit of 3 covers every neighbour, so no page is destroyed while
        // swiping.
        mViewPager.setOffscreenPageLimit(3);
        // The pages are nested inside this fragment, so they use the child fragment manager.
        mViewPager.setAdapter(new CustomerActivityPagerAdapter(getChildFragmentManager()));
        mTabLayout.setupWithViewPager(mViewPager);

        mAction_more.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            // This fragment is the listener for both the icon and the popup items, so a single
            // switch routes every click.
            case R.id.action_more:{
                View popuview;
                popuview = View.inflate(getContext(), R.layout.customer_action_pop, null);
                popuview.findViewById(R.id.customer_menu_scaner).setOnClickListener(this);
                popuview.findViewById(R.id.customer_menu_search).setOnClickListener(this);
                popuview.findViewById(R.id.customer_menu_seting).setOnClickListener(this);

                mPopupWindow = new PopupWindow(popuview, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // A background drawable plus outside-touchable lets a tap outside the popup close
                // it.
                mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
                mPopupWindow.setOutsideTouchable(true);
                mPopupWindow.setFocusable(true);
                mPopupWindow.showAsDropDown(v);
                // The window dims to half opacity while the popup is open, and onDismiss restores
                // full opacity.
                backgroundAlpha(0.5f);
                mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        backgroundAlpha(1f);
                    }
                });
                break;
            }
            case R.id.customer_menu_scaner:{
                goScanActivity();
                // Dismissing fires the listener that restores the window, and clearing the field
                // means the next icon tap builds a new popup.
                mPopupWindow.dismiss();
                mPopupWindow = null;
                break;
            }
            case R.id.customer_menu_search:{
                goSearchActivity();
                mPopupWindow.dismiss();
                mPopupWindow = null;
                break;
            }
            case R.id.customer_menu_seting:{
                startActivity(new Intent(getContext(), RecommendSetting.class));

                mPopupWindow.dismiss();
                mPopupWindow = null;
                break;
            }
        }
    }

    /**
     * This changes the alpha of the whole activity window, and each call also adds
     * FLAG_DIM_BEHIND, which is never cleared.
     */
    private void backgroundAlpha(float bgAlpha){
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getActivity().getWindow().setAttributes(lp);
    }

}
