/*
 * Searches members on the server by name, phone or card number and lists the matches. onCreate
 * prepares the list, reads company codes from the local database and opens the search view.
 * Submitting a query empties the list and calls customerSearch, which posts the keys and shows a
 * loading indicator until the request finishes. A success flag fills the adapter from the Act_msg
 * array, any other flag shows a no-results dialog, and a network failure offers a retry with the
 * same query. Tapping a row opens that member's dynamic screen with its VIPCODE.
 */
package com.lanvavex.shoppingguide.Customer.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.Customer.main.dynamic.CustomerDynamic;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.StateUtils;
import com.lanvavex.shoppingguide.Utils.T;
import com.lanvavex.shoppingguide.Utils.U;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lapism.searchview.SearchView;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

public class CustomerSearchActivity extends Activity {
    private SearchView searchView;
    private RecyclerView recycler;
    private AsyncHttpResponseHandler handler;
    private RequestParams params;
    private AVLoadingIndicatorView indicator;
    /**
     * The adapter is created once and reused for every search, but it is attached to the list only
     * after a successful response.
     */
    private SearchViewAdapter mAdapter;

    private String deptcode;
    private String clientcode;
    private String clientoperaterid;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.customer_search_activity);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        searchView = (SearchView) findViewById(R.id.searchView);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.dividercolor)
                .sizeResId(R.dimen.dividersize)
                .build());
        recycler.setItemAnimator(new DefaultItemAnimator());
        mAdapter = new SearchViewAdapter();
        // These codes are read only once, so they stay fixed for the life of this screen.
        initParams();
        initSearch();
    }

    private void initSearch() {
        searchView.open(true);
        searchView.setTheme(3000);
        searchView.setVoice(false);
        searchView.setArrowOnly(false);
        searchView.addFocus();
        searchView.setHint("姓名、电话、卡号");
        searchView.setOnMenuClickListener(new SearchView.OnMenuClickListener() {
            @Override
            public void onMenuClick() {
                finish();
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                searchView.removeFocus();
                recycler.requestFocus();
                // The old rows are cleared before the request, so a failed or empty search leaves
                // nothing stale on screen.
                if (mAdapter != null)
                    mAdapter.setData(null);
                customerSearch(query.trim());
                // Returning true marks the submit as handled.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // There is no live search while typing, because only submit triggers a request.
                return false;
            }
        });
    }

    private void initParams() {
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
    }

    public void customerSearch(final String query) {
        // Each call replaces the shared params and handler fields with new ones.
        params = D.getCommonParams(this);
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("findkeys", query);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                indicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // The flag is read from the raw response, while the array is parsed from the
                // output of D.decode.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(D.decode(content));

                    // Swapping in the current adapter with removal set to true recycles the rows
                    // already bound before mAdapter is attached. On the first search the current
                    // adapter is null.
                    recycler.swapAdapter(recycler.getAdapter(), true);
                    recycler.setAdapter(mAdapter);
                    mAdapter.setData(object.get("Act_msg").getAsJsonArray());
                } else {
                    noSearchData();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                T.showDialog(CustomerSearchActivity.this,
                        R.string.networkfailure)
                        .setNegativeButton("取消", null)
                        .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry reruns the search with the same trimmed query and builds a
                                // new request.
                                customerSearch(query);
                            }
                        })
                        .create()
                        .show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish hides the indicator after both success and failure.
                indicator.setVisibility(View.GONE);
            }
        };
        StateUtils.requestClient(API.GET_BLURRED_FIND_VIP_INFO, handler, params);
    }

    private void noSearchData() {
        T.showDialog(this, "没有搜索到会员,请确认您输入的查询信息!")
                .setPositiveButton("确定", null)
                .create()
                .show();
    }

    private void goVipDynamic(String vipcode) {
        Intent intent = new Intent();
        intent.setClass(this, CustomerDynamic.class);
        intent.putExtra("VIPCODE", vipcode);
        startActivity(intent);
    }

    private class SearchViewAdapter extends RecyclerView.Adapter<SearchViewHolder> {
        /**
         * This stays null until the first success and is set back to null on each submit, and
         * getItemCount treats null as zero rows.
         */
        private JsonArray data;

        public void setData(JsonArray data) {
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SearchViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.main_userlist_searchlist, parent, false));
        }

        @Override
        public void onBindViewHolder(SearchViewHolder holder, int position) {
            // Each element must be an object holding ImgRul, UserName, VipCardID, Deptname,
            // OperName, MovePhone and VipCode.
            JsonObject object = (JsonObject) data.get(position);
            U.displayAvatar(holder.image_avatar, object.get("ImgRul").getAsString());
            // For example, a member named "Li" with card "123" shows as "Li[123]".
            holder.text_NameAndID.setText(object.get("UserName").getAsString() + "[" + object.get("VipCardID").getAsString() + "]");
            // Show the guide's name next to the department only when one is assigned
            if (object.get("OperName").getAsString().trim().equals("")) {
                holder.text_DeptAndGuide.setText(object.get("Deptname").getAsString());
            } else {
                // For example, department "North" with guide "Wang" shows as "North[Wang]".
                holder.text_DeptAndGuide.setText(object.get("Deptname").getAsString() + "[" + object.get("OperName").getAsString() + "]");
            }
            holder.text_Phone.setText(object.get("MovePhone").getAsString());

            // A final copy is captured so that each row's click opens its own member.
            final String vipCode = object.get("VipCode").getAsString();
            holder.layout_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goVipDynamic(vipCode);
                }
            });
        }

        @Override
        public int getItemCount() {
            return data != null ? data.size() : 0;
        }
    }

    private class SearchViewHolder extends RecyclerView.ViewHolder {
        private ImageView image_avatar;
        private TextView text_NameAndID;
        private TextView text_DeptAndGuide;
        private TextView text_Phone;
        private RelativeLayout layout_content;
        public SearchViewHolder(View view) {
            super(view);
            // Holders are never returned to the pool, so each row scrolled into view is inflated
            // anew.
            setIsRecyclable(false);
            image_avatar = (ImageView) view.findViewById(R.id.image_avatar);
            text_NameAndID = (TextView) view.findViewById(R.id.text_nameandid);
            text_DeptAndGuide = (TextView) view.findViewById(R.id.text_deptandguide);
            text_Phone = (TextView) view.findViewById(R.id.text_phone);
            layout_content = (RelativeLayout) view.findViewById(R.id.layout_content);
        }
    }

}
