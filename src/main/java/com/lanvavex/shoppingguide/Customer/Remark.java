/*
 * Lets the user edit one VIP customer's remark and the groups that customer belongs to. onCreate
 * reads the customer from the intent and the company codes from the local database, then posts a
 * fetch. The fetch's callback fills a snapshot (curremark, curinnerlist, curouterlist) and an
 * editable copy (newremark, newinnerlist, newouterlist), then builds two tag views from them.
 * Tapping a tag moves it between the two views, and typing updates newremark. Saving compares the
 * snapshot with the copy and, if they differ, runs a chain of posts in which each success callback
 * starts the next; the chain mirrors group changes into local tables and finally closes the
 * screen.
 */
package com.lanvavex.shoppingguide.Customer;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.lujun.androidtagview.TagContainerLayout;
import co.lujun.androidtagview.TagView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Clear;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.DB_Insert;
import com.lanvavex.shoppingguide.Utils.DB_Update;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.util.ArrayList;

public class Remark extends AppCompatActivity {
    private ImageView image_goback;
    private ImageView image_save;
    private TextView text_title;
    private EditText input_remark;
    private RelativeLayout layout_loading;
    private RelativeLayout layout_content;
    private TagContainerLayout innertag;
    private TagContainerLayout outertag;
    /**
     * The cur* lists and curremark hold what the server returned, while the new* lists and
     * newremark start equal to them and receive every edit. Comparing the two pairs is how save
     * and back decide whether anything is unsaved, and until loading finishes they are all null.
     */
    private ArrayList<String> curinnerlist;
    private ArrayList<String> newinnerlist;
    private ArrayList<String> curouterlist;
    private ArrayList<String> newouterlist;
    private String curremark;
    private String newremark;
    /**
     * Shown for the whole save chain; each step's onFailure dismisses it, and the last step
     * dismisses it after a one-second timer.
     */
    private ProgressDialog progress;

    /**
     * Every request builds a fresh client and overwrites params and handler, so these fields only
     * ever hold the most recent request's objects.
     */
    private AsyncHttpClient client;
    private RequestParams params;
    private AsyncHttpResponseHandler handler;

    private String clientcode;
    private String deptcode;
    private String clientoperaterid;
    private String mVipcode;
    /**
     * mImg and mStartag come straight from the intent and are only copied into the rows that
     * addLocal inserts, together with mVipcardid.
     */
    private String mImg;
    private String mStartag;
    private String mVipcardid;

