/*
 * Lets a manager pick which shopping guides work a shift and set each one's sales goal, then saves
 * the arrangement. The guide rows arrive as a serialized list of maps under the DATA extra, and
 * TAG holds the day and class part. The adapter's listeners, selectAll and updateView all edit the
 * maps in the shared data list in place. updateView can split a typed total evenly or by each
 * guide's bl weight. The finish button posts the list twice in a chain, uploadArrangeData then
 * uploadLevelData, and on the second success returns RESULT_OK.
 */
package com.lanvavex.shoppingguide.Stuff;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectGuide extends AppCompatActivity {
    private TextView text_title;
    private ImageView image_goback;
    private ImageView image_ok;
    private RelativeLayout layout_root;
    private RecyclerView list;
    private Button action_distribute;
    private Button action_selectall;
    private EditText input_total;
    private GuideAdapter adapter;
    private List<Map<String,Object>> data;
    private String tag;
    /**
     * Pipe-and-caret payload rebuilt from scratch on each uploadLevelData call, including retries.
     */
    private String target="";
    private String deptcode;
    private String clientcode;
    private String clientoperaterid;
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;
    private ProgressDialog progress;

    private double totalNumLevel=0;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stuff_arrange_selectguide);
        SysApplication.getInstance().addActivity(this);

        text_title=(TextView)findViewById(R.id.text_title);
        image_goback=(ImageView)findViewById(R.id.action_goBack);
        image_ok=(ImageView)findViewById(R.id.action_pos1);
        list=(RecyclerView)findViewById(R.id.list);
        layout_root=(RelativeLayout)findViewById(R.id.layout_root);
        action_distribute=(Button)findViewById(R.id.action_distribute);
        action_selectall=(Button)findViewById(R.id.action_selectall);
        input_total=(EditText)findViewById(R.id.input_total);

        // Each map is read under the keys Name, Goal, stat, OperaterID, ClassName and bl; stat "1"
        // means the guide is selected.
        data=(List<Map<String,Object>>)getIntent().getSerializableExtra("DATA");
        tag=getIntent().getStringExtra("TAG");
        // Company identifiers are read once here and sent with both upload requests.
        deptcode=DB_Get.getValue("SelectedCompanyInfo","DeptCode");
        clientcode=DB_Get.getValue("SelectedCompanyInfo","ClienCode");
        clientoperaterid=DB_Get.getValue("SelectedCompanyInfo","ClientOperaterID");
        toolbarInit();
        viewInit();
    }

    private void toolbarInit(){
        text_title.setText("选择导购员");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                finish();
            }
        });

        image_ok.setVisibility(View.VISIBLE);
        image_ok.setImageResource(R.drawable.finish);
        image_ok.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                uploadArrangeData();
            }
        });

        action_distribute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                A.hideKeyboard(v);
                // Distribution is only offered when a total has been typed; moving focus to the
                // root takes it off the input first.
                if (!input_total.getText().toString().equals("")) {
                    findViewById(R.id.layout_root).requestFocus();
                    CharSequence[] items = {"平均分配", "加权分配"};
                    AlertDialog.Builder alert = new AlertDialog.Builder(SelectGuide.this);
                    alert.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Item index 0 (平均分配, even split) and index 1 (加权分配, weighted split)
                            // line up with the type values updateView checks.
                            updateView(which);
                        }
                    });
                    // The isFinishing check keeps the dialog from being shown on an activity that
                    // is already closing.
                    if (!isFinishing()) alert.show();
                }
            }
        });

        action_selectall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAll();
            }
        });
    }

    private void viewInit(){
        adapter=new GuideAdapter();
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.dividercolor)
                .sizeResId(R.dimen.dividersize)
                .build());
        list.setAdapter(adapter);

        findViewById(R.id.layout_content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                A.hideKeyboard(v);
                layout_root.requestFocus();
                // Returning false leaves the touch unconsumed, so children still get it after the
                // keyboard is hidden.
                return false;
            }
        });
    }

    private class GuideAdapter extends RecyclerView.Adapter<GuideViewHolder>{

        @Override
        public GuideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view= LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.stuff_arrange_selectguide_item,parent,false);
            return new GuideViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final GuideViewHolder holder, final int position) {
            final Map<String,Object> temp=data.get(position);
            holder.check_name.setText((CharSequence) temp.get("Name"));

            // Goal may hold a String, a Double from updateView or a CharSequence from typing, so
            // it is read through toString and shown rounded: 3.5 appears as 4, and an empty value
            // stays blank.
            String goalText=temp.get("Goal").toString();
            holder.input_level.setText(goalText.isEmpty()?"":""+Math.round(Double.parseDouble(goalText)));

            // stat is compared through toString, so both the String "1" and the Integer 1 that
            // selectAll stores count as checked.
            holder.check_name.setChecked(temp.get("stat").toString().equals("1"));
            holder.check_name.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        temp.put("stat", "1");
                    } else {
                        temp.put("stat", "0");
                    }
                    data.set(position, temp);
                }
            });
            holder.layout_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling the box also fires the checked-change listener above, which already
                    // writes stat; the writes below repeat it with the same value.
                    holder.check_name.setChecked(!holder.check_name.isChecked());
                    if (holder.check_name.isChecked()) {
                        temp.put("stat", "1");
                    } else {
                        temp.put("stat", "0");
                    }
                    data.set(position, temp);
                }
            });

            holder.input_level.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The raw typed text is stored as the goal, so uploads send exactly what was
                    // typed, without rounding.
                    temp.put("Goal",s);
                    data.set(position,temp);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    private void selectAll(){
        List<Map<String,Object>> temp=new ArrayList<>();
        for (Map<String,Object> map:data){
            // The Integer 1 stored here works with every check in this class, because each one
            // compares stat through toString.
            map.put("stat",1);
            temp.add(map);
        }
        data=temp;
        adapter.notifyDataSetChanged();
    }

    private class GuideViewHolder extends RecyclerView.ViewHolder{
        private CheckBox check_name;
        private EditText input_level;
        private RelativeLayout layout_content;

        public GuideViewHolder(View itemView) {
            super(itemView);
            check_name=(CheckBox)itemView.findViewById(R.id.check_name);
            input_level=(EditText)itemView.findViewById(R.id.input_level);
            layout_content=(RelativeLayout)itemView.findViewById(R.id.layout_content);
            // Holders are kept out of reuse, so listeners that close over one row's map and
            // position can't end up on a different row.
            setIsRecyclable(false);
        }
    }

    private void uploadArrangeData(){
        // The progress dialog stays up through both chained requests; it is dismissed on this
        // request's failure, on a non-success flag, or in the second request's onFinish.
        progress=ProgressDialog.show(this,null,"正在提交数据...");

        // tag holds the 8-digit day followed by the class part
        String str="";
        for (int i = 0;i < data.size(); i ++){
            Map<String, Object> map = data.get(i);
            // Each row becomes suffix|OperaterID|stat|Goal followed by ^, where the suffix is TAG
            // after its first 8 characters; two rows give a|id1|1|g1^a|id2|0|g2^.
            str=str+tag.substring(8,tag.length())+"|"
                    +map.get("OperaterID")+"|"
                    +map.get("stat")+"|"
                    +map.get("Goal")+"^";
        }

        params= D.getCommonParams(getApplicationContext());
        params.put("deptcode",deptcode);
        params.put("clientcode",clientcode);
        params.put("clientoperaterid",clientoperaterid);
        // The first 8 characters of TAG go as days; TAG must be at least 8 characters long or
        // substring throws.
        params.put("days",tag.substring(0,8));
        // The trailing ^ is dropped here; if data is empty, str is "" and substring(0,-1) throws
        // StringIndexOutOfBoundsException.
        params.put("str",str.substring(0,str.length()-1));
        handler=new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Only a Ret_flag of "1" continues to the goal upload; any other flag just closes
                // the progress dialog, and the screen stays open with no message.
                if (D.getSingleKey(content,"Ret_flag").equals("1")){
                    uploadLevelData();
                } else {
                    progress.dismiss();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                progress.dismiss();
                AlertDialog.Builder alert=new AlertDialog.Builder(SelectGuide.this);
                alert.setMessage(R.string.networkfailure);
                alert.setPositiveButton("确定", null);
                if (!isFinishing()) alert.show();
            }
        };
        client=new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // Requests time out after 20 seconds, and then onFailure shows the network-failure dialog.
        client.setTimeout(20*1000);
        client.post(API.SAV_ARRANGE_CLASS,params,handler);
    }

    private void uploadLevelData(){
        target="";
        for (Map<String,Object>map:data){
            // This payload uses each row's own ClassName instead of the TAG suffix, and it keeps
            // the trailing ^.
            target=target+map.get("ClassName")+"|"
                    +map.get("OperaterID")+"|"
                    +map.get("stat")+"|"
                    +map.get("Goal")+"^";
        }

        params= D.getCommonParams(getApplicationContext());
        params.put("deptcode",deptcode);
        params.put("clientcode",clientcode);
        params.put("clientoperaterid",clientoperaterid);
        params.put("days",tag.substring(0,8));
        params.put("str",target);
        handler=new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Any successful HTTP reply counts as saved; the body isn't checked before
                // RESULT_OK is returned.
                setResult(RESULT_OK,new Intent());
                finish();
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AlertDialog.Builder alert=new AlertDialog.Builder(SelectGuide.this);
                alert.setCancelable(false);
                alert.setMessage(R.string.networkfailure);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The retry rebuilds the payload from the current data, but onFinish has
                        // already closed the progress dialog and it isn't shown again.
                        uploadLevelData();
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                if (!isFinishing()) alert.show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progress.dismiss();
            }
        };
        client=new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20*1000);
        client.post(API.SAV_ARRANGE_CLASS,params,handler);
    }

    // remainder left over when total is split evenly among num guides
    private double getGAverage(double total,int num){
        // With total 10 and num 3 this gives 1; with total 10.5 it gives 1.5.
        return total%num;
    }

    private double getPAverage(double total,double b){
        // b is a guide's share of the weight, so with total 100 and share 0.25 the goal is 25.
        return total*b;
    }

    @SuppressWarnings("ALL")
    private void updateView(int type){

        // Only emptiness is checked by the caller, so non-numeric input makes parseDouble throw
        // NumberFormatException.
        double total=Double.parseDouble(input_total.getText().toString());
        if (type==0){
            int num=0;
            for (int i=0;i<data.size();i++){
                Map<String,Object> map=data.get(i);
                if (map.get("stat").toString().equals("1")){
                    num++;
                }
            }
            // If no guide is checked, no goals change and the list is just refreshed.
            if (num!=0){
                double remainder=getGAverage(total,num);
                // Removing the remainder first makes the split exact: total 10 over 3 checked
                // guides gives remainder 1 and value 3.
                double value=((total-remainder)/num);
                int checkNum=0;
                for (int i = 0; i < data.size();i ++){
                    Map<String,Object> map=data.get(i);
                    if (map.get("stat").toString().equals("1")){
                        checkNum++;
                        if (checkNum==num){
                            // The last checked guide in list order takes the remainder, so the
                            // goals in the 10-over-3 case are 3, 3 and 4, which sum back to the
                            // total.
                            map.put("Goal",value+remainder);
                        } else {
                            map.put("Goal",value);
                        }
                        data.set(i,map);
                    }
                }
            }
        }
        if (type==1){
            double count=0.0;
            for (int i=0;i<data.size();i++){
                Map<String,Object> map=data.get(i);
                if (map.get("stat").toString().equals("1")){
                    // count is the sum of bl over checked guides only, so unchecked guides take no
                    // share.
                    count=count+Double.parseDouble(map.get("bl").toString());
                }

            }

            // The zero check avoids dividing by a zero weight sum; if no checked guide has weight,
            // the goals stay as they are.
            if (count!=0){

                for (int i=0;i<data.size();i++){
                    Map<String,Object> map=data.get(i);
                    if (map.get("stat").toString().equals("1")){
                        // Each goal is total times bl over count: with total 100 and weights 1 and
                        // 3, count is 4 and the goals are 25 and 75.
                        map.put("Goal",getPAverage(total,(Double.parseDouble(map.get("bl").toString())/count)));
                        data.set(i,map);
                    }
                }
            }
        }
        // The adapter refreshes all rows so the input fields show the new goals, rounded by
        // onBindViewHolder.
        adapter.notifyDataSetChanged();
    }

}
