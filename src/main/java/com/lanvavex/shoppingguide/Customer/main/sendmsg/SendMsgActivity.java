/*
 * Lists message templates for one record, picked by the noo extra, and lets the user send a chosen
 * template along with the vipcodestr extra. onCreate reads the intent extras and decides from
 * interval whether sending is allowed yet. It then builds the views and calls request, which loads
 * the templates into SendMsgAdapter. Tapping a template calls onSendMsg, which asks for
 * confirmation and then either shows a short notice or calls sendMsg. A successful send returns
 * the server's datetime to the caller as the interval extra and closes the screen. request and
 * sendMsg share the params and handler fields, and each one overwrites them when it runs.
 */
package com.lanvavex.shoppingguide.Customer.main.sendmsg;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.Community.customer.ResponseRetData;
import com.lanvavex.shoppingguide.Community.customer.sendmsg.SendMsgEntity;
import com.lanvavex.shoppingguide.Community.customer.sendmsg.SendMsgResult;
import com.lanvavex.shoppingguide.NewApi;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.StateUtils;
import com.lanvavex.shoppingguide.Utils.T;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.List;

public class SendMsgActivity extends Activity implements SendMsgAdapter.IOnSendTempMsgListener {
    private ImageView back;
    private TextView title;
    private RecyclerView mRecyclerView;
    private SendMsgAdapter mAdapter;
    private String mTitle,mNoo,mVipcodestr;
    private Long mInterval;
    private AsyncHttpResponseHandler handler;
    private RequestParams params;
    private String[] mCommon;
    private AVLoadingIndicatorView indicator;
    private Boolean isInterval;
    private TextView tv_nodata;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_send_msg_activity);
        Intent intent = getIntent();
        mNoo = intent.getStringExtra("noo");
        mTitle = intent.getStringExtra("title");
        mVipcodestr = intent.getStringExtra("vipcodestr");
        // interval is a time in milliseconds compared with the current clock; a missing extra
        // gives 0, and that value always counts as passed.
        mInterval = intent.getLongExtra("interval",0l);
        // isInterval is true once the current time has reached interval. For example, an interval
        // 1000 ms ahead of now gives l = -1000 and false, which blocks sending in onSendMsg. The
        // flag is set once here and is not recomputed.
        long l = System.currentTimeMillis() - mInterval;
        if (l>=0) isInterval = true;
        else isInterval = false;

        // request must follow initView because its handler uses indicator, tv_nodata and mAdapter,
        // and it reads mCommon, which initView sets.
        initToolbar();
        initView();
        request();
    }

    private void initToolbar(){
        title = (TextView) findViewById(R.id.text_title);
        back = (ImageView) findViewById(R.id.action_goBack);
        back.setVisibility(View.VISIBLE);
        title.setText(mTitle);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView(){
        // The three entries are sent by index as deptcode, clientcode and clientoperaterid in both
        // requests.
        mCommon = T.getdeptCommon(new String[3]);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        tv_nodata = (TextView) findViewById(R.id.tv_nodata);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(manager);
        mAdapter = new SendMsgAdapter(this);
        mAdapter.setIOnSendTempMsgListener(this);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void request(){
        params = NewApi.getCommonParams(this);
        params.put("deptcode",mCommon[0]);
        params.put("clientcode",mCommon[1]);
        params.put("clientoperaterid",mCommon[2]);
        params.put("noo",mNoo);


        handler = new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // The spinner is hidden on both the success and failure paths.
                indicator.setVisibility(View.GONE);
                ResponseRetData<List<SendMsgEntity>> retData = T.fromJsonArray(content, SendMsgEntity.class);
                if (retData.getRetcode() == 1) {
                    // With retcode 1 but no rows, the server's retmsg goes into tv_nodata and the
                    // adapter is left unchanged; a retcode other than 1 shows retmsg the same way.
                    if (retData.getRetdata().size()==0){
                        tv_nodata.setText(retData.getRetmsg());
                        return;
                    }
                    mAdapter.setSendMsgEntities(retData.getRetdata());
                    mAdapter.notifyDataSetChanged();
                }else {
                    tv_nodata.setText(retData.getRetmsg());
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                //请求失败后的处理方法
                indicator.setVisibility(View.GONE);
                T.showDialog(SendMsgActivity.this,error.getMessage()).setNegativeButton("取消",null)
                        .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry calls request again with the same noo, which replaces
                                // params and handler.
                                request();
                            }
                        }).show();

            }
        };
        StateUtils.requestClient(NewApi.GETRECOMMENDBTNFUN,handler,params);
    }

    /**
     * id and noo come from the tapped template, and mVipcodestr from the intent is sent with them
     * unchanged.
     */
    public void sendMsg(final String id, final String noo){
        params = NewApi.getCommonParams(this);
        params.put("deptcode",mCommon[0]);
        params.put("clientcode",mCommon[1]);
        params.put("clientoperaterid",mCommon[2]);
        params.put("noo",noo);
        params.put("id",id);
        params.put("vipcodestr",mVipcodestr);
        handler = new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                ResponseRetData<List<SendMsgResult>> retData = T.fromJsonArray(content, SendMsgResult.class);
                if (retData.getRetcode() == 1) {
                    // Only the first result is read. A flg of "1" toasts its message, parses
                    // datetime as a Long, returns it as the interval extra with RESULT_OK and
                    // closes the screen. Any other flg leaves the screen open with no message.
                    SendMsgResult sendMsgResult = retData.getRetdata().get(0);
                    if (sendMsgResult.getFlg().equals("1")){
                        T.showShort(SendMsgActivity.this,sendMsgResult.getMsg());
                        Intent intent = new Intent();
                        intent.putExtra("interval",Long.valueOf(sendMsgResult.getDatetime()));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }else {
                    // A retcode other than 1 and a transport failure both offer a retry that
                    // resends the same id and noo.
                    T.showDialog(SendMsgActivity.this,retData.getRetmsg()).setNegativeButton("取消",null)
                            .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendMsg(id,noo);
                                }
                            }).show();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                T.showDialog(SendMsgActivity.this,error.getMessage()).setNegativeButton("取消",null)
                        .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendMsg(id,noo);
                            }
                        }).show();
            }
        };
        StateUtils.requestClient(NewApi.SENDREBTNFUNMES,handler,params);
    }

    @Override
    public void onSendMsg(final String id, final String noo) {
        T.showDialog(this,"确认发送此模版消息？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The interval check runs only after the user confirms; if the interval
                        // has not passed, nothing is sent and a short notice is shown instead.
                        if (!isInterval){
                            T.showShort(SendMsgActivity.this,"您刚刚已经发送过消息了哦！");
                        }else {
                            sendMsg(id,noo);
                        }

                    }
                }).setNegativeButton("取消",null).show();
    }
}