    private AlertDialog.Builder alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_remark);
        SysApplication.getInstance().addActivity(this);
        innertag = (TagContainerLayout) findViewById(R.id.innertag);
        outertag = (TagContainerLayout) findViewById(R.id.outertag);
        // Order matters here. getIntentData sets mVipcode before varialbeInit posts the fetch that
        // sends it. contentInit, reached from that fetch's callback, uses layout_loading and
        // layout_content, which toolbarInit assigns.
        getIntentData();
        varialbeInit();
        toolbarInit();
    }

    private void getIntentData() {
        Intent intent = getIntent();
        // The intent must carry extras, because getExtras() returning null would throw here.
        mVipcode = intent.getExtras().getString("vipcode");
        mImg = intent.getExtras().getString("img");
        mStartag = intent.getExtras().getString("startag");
        // The card id is looked up in the local CustomerInfo row for this vipcode rather than
        // passed in, and addLocal stores it later.
        mVipcardid = DB_Get.getValue("CustomerInfo","VipCardID","vipcode = ?",new String[]{mVipcode});
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the addActivity call made in onCreate.
        SysApplication.getInstance().removeActivity(this);
    }

    private void varialbeInit() {
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        // Runs only after the three codes above are read, because getRemark puts them into its
        // request.
        getRemark();
    }

    private void toolbarInit() {
        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        image_save = (ImageView) findViewById(R.id.action_pos1);
        layout_loading = (RelativeLayout) findViewById(R.id.layout_loading);
        layout_content = (RelativeLayout) findViewById(R.id.layout_content);
        text_title.setText("备注与分组");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishThis();
            }
        });
        image_save.setVisibility(View.VISIBLE);
        image_save.setImageResource(R.drawable.action_save);
        image_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nothing to save until the remark data has been loaded
                if (curremark == null || newremark == null || curinnerlist == null || newinnerlist == null) {
                    return;
                }
                // ArrayList.hashCode depends on element order, so moving a group out and back in
                // can count as a change because it returns at the end. Changes to the outer list
                // are not compared separately, since every tag move also changes newinnerlist.
                if (!curremark.equals(newremark) || curinnerlist.hashCode() != newinnerlist.hashCode()) {
                    // getDelList is built from the original member list and getAddList from the
                    // edited one. The save therefore removes every original membership and re-adds
                    // every current one, rather than sending only the difference.
                    uploadData(getDelList(), getAddList());
                }
            }
        });
    }

    private void dataInit(String remark, JsonArray array) {
        // A null, empty or whitespace-only remark becomes "", so curremark is non-null from here
        // on and the save button's null check stops blocking.
        if (remark == null || remark.trim().equals("")) {
            curremark = "";
        } else {
            curremark = remark;
        }
        curinnerlist = new ArrayList<>();
        curouterlist = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                // Each element is converted to text with its brackets stripped so
                // D.getSingleKey can read its fields.
                String temp = array.get(i).toString().replace("[", "").replace("]", "");
                String name = D.getSingleKey(temp, "GroupName");
                String state = D.getSingleKey(temp, "stat");
                // Elements with stat "1" go to the inner list, whose groups are later sent with
                // type "in", and "0" goes to the outer list. Elements with any other stat value
                // are dropped.
                if (state.equals("1")) {
                    curinnerlist.add(name);
                } else if (state.equals("0")) {
                    curouterlist.add(name);
                }
            }
        }

        // Separate copies let tag moves change only the new lists. The snapshot stays intact for
        // change detection and for getDelList.
        newinnerlist = new ArrayList<>();
        newinnerlist.addAll(curinnerlist);
        newouterlist = new ArrayList<>();
        newouterlist.addAll(curouterlist);

        // Example: with 2 member groups and 0 others, only the inner section and its hint are
        // shown.
        viewUpdate(newinnerlist.size(), newouterlist.size());

        // Runs only after the lists exist, because contentInit hands them to the tag views.
        contentInit();
    }

    private void contentInit() {
        input_remark = (EditText) findViewById(R.id.input_remark);
        input_remark.setText(curremark);
        // Reading the value back from the field makes newremark equal curremark at the start, so
        // an untouched screen counts as unchanged.
        newremark = input_remark.getText().toString();
        input_remark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Updated on every keystroke, so newremark always matches the field when save or
                // back is pressed.
                newremark = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        innertag.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {
                // The same position indexes both the list and the tag view, because both are built
                // from one list in the same order and every move appends to the end of both.
                // Example: inner [A, B, C], tapping B at position 1 leaves inner [A, C] and
                // appends B to the outer list and view.
                newinnerlist.remove(position);
                newouterlist.add(text);
                innertag.removeTag(position);
                outertag.addTag(text);
                viewUpdate(newinnerlist.size(), newouterlist.size());
            }

            @Override
            public void onTagLongClick(int position, String text) {

            }
        });
        innertag.setTags(newinnerlist);
        outertag.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {
                newouterlist.remove(position);
                newinnerlist.add(text);
                outertag.removeTag(position);
                innertag.addTag(text);
                viewUpdate(newinnerlist.size(), newouterlist.size());
            }

            @Override
            public void onTagLongClick(int position, String text) {

            }
        });
        outertag.setTags(newouterlist);
        // Only reached through the fetch callback, including the refusal and failure paths, so the
        // loading view is replaced even when nothing was fetched.
        layout_loading.setVisibility(View.GONE);
        layout_content.setVisibility(View.VISIBLE);
        layout_content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                A.hideKeyboard(input_remark);
                input_remark.clearFocus();
                // Returning false leaves the touch unconsumed, so child views still receive it
                // after the keyboard is hidden.
                return false;
            }
        });
    }

    /**
     * Each section, hint and tag view together, is hidden when its list is empty. Example: inner 0
     * and outer 3 shows only the outer section, while 0 and 0 hides both.
     */
    private void viewUpdate(int innerSize,int outerSize) {
        if (innerSize == 0 && outerSize != 0) {
            findViewById(R.id.hint_inner).setVisibility(View.GONE);
            innertag.setVisibility(View.GONE);
            findViewById(R.id.hint_outer).setVisibility(View.VISIBLE);
            outertag.setVisibility(View.VISIBLE);
        } else if (innerSize != 0 && outerSize == 0) {
            findViewById(R.id.hint_outer).setVisibility(View.GONE);
            outertag.setVisibility(View.GONE);
            findViewById(R.id.hint_inner).setVisibility(View.VISIBLE);
            innertag.setVisibility(View.VISIBLE);
        } else if (innerSize == 0 && outerSize == 0) {
            findViewById(R.id.hint_outer).setVisibility(View.GONE);
            outertag.setVisibility(View.GONE);
            findViewById(R.id.hint_inner).setVisibility(View.GONE);
            innertag.setVisibility(View.GONE);
        } else {
            findViewById(R.id.hint_outer).setVisibility(View.VISIBLE);
            outertag.setVisibility(View.VISIBLE);
            findViewById(R.id.hint_inner).setVisibility(View.VISIBLE);
            innertag.setVisibility(View.VISIBLE);
        }
    }

    private String getAddList() {
        // Turns the list into one string joined by "{|}". Example: [VIP, New] becomes "[VIP,
        // New]", then "VIP{|}New", and an empty list gives "".
        return newinnerlist.toString().replace("[", "").replace("]", "").replace(", ", "{|}");
    }

    private String getDelList() {
        // Same format as getAddList, but built from the snapshot, so it names the groups the
        // customer was in when the screen loaded.
        return curinnerlist.toString().replace("[", "").replace("]", "").replace(", ", "{|}");
    }

    private void delLocal(String groupname) {
        String[] args = new String[2];
        args[0] = groupname;
        args[1] = mVipcode;
        // Removes the local CustomerGroupMember row that matches both this group and this
        // customer.
        DB_Clear.deleteRecord("CustomerGroupMember", "GroupName = ? AND VipCode = ?", args);
    }

    private void addLocal(String groupname) {
        ContentValues values = new ContentValues();
        values.put("GroupName", groupname);
        values.put("VipCode", mVipcode);
        // The remark is stored as UserName. py and GroupPX are derived from it only when it is
        // non-empty; otherwise they are left out of the row.
        values.put("UserName", newremark);
        values.put("VipCardID",mVipcardid);
        values.put("Img",mImg);
        if (!newremark.equals("")) {
            values.put("py", D.getAllPinyin(newremark));
            values.put("GroupPX", D.getFirstPinyin(newremark));
        }
        values.put("StarTag",mStartag);
        DB_Insert.insertValue(values);
    }

    private void updateRemark(String newremark) {
        // An empty remark skips the local update entirely, so clearing the remark leaves the
        // earlier name in CustomerDetail and CustomerInfo.
        if (!newremark.equals("")) {
            ContentValues values = new ContentValues();
            values.put("UserName", newremark);
            values.put("py", D.getAllPinyin(newremark));
            values.put("GroupPX", D.getFirstPinyin(newremark));
            DB_Update.updateValue("CustomerDetail","name",newremark,"vipcode = ?",new String[]{mVipcode});
            DB_Update.updateValue("CustomerInfo",values,"vipcode = ?",new String[]{mVipcode});
        }

    }

    private void getRemark() {
        params = D.getCommonParams(getApplicationContext());
        params.put("clientcode", clientcode);
        params.put("deptcode", deptcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("vipcode", mVipcode);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // On Ret_flag "1", the decoded body is parsed. The first element of VipGroup_msg
                // carries the remark and VipGroup_msg2 carries the groups with their stat.
                // VipGroup_msg must have at least one element for get(0).
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = parser.parse(D.decode(content)).getAsJsonObject();
                    JsonArray curArray = object.getAsJsonArray("VipGroup_msg");
                    JsonArray allArray = object.getAsJsonArray("VipGroup_msg2");
                    String remark = D.getSingleKey(curArray.get(0).toString().replace("[", "").replace("]", ""), "Remark");
                    dataInit(remark,allArray);
                } else {
                    // A refused request is shown as an empty remark with no groups, which still
                    // takes the screen out of its loading state.
                    dataInit("",null);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                dataInit("",null);
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // Each request times out after 20000 ms, and a timeout then takes the onFailure path.
        client.setTimeout(20000);
        client.post(API.VIP_GROUP_REMAK, params, handler);
    }

    /**
     * Save runs as a chain of requests, each started from the previous one's success callback:
     * remove groups ("out"), add groups ("in"), save the remark, then re-fetch group info. If a
     * request fails or the server refuses it (Ret_flag other than "1"), the later steps never run
     * and the progress dialog is dismissed.
     */
    private void uploadData(final String del,final String add) {
        // The dialog is created before the first request so that every later callback can dismiss
        // it.
        progress = ProgressDialog.show(this, null, "正在保存数据...");
        uploadDelGroupData(del,add);
    }

    private void uploadDelGroupData(final String del,final String add) {
        params = D.getCommonParams(getApplicationContext());
        params.put("clientcode", clientcode);
        params.put("deptcode", deptcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("groupname", del);
        params.put("vipcode", mVipcode);
        params.put("type", "out");
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (!D.getSingleKey(content, "Ret_flag").equals("1")) {
                    // A refusal is routed into this handler's own onFailure, with the decoded
                    // Ret_msg as the Throwable's message, so dismissal happens in one place.
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))), content);
                    return;
                }
                // The next request is posted first; then the local rows for every original group
                // are deleted.
                uploadAddGroupData(add);
                for (int i = 0;i < curinnerlist.size();i++) {
                    delLocal(curinnerlist.get(i));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                progress.dismiss();
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.SAV_VIP_GROUP, params, handler);
    }

    private void uploadAddGroupData(final String add) {
        params = D.getCommonParams(getApplicationContext());
        params.put("clientcode", clientcode);
        params.put("deptcode", deptcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("groupname", add);
        params.put("vipcode", mVipcode);
        params.put("type", "in");
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (!D.getSingleKey(content, "Ret_flag").equals("1")) {
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))), content);
                    return;
                }
                uploadRemarkData();
                // One local row is inserted for each current member group, carrying the edited
                // remark as its name.
                for (int i = 0;i < newinnerlist.size();i++) {
                    addLocal(newinnerlist.get(i));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                progress.dismiss();
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.SAV_VIP_GROUP, params, handler);
    }

    private void uploadRemarkData() {
        params = D.getCommonParams(getApplicationContext());
        params.put("clientcode", clientcode);
        params.put("deptcode", deptcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("vipcode", mVipcode);
        // The remark is sent as typed, which may be "".
        params.put("remark", newremark);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (!D.getSingleKey(content, "Ret_flag").equals("1")) {
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))), content);
                    return;
                }
                updateCustomerGroupInfo();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                progress.dismiss();
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.SAV_VIP_REMARK, params, handler);
    }

    private void updateCustomerGroupInfo() {
        params = D.getCommonParams(getApplicationContext());
        params.put("clientcode", clientcode);
        params.put("deptcode", deptcode);
        params.put("clientoperaterid", clientoperaterid);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                JsonParser parser = new JsonParser();
                // The response is parsed without a Ret_flag check, and its VipGradePara_msg array
                // is handed to DB_Update.
                JsonArray array = ((JsonObject) parser.parse(D.decode(content))).getAsJsonArray("VipGradePara_msg");
                DB_Update.updateCustomerGroupInfo(array);
                // The local remark is written only after the group table has been refreshed.
                updateRemark(newremark);
                // A single one-second tick delays closing; onTick does nothing because the
                // interval equals the total.
                new CountDownTimer(1000,1000) {
                    @Override
                    public void onTick(long l) {

                    }

                    @Override
                    public void onFinish() {
                        progress.dismiss();
                        finish();
                    }
                }.start();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                progress.dismiss();
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_MY_VIP_GROUP, params, handler);
    }

    private void finishThis() {
        // Uses the same change test as the save button. Before loading finishes the null checks
        // fail, so the screen closes without asking.
        if (curremark != null && newremark != null && curinnerlist != null && newinnerlist != null && (!curremark.equals(newremark) || curinnerlist.hashCode() != newinnerlist.hashCode())) {
            alert = new AlertDialog.Builder(this);
            alert.setMessage("您确定放弃本次编辑吗？");
            alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Remark.this.finish();
                }
            });
            alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Avoids showing a dialog on an activity that is already closing.
            if (!isFinishing()) {
                alert.show();
            }
        } else {
            this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through finishThis so that unsaved edits prompt for confirmation.
        finishThis();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
}
