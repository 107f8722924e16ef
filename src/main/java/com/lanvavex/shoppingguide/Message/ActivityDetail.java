/*
 * Loads the wares of one activity from the server and shows them as a list the user can filter by
 * prefix. Tapping a row asks for a message and returns that ware plus the message to the calling
 * screen through setResult. onCreate wires the toolbar, list and search in turn, then
 * getActivityDetail posts the request. A successful response stores its JSON array in a field, and
 * makeData turns it into row maps that showList hands to a fresh adapter. The back image's tag,
 * "BACK" or "CLEAR", records whether a filter is active, and both the back icon and the back key
 * undo a filter before leaving.
 */
package com.lanvavex.shoppingguide.Message;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dreamtobe.kpswitch.util.KeyboardUtil;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity;
import com.etiennelawlor.imagegallery.library.enums.PaletteColorType;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lapism.searchview.SearchView;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityDetail extends AppCompatActivity {
    //声明
    private TextView text_title, text_hint;//页面布局
    private ImageView image_back, image_search;
    private SearchView searchView;//搜索功能
    private RecyclerView list;

    private AlertDialog.Builder alert;

    private RequestParams params;
    private JsonParser parser;
    private JsonObject object;
    /**
     * Holds the Act_msg array from the last successful response and stays null until then. While
     * it is null, makeData changes nothing on screen.
     */
    private JsonArray array;
    private AsyncHttpClient client;
    private AsyncHttpResponseHandler handler;

    /**
     * Read from the launching intent's extras and sent unchanged as request parameters.
     */
    private String clientcode, deptcode, vipcardid,actid;
    private List<Map<String, Object>> data;
    /**
     * Reused by makeData as the row currently being built; each row gets a new HashMap, so rows
     * already added to data are not overwritten.
     */
    private Map<String, Object> map;
    protected ActivityDetail.MyAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_activitydetail);
        // Registered here and removed in onDestroy, so the two calls stay paired over the
        // activity's life.
        SysApplication.getInstance().addActivity(this);
        toolbarInit();  //标题栏初始化
        // Must run before getActivityDetail, because the response handler uses text_hint and the
        // list. searchInit relies on image_back, which toolbarInit has already set.
        listInit();
        searchInit();
        getActivityDetail();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    private void toolbarInit() {
        text_title = (TextView) findViewById(R.id.text_title);
        image_back = (ImageView) findViewById(R.id.action_goBack);
        // Starts in the unfiltered state; the search submit handler switches the tag to "CLEAR".
        image_back.setTag("BACK");
        image_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When a filter is active, the back icon restores the full list and the back arrow
                // instead of closing the screen.
                if (image_back.getTag().equals("CLEAR")) {
                    image_back.setImageResource(R.drawable.action_goback);
                    makeData(null, 0);
                    image_back.setTag("BACK");
                } else {
                    finish();
                }
            }
        });

        text_title.setText("选择活动款号");
        image_back.setVisibility(View.VISIBLE);
    }

    private void searchInit() {
        image_search = (ImageView) findViewById(R.id.action_pos1);
        image_search.setImageResource(R.drawable.search);
        image_search.setVisibility(View.VISIBLE);
        image_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.open(true);
            }
        });

        searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setVersion(1001);
        searchView.setTheme(3000);
        searchView.setVoice(false);
        searchView.setHint("请输入款号或品名简拼");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.open(false);
                // Marks the filter as active and shows a close icon, so the back icon and the back
                // key both undo the filter.
                image_back.setTag("CLEAR");
                image_back.setImageResource(R.drawable.close);
                // makeData uses a case-sensitive prefix test, so the query is uppercased first.
                // For example, "ab" becomes "AB", which matches py "ABC" but not "abc".
                makeData(query.toUpperCase(), 1);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone never filters; only a submitted query does.
                return false;
            }
        });
    }

    private void listInit() {
        text_hint = (TextView) findViewById(R.id.text_hint);

        list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getApplicationContext())
                .colorResId(R.color.dividercolor).sizeResId(R.dimen.dividersize).build());
    }

    //获取活动明细
    private void getActivityDetail() {

        Bundle bundle = this.getIntent().getExtras();
        // The launching intent must carry these four extras; the code reads them on every call,
        // including retries.
        clientcode = bundle.getString("ClientCode");
        deptcode = bundle.getString("DeptCode");
        vipcardid = bundle.getString("VipCardID");
        actid = bundle.getString("ActId");

        // Starts from the shared parameters that D builds and adds the four IDs on top.
        params = D.getCommonParams(getApplicationContext());
        params.put("ClientCode", clientcode);
        params.put("DeptCode", deptcode);
        params.put("VipCardID", vipcardid);
        params.put("ActId", actid);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // The body is passed through D.decode before the flag is read, and decoded again
                // for parsing. Only a Ret_flag of "1" counts as success.
                if (D.getSingleKey(D.decode(content), "Ret_flag").equals("1")) {
                    text_hint.setVisibility(View.GONE);
                    findViewById(R.id.indicator).setVisibility(View.GONE);

                    parser = new JsonParser();
                    object = (JsonObject) parser.parse(D.decode(content));
                    array = object.getAsJsonArray("Act_msg");
                    // Resets to the unfiltered state, so a reload always shows every ware.
                    image_back.setTag("BACK");
                    makeData(null, 0);
                } else {
                    // Any other flag shows the hint text and hides the indicator, leaving the list
                    // as it was.
                    text_hint.setVisibility(View.VISIBLE);
                    findViewById(R.id.indicator).setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);

                // A dialog that cannot be dismissed forces a choice. Retry calls getActivityDetail
                // again, which builds a new client and handler; cancel closes the screen.
                AlertDialog.Builder alert = new AlertDialog.Builder(ActivityDetail.this);
                alert.setCancelable(false);
                alert.setMessage(R.string.networkfailure);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getActivityDetail();
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                // Showing a dialog on an activity that is finishing would fail, because its window
                // is going away.
                if (!isFinishing()) {
                    alert.show();
                }
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // The request timeout is 20 seconds.
        client.setTimeout(20000);
        client.post(API.GET_ACT_WARE, params, handler);
    }


    /**
     * type 0 keeps every row, and type 1 keeps only rows whose py or Specification starts with
     * query; any other type yields an empty list. Each row must contain all eleven fields with
     * non-null values, or reading them throws and no list is shown.
     */
    private void makeData(String query, int type) {
        // A new list is built on each call, so the adapter from the previous call keeps its own
        // list untouched.
        data = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                JsonObject temp = array.get(i).getAsJsonObject();
                String ActId = temp.get("ActId").getAsString();
                String warecode = temp.get("warecode").getAsString();
                String warename = temp.get("warename").getAsString();
                double retailprice = temp.get("retailprice").getAsDouble();
                double price = temp.get("price").getAsDouble();
                double Ponit = temp.get("Ponit").getAsDouble();
                String py = temp.get("py").getAsString();
                String iamurl = temp.get("iamurl").getAsString();
                String iamurl1 = temp.get("iamurl1").getAsString();
                String iamurl2 = temp.get("iamurl2").getAsString();
        
                String Specification = temp.get("Specification").getAsString();
                if (type == 0) {
                    map = new HashMap<>();
                    map.put("ActId", ActId);
                    map.put("warecode", warecode);
                    map.put("warename", warename);
                    map.put("retailprice", retailprice);
                    map.put("price", price);
                    map.put("Ponit", Ponit);
                    map.put("py", py);
                    map.put("iamurl", iamurl);
                    map.put("iamurl1", iamurl1);
                    map.put("iamurl2", iamurl2);
                    map.put("Specification", Specification);

                    data.add(map);
                }
                if (type == 1) {
                    // For example, with query "AB", a row with py "ABC" or Specification "AB12" is
                    // kept, while py "XAB" is dropped.
                    if (py.startsWith(query)||Specification.startsWith(query)) {
                        map = new HashMap<>();
                        map.put("ActId", ActId);
                        map.put("warecode", warecode);
                        map.put("warename", warename);
                        map.put("retailprice", retailprice);
                        map.put("price", price);
                        map.put("Ponit", Ponit);
                        map.put("py", py);
                        map.put("iamurl", iamurl);
                        map.put("iamurl1", iamurl1);
                        map.put("iamurl2", iamurl2);
                        map.put("Specification", Specification);
                        data.add(map);
                    }
                }
            }
            // This runs even when no rows match, so an empty filter result clears the visible
            // list.
            showList(data);
        }
    }

    private void showList(List<Map<String, Object>> newdata) {
        // Swapping in the current adapter with removal of existing views recycles the old rows
        // before the new adapter is installed.
        list.swapAdapter(list.getAdapter(), true);
        list.setAdapter(new ActivityDetail.MyAdapter(newdata));
    }

    /**
     * Opens the full-screen gallery with a one-item list, so position 0 is that image.
     */
    private void goImageExplorerActivity(String url) {

        ArrayList<String> images = new ArrayList<>();
        images.add(url);

        Intent intent = new Intent(ActivityDetail.this, FullScreenImageGalleryActivity.class);

        // pass an arraylist of image URLs
        intent.putStringArrayListExtra("images", images);

        // pass a selected image position
        intent.putExtra("position", 0);

        // pass a color of the activity
        intent.putExtra("palette_color_type", PaletteColorType.BLACK);

        // starting activity
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // The back key acts in this order: close an open search, then undo an active filter, then
        // leave the screen.
        if (searchView.isSearchOpen()) {
            searchView.close(true);
        } else if (image_back.getTag().equals("CLEAR")) {
            image_back.setImageResource(R.drawable.action_goback);
            makeData(null, 0);
            image_back.setTag("BACK");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Looks up the row's views once per holder, so binding does not search the layout again.
     */
    protected class MyViewHolder extends RecyclerView.ViewHolder {

        final RelativeLayout layout_detail;

        final ImageView  image_pic;
        final TextView text_name, text_typeid, oriprice,curprice;

        public MyViewHolder(View itemView) {
            super(itemView);
            layout_detail = (RelativeLayout) itemView.findViewById(R.id.layout_detail);

            image_pic = (ImageView) itemView.findViewById(R.id.image_pic);

            text_name = (TextView) itemView.findViewById(R.id.text_warename);
            text_typeid = (TextView) itemView.findViewById(R.id.text_typeid);
            oriprice = (TextView) itemView.findViewById(R.id.oriprice);
            curprice = (TextView) itemView.findViewById(R.id.curprice);
          
        }

    }

    /**
     * Keeps the list passed by showList; makeData never changes that list after creating the
     * adapter.
     */
    protected class MyAdapter extends RecyclerView.Adapter<ActivityDetail.MyViewHolder> {

        private final List<Map<String, Object>> data;

        MyAdapter(List<Map<String, Object>> data) {
            this.data = data;
        }

        @Override
        public ActivityDetail.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ActivityDetail.MyViewHolder(LayoutInflater.from(getApplicationContext()).inflate(R.layout.message_activitydetail_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ActivityDetail.MyViewHolder holder, final int position) {

            // An empty URL clears the image, so a recycled holder does not keep the previous row's
            // picture.
            final String pic = data.get(position).get("iamurl").toString();
            if (!pic.equals("")) {
                U.displayActivityImage(holder.image_pic, pic);
            } else {
                holder.image_pic.setImageDrawable(null);
            }

            String name = data.get(position).get("warename").toString();
            holder.text_name.setText(name);

            String type = data.get(position).get("Specification").toString();
            holder.text_typeid.setText("款号：" + type);

            // The cast works because makeData stores these values as autoboxed Doubles.
            double oriprice = (Double) data.get(position).get("retailprice");
            holder.oriprice.setText("吊牌价：¥ " + oriprice);
            double curprice = (Double) data.get(position).get("price");
            double point = (Double) data.get(position).get("Ponit");
            // A ware with a points price hides its tag price.
            if (point!=0){
                holder.oriprice.setVisibility(View.GONE);
            } else {
                holder.oriprice.setVisibility(View.VISIBLE);
            }
            // The four branches cover each zero and non-zero combination. For example, price 59.0
            // with points 100.0 gives "促销价：¥ 59.0 + 100.0 积分", and price 0 with points 0 gives "¥
            // 0.00".
            if (curprice==0&&point==0){
                holder.curprice.setText("促销价：¥ 0.00");
            }else if (curprice==0&&point!=0){
                holder.curprice.setText("促销价：" + point+" 积分");
            }else if (curprice!=0&&point==0){
                holder.curprice.setText("促销价：¥ " + curprice );
            }else if (curprice!=0&&point!=0){
                holder.curprice.setText("促销价：¥ " + curprice+" + "+point+" 积分");
            }



            holder.image_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goImageExplorerActivity(pic);
                }
            });
            // Tapping a row opens a dialog with a message box; Send returns the chosen ware and
            // the message to the caller.
            holder.layout_detail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    final View view1 = LayoutInflater.from(ActivityDetail.this).inflate(R.layout.message_activity_alert, null);
                    final EditText input_saysomething = (EditText) view1.findViewById(R.id.input_saysomething);

                    alert = new AlertDialog.Builder(ActivityDetail.this);
                    alert.setCancelable(false);
                    alert.setView(view1);
                    alert.setMessage(data.get(position).get("warename").toString());
                    alert.setPositiveButton("发送", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Only plain spaces are stripped before the check. For example, "   "
                            // is rejected and the dialog simply closes, but text of tabs alone
                            // would pass.
                            if (input_saysomething.getText().toString().replace(" ", "").length() > 0) {
                                Bundle bundle = new Bundle();
                                bundle.putString("activityid", data.get(position).get("ActId").toString());
                                bundle.putString("activitycode", data.get(position).get("warecode").toString());
                                bundle.putString("activitytitle", data.get(position).get("warename").toString());
                                bundle.putString("activityimg1", data.get(position).get("iamurl").toString());
                                bundle.putString("activityimg2", data.get(position).get("iamurl1").toString());
                                bundle.putString("activityimg3", data.get(position).get("iamurl2").toString());
                                bundle.putString("message", input_saysomething.getText().toString());
                                // This local Intent hides the adapter's data field by name, so
                                // every lookup of the row's fields has to come before this line.
                                Intent data = new Intent();
                                data.putExtras(bundle);
                                setResult(RESULT_OK, data);
                                // Hides the keyboard before finish so it does not stay open over
                                // the previous screen.
                                KeyboardUtil.hideKeyboard(input_saysomething);
                                finish();
                            }
                        }
                    });

                    alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel only closes the dialog; the list stays open.
                            dialog.cancel();
                        }
                    });
                    if (!isFinishing()) {
                        alert.show();
                    }

                    // A single 100 ms timer delays the keyboard request until after the dialog has
                    // been shown.
                    new CountDownTimer(100, 100) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                           
                            A.showKeyboard(input_saysomething);
                            
                        }
                    }.start();

                }
            });
        }

        @Override
        public int getItemCount() {
            // The count comes from the list given to this adapter, which is empty when the filter
            // matched nothing.
            return data.size();
        }
    }
}
