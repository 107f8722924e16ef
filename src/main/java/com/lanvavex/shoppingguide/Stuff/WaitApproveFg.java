/*
 * Shows the list of items awaiting approval for the selected company. On start it reads the
 * department, client and operator codes from the SelectedCompanyInfo table and posts them to the
 * approval endpoint. When the reply's Ret_flag is "1", it keeps the reply's app_msg array in
 * mAppMsgJson, which the adapter reads directly. Swipe-to-refresh, the retry button of the failure
 * dialog and a successful return from the detail screen all call initData again. Tapping a row
 * opens ApproveDetail with that row's JSON under request code 0, and a host can register an
 * IMountListener to learn the row count.
 */
package com.lanvavex.shoppingguide.Stuff;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.makeramen.roundedimageview.RoundedImageView;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

public class WaitApproveFg extends Fragment {

    private SwipeRefreshLayout mSwipe;
    private RecyclerView mRecycler;
    /**
     * Array from the last successful reply; the adapter indexes into it directly, so the list
     * changes by replacing this field and then refreshing the adapter.
     */
    private JsonArray mAppMsgJson;
    /**
     * Rebuilt on every initData call, so each load sends a fresh parameter set through a fresh
     * client and handler.
     */
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;

    private String deptcode;
    private String clientcode;
    private String clientoperaterid;

    private WaitApproveFgAdapter mAdapter;
    private TextView noData;
    private IMountListener mIMountListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.witapprovfg,container,false);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a return from the detail screen, started with request code 0 in bindItem, that
        // ended with RESULT_OK reloads the list; a cancelled return leaves it as it was.
        if(resultCode==Activity.RESULT_OK && requestCode==0) {
            initData();
        }
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here because getView() only returns the view after onCreateView has
        // finished; they must be set before initData, whose reply handler writes to them.
        mSwipe = (SwipeRefreshLayout) getView().findViewById(R.id.swipe);
        mRecycler = (RecyclerView)getView().findViewById(R.id.recycler);
        mRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        noData = (TextView)getView().findViewById(R.id.noData);

        //获取公司信息
        deptcode = DB_Get.getValue("SelectedCompanyInfo","DeptCode");
        // The key is spelled exactly as the SelectedCompanyInfo column declared in DB_Create, even
        // though the request parameter is named clientcode.
        clientcode = DB_Get.getValue("SelectedCompanyInfo","ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo","ClientOperaterID");

       // The codes are read first so that initData puts real values into the request parameters.
       initData();

        initEvent();
    }

    private void initEvent() {
        mSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
                // The spinner is cleared right after the request is sent, not when the reply
                // arrives, because the request runs asynchronously.
                mSwipe.setRefreshing(false);
            }
        });
    }

    private void initData() {
        // Starts from the shared parameter set built by D and adds the three company codes on top.
        params = D.getCommonParams(getActivity().getApplicationContext());
        params.put("deptcode",deptcode);
        params.put("clientcode",clientcode);
        params.put("clientoperaterid",clientoperaterid);
        handler = new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                String retFlag = D.getSingleKey(content,"Ret_flag");
                // Any other flag value leaves the current list untouched and shows no message.
                if(retFlag.equals("1")){
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject)parser.parse(content);
                    // The second getAsJsonArray returns the same array, and the result replaces
                    // the previous list wholesale.
                    mAppMsgJson = object.get("app_msg").getAsJsonArray().getAsJsonArray();
                    listInit();
                }
            }
            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error);
                // The dialog is not cancelable, so the user must pick a button: the positive one
                // calls initData again with a new client and request, and the negative one
                // finishes the hosting activity.
                com.lanvavex.shoppingguide.Utils.T.showDialog(getActivity(),R.string.networkfailure)
                        .setCancelable(false)
                        .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                initData();
                            }
                        }).setNegativeButton("退出", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        }).create().show();
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // 20000 ms, that is a 20 second timeout.
        client.setTimeout(20000);
        client.post(API.GET_APPROVAL_INFO,params,handler);
    }

    private void listInit(){
        // An array whose only element is an empty object, serialised as [{}], means no items. A
        // non-empty reply installs a new adapter each time. An empty reply shows noData and, if an
        // adapter exists, notifies it, so it drops its rows when getItemCount then returns 0.
        if(!mAppMsgJson.toString().equals("[{}]")){
            mAdapter = new WaitApproveFgAdapter();
            mRecycler.setAdapter(mAdapter);
            noData.setVisibility(View.GONE);
        }else{
            noData.setVisibility(View.VISIBLE);
            if(mAdapter!=null){
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    class WaitApproveFgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wait_approve_item,parent,false);
            return new WaitApproveHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if(holder instanceof WaitApproveHolder){
                WaitApproveHolder approveHolder = (WaitApproveHolder)holder;
                approveHolder.bindItem(mAppMsgJson.get(position).getAsJsonObject(),position);
            }
        }

        @Override
        public int getItemCount() {
            // Example: a null list or [{}] gives 0, while an array of three objects gives 3. The
            // listener is called every time RecyclerView asks for the count, so it can fire
            // several times per load with the same value.
            int size = 0;
            if(mAppMsgJson!=null && !mAppMsgJson.toString().equals("[{}]")){
                size = mAppMsgJson.size();
            }

            if(mIMountListener!=null){
                mIMountListener.change(size);
            }
            return size;
        }
        class WaitApproveHolder extends RecyclerView.ViewHolder{

            /**
             * Field initializers run after super(view) has set itemView, so these lookups find the
             * views of the inflated row.
             */
            private RoundedImageView imgIcon = (RoundedImageView) itemView.findViewById(R.id.imgIcon);
            private TextView title = (TextView) itemView.findViewById(R.id.title);
            private TextView data = (TextView) itemView.findViewById(R.id.data);
            private RelativeLayout rl_wrap = (RelativeLayout)itemView.findViewById(R.id.rl_wrap);

            public WaitApproveHolder(View view) {
                super(view);
            }

            private void bindItem(JsonObject appMsgJson, final int position){
                // A blank operurl skips image loading for this row.
                if (!appMsgJson.get("operurl").getAsString().trim().equals("")) {
                    Glide.with(getContext()).load(appMsgJson.get("operurl").getAsString()).into(imgIcon);
                }

                String titlemsg = appMsgJson.get("title").getAsString();
                // If decoding throws, the stack trace is printed and the title keeps whatever text
                // the view already showed.
                try {
                    String decoded = D.decode(titlemsg);
                    title.setText(decoded);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                data.setText(appMsgJson.get("appealdate").getAsString());

                rl_wrap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), ApproveDetail.class);
                        // The captured position is looked up in mAppMsgJson at click time, so the
                        // extra holds the item at that index in the list current when the row is
                        // tapped.
                        intent.putExtra("DATA", mAppMsgJson.get(position).toString());
                        startActivityForResult(intent,0);
                    }
                });
            }
        }
    }

    public void setOnAmountListener(IMountListener listener){
        mIMountListener = listener;
    }

    public interface  IMountListener{
        void change(int mount);
    }
}
