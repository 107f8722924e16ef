/*
 * Screen for editing an existing customer group or creating a new one, showing the members as a
 * four-column grid of avatars followed by an "add" tile and a "delete" tile. The members come from
 * the local database or from the launching intent into oridata, and the adapter edits a copy,
 * newdata; save and back compare the two. Saving an edit posts a delete and then an insert of the
 * group to the same endpoint, and creating posts only the insert; deleting posts only the delete.
 * After that, the group list is downloaded into the local database (and, after a save, the group's
 * members too) before the screen closes. Each step starts from the previous request's success
 * callback, and each network failure offers a retry dialog. The screen can also open a group chat,
 * or book an appointment for the initial members on a chosen date.
 */
package com.lanvavex.shoppingguide.Customer;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.Customer.chatting.CustomerGroupChattingActivity;
import com.lanvavex.shoppingguide.Message.chatting.ChattingActivity;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.DB_Update;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.T;
import com.lanvavex.shoppingguide.Utils.U;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerGroupDetail extends AppCompatActivity{

    private EditText input_groupname;
    private RecyclerView list;

    private Button action_groupsend;
    private Button action_groupappointment;
    private TextView image_save;
    private TextView image_delete;
    private ImageView image_goback;
    private TextView text_title;

    private ScrollView scrollView;
    /**
     * oridata is the list as loaded, with the two tile entries appended; newdata starts as a copy
     * of it and takes all adds and removals, so the last two entries of both are always the add
     * and delete tiles.
     */
    private List<Map<String, Object>> oridata, newdata;
    private Bundle bundle;
    /**
     * vipcodes is the comma-joined member code list built once in dataInit and used for
     * appointments; oldname is the group name the screen was opened with and is the name sent when
     * deleting.
     */
    private String oldname, newname, vipcodes;
    private String clientcode, deptcode, clientoperaterid;
    private ProgressDialog progress;

    /**
     * The request objects are replaced before every request, so only the most recent call's
     * params, client and handler are held here.
     */
    private RequestParams params;
    private AsyncHttpClient client;
    private AsyncHttpResponseHandler handler;
    private AlertDialog.Builder alert;
    /**
     * Collects the member codes sent to the server when saving or deleting; makeData appends to
     * it.
     */
    private ArrayList<String> membercode;

    /**
     * Static, so it is shared by every instance of this screen and holds the mode of the one
     * opened most recently; the code checks for "EDITMEMBER" and "ADDGROUP".
     */
    private static String ACTION;

    /**
     * These values serve as the operation type passed to makeData and deleteGroup, and G_ADD is
     * also the request code for the member picker; the value 1 in updateCustomerGroupInfo matches
     * G_DELETE.
     */
    private static final int G_UPDATE = 0, G_DELETE = 1, G_ADD = 3;

    private MyAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_group_detail);
        SysApplication.getInstance().addActivity(this);
        veriableInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    /**
     * Reads the mode, account codes and group name from the intent, loads the members, then builds
     * the views before the data, since dataInit ends by attaching the adapter to the list found in
     * viewInit.
     */
    private void veriableInit() {
        ACTION = getIntent().getStringExtra("ACTION");
        bundle = getIntent().getExtras();
        clientcode = bundle.getString("clientcode");
        deptcode = bundle.getString("deptcode");
        clientoperaterid = bundle.getString("clientoperaterid");
        oldname = bundle.getString("groupname");
        // The rest of the screen expects one of these two modes, because oridata is only assigned
        // in these branches and is used right after.
        if (ACTION.equals("EDITMEMBER"))
            oridata = DB_Get.getCustomerGroupMember(oldname);
        else if (ACTION.equals("ADDGROUP")) {
            oridata = (List<Map<String, Object>>)getIntent().getSerializableExtra("DATA");
        }
        // The add and delete tiles are appended after the real members, so positions size-2 and
        // size-1 are reserved for them everywhere below.
        oridata.addAll(getAddDelButton());
        membercode = new ArrayList<>();
        viewInit();
        dataInit();
    }

    /**
     * Wires the toolbar and action buttons; the title, the name field and the visibility of the
     * delete button depend on the mode.
     */
    private void viewInit() {
        action_groupsend = (Button) findViewById(R.id.action_groupsend);
        action_groupsend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomerGroupDetail.this, CustomerGroupChattingActivity.class);
                Bundle bundle = new Bundle();
                // Passes the current working list, tile entries included, to the group chat
                // screen.
                bundle.putSerializable("ORIDATA", (Serializable) newdata);
                bundle.putString("GROUPNAME", oldname);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        action_groupappointment = (Button) findViewById(R.id.action_groupappointment);
        action_groupappointment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalendar();
            }
        });
        list = (RecyclerView) findViewById(R.id.list_member);
        list.requestFocus();
        scrollView = (ScrollView) findViewById(R.id.scrollview);
        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        image_save = (TextView) findViewById(R.id.text_pos1);
        image_delete = (TextView) findViewById(R.id.text_pos2);
        input_groupname = (EditText) findViewById(R.id.input_groupname);

        // In edit mode the name field is prefilled; in create mode it starts empty and takes focus
        // so the name can be typed at once.
        if (ACTION.equals("EDITMEMBER")) {
            text_title.setText("分组成员");
            input_groupname.setText(oldname);
        } else if (ACTION.equals("ADDGROUP")) {
            text_title.setText("新建分组");
            input_groupname.setText("");
            input_groupname.requestFocus();
        }

        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishThis();
            }
        });

        image_save.setVisibility(View.VISIBLE);
        image_save.setText("保存");
        image_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newname = input_groupname.getText().toString();
                // List.hashCode depends on the elements, so the hashes match while newdata holds
                // the same maps in the same order as oridata; nothing is done unless the members
                // or the name have changed.
                if (newdata.hashCode() != oridata.hashCode() || !input_groupname.getText().toString().equals(oldname)) {
                    A.hideKeyboard(input_groupname);
                    // Only ASCII spaces are removed before the empty check, so a name made only of
                    // spaces triggers the warning dialog.
                    if (!newname.replace(" ", "").equals("")) {
                        if (ACTION.equals("EDITMEMBER"))
                            makeData(G_UPDATE);
                        else
                            makeData(G_ADD);
                    } else {
                        alert = new AlertDialog.Builder(CustomerGroupDetail.this);
                        alert.setMessage("请填写正确的分组名。");
                        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                input_groupname.requestFocus();
                                A.showKeyboard(input_groupname);
                            }
                        });
                        // Every dialog here is shown only while the activity is not finishing,
                        // because showing one on a closing activity can throw.
                        if (!isFinishing()) {
                            alert.show();
                        }
                    }
                }
            }
        });

        // The delete button is made visible only for an existing group, so in create mode it stays
        // in its layout-defined visibility.
        if (ACTION.equals("EDITMEMBER"))
            image_delete.setVisibility(View.VISIBLE);
        image_delete.setText("删除");
        image_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                A.hideKeyboard(input_groupname);
                alert = new AlertDialog.Builder(CustomerGroupDetail.this);
                alert.setMessage("您确定删除这个分组吗？");
                alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        makeData(G_DELETE);
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if (!isFinishing()) {
                    alert.show();
                }
            }
        });
    }

    /**
     * Copies oridata into a fresh list, so adds and removals made through the adapter leave
     * oridata untouched and the change check in save and back still works.
     */
    private void dataInit() {
        newdata = new ArrayList<>();
        newdata.addAll(oridata);
        ArrayList<String> temp = new ArrayList<>();
        // The bound size()-2 skips the two tile entries at the end.
        for (int i = 0; i < newdata.size() - 2; i++) {
            temp.add((String) newdata.get(i).get("vipcode"));
        }
        // With codes V1 and V2, temp.toString() gives "[V1, V2]", and stripping brackets and
        // spaces leaves "V1,V2"; it is computed once here, so later edits to the list do not
        // change it.
        vipcodes = temp.toString().replace("[", "").replace("]", "").replace(" ", "");
        controllerInit();
    }
    private void controllerInit () {
        adapter = new MyAdapter();
        list.setHasFixedSize(false);
        // Four columns; the grid flows the members and then the two tiles row by row.
        GridLayoutManager manager = new GridLayoutManager(this, 4);
        list.setLayoutManager(manager);
        list.setAdapter(adapter);
        // Touching the grid moves focus away from the name field, hides the keyboard and hides
        // every remove badge; returning false lets the list still scroll and dispatch clicks.
        list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                list.requestFocus();
                A.hideKeyboard(input_groupname);
                adapter.hideRemoveButton();
                return false;
            }
        });
        list.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus, for example when the name field is tapped, also hides the remove
                // badges.
                if (!hasFocus) adapter.hideRemoveButton();
            }
        });
        input_groupname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) adapter.hideRemoveButton();
            }
        });
        // Touching the surrounding scroll area only moves focus and hides the keyboard; the badges
        // are left as they are.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                list.requestFocus();
                A.hideKeyboard(input_groupname);
                return false;
            }
        });
    }

    /**
     * Builds the two entries shown as the last tiles: "add" then "del", each with an empty name;
     * onBindViewHolder passes the img value to the avatar loader.
     */
    private List<Map<String, Object>> getAddDelButton() {
        List<Map<String, Object>> listAddDel = new ArrayList<>();
        Map<String, Object> map = new HashMap<>();
        map.put("img", "add");
        map.put("username", "");
        listAddDel.add(map);
        Map<String, Object> map1 = new HashMap<>();
        map1.put("img", "del");
        map1.put("username", "");
        listAddDel.add(map1);
        return listAddDel;
    }

    private void goChatActivity(Bundle bundle) {
        Intent intent = new Intent(getApplicationContext(), ChattingActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Opens the member picker, passing the codes already in the group so they can be left out; the
     * result comes back in onActivityResult under G_ADD.
     */
    private void goCustomerGroupSelectActivity() {
        Intent intent = new Intent(this, GroupSelect.class);
        String vipcodeNotIn = "";
        // With codes V1 and V2 the string becomes "'V1', 'V2', 'V2'": each code gets a trailing
        // comma and the last is then appended once more without one. With no members the string
        // stays empty.
        for (int i = 0; i < newdata.size() - 2; i++) {
            String vipcode = newdata.get(i).get("vipcode").toString();
            vipcodeNotIn += ("'" + vipcode + "', ");
            if (i == newdata.size() - 3)
                vipcodeNotIn += ("'" + vipcode + "'");
        }
        intent.putExtra("vipcodeNotIn", vipcodeNotIn);
        intent.putExtra("ACTION", "ADDMEMBER");
        startActivityForResult(intent, G_ADD);
    }

    /**
     * Closes straight away when nothing has changed, using the same test as save; otherwise it
     * asks for confirmation before discarding the edits.
     */
    private void finishThis() {
        A.hideKeyboard(input_groupname);
        list.requestFocus();
        if (newdata.hashCode() == oridata.hashCode() && input_groupname.getText().toString().equals(oldname)) {
            finish();
        } else {
            alert = new AlertDialog.Builder(this);
            alert.setMessage("您确定放弃本次编辑吗？");
            alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if (!isFinishing()) {
                alert.show();
            }
        }
    }

    /**
     * Gathers the member codes (skipping the two tiles) and sends the request for the chosen
     * operation; every operation, delete included, is refused when the group has no members.
     */
    private void makeData(int type) {
        for (int i = 0; i < newdata.size() - 2; i++)
            membercode.add((String) newdata.get(i).get("vipcode"));
        if (membercode.size() != 0) {
            if (type == G_UPDATE)
                deleteGroup(G_UPDATE, oldname, newname, membercode);
            else if (type == G_DELETE)
                deleteGroup(G_DELETE, oldname, null, null);
            else if (type == G_ADD)
                addGroup(newname, membercode);
        } else {
            alert = new AlertDialog.Builder(CustomerGroupDetail.this);
            alert.setCancelable(false);
            alert.setMessage("请保证分组中至少有一个成员。");
            alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if (!isFinishing()) {
                alert.show();
            }
        }
    }


    /**
     * Handles both delete and update: both post type "del" for the old group name, and for an
     * update the success callback then re-inserts the group under the new name with the new
     * members. For a delete, newname and membercode are null.
     */
    private void deleteGroup(final int type, final String oldname, final String newname, final ArrayList<String> membercode) {
        String message = null;
        if (type == G_UPDATE)
            message = "正在更新分组...";
        else if (type == G_DELETE)
            message = "正在删除分组...";
        // The progress dialog opened here stays up through the chained requests and is dismissed
        // only at their end or on an error.
        progress = ProgressDialog.show(this, null, message);
        params = D.getCommonParams(getApplicationContext());
        params.put("ClientCode", clientcode);
        params.put("DeptCode", deptcode);
        params.put("ClientOperaterID", clientoperaterid);
        params.put("GroupName", oldname);
        params.put("VipCode", membercode);
        params.put("type", "del");
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Ret_flag is read from the raw response, while Ret_msg is read after D.decode.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    if (type == G_UPDATE)
                        addGroup(newname, membercode);
                    else if (type == G_DELETE) {
                        // A CountDownTimer with equal duration and interval calls onFinish once
                        // after half a second, delaying the refresh; onTick does nothing.
                        new CountDownTimer(500, 500) {
                            @Override
                            public void onTick(long l) {
                            }

                            @Override
                            public void onFinish() {
                                // Type 1 makes updateCustomerGroupInfo close the screen after
                                // storing the group list, without fetching members.
                                updateCustomerGroupInfo(1, newname);
                            }
                        }.start();
                    }
                } else {
                    progress.dismiss();
                    T.showShort(getApplicationContext(), D.getSingleKey(D.decode(content), "Ret_msg"));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // Retry calls deleteGroup again with the same arguments, which opens a new
                // progress dialog; "exit" closes the screen without saving.
                progress.dismiss();
                AlertDialog.Builder alert = new AlertDialog.Builder(CustomerGroupDetail.this);
                alert.setMessage(R.string.networkfailure);
                alert.setCancelable(false);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteGroup(type, oldname, newname, membercode);
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                if (!isFinishing()) {
                    alert.show();
                }
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.SAV_VIP_GROUP, params, handler);
    }

    /**
     * Posts type "in" with the group name and member codes, used both for a new group and for the
     * second half of an update. On success the local group list is refreshed, and then that
     * group's members.
     */
    private void addGroup(final String groupName, final ArrayList<String> membercode) {
        // A progress dialog is opened only in create mode; in edit mode the one from deleteGroup
        // is still showing and is reused until the chain ends.
        if (ACTION.equals("ADDGROUP"))
            progress = ProgressDialog.show(this, null, "正在新建分组...");
        params = D.getCommonParams(getApplicationContext());
        params.put("ClientCode", clientcode);
        params.put("DeptCode", deptcode);
        params.put("ClientOperaterID", clientoperaterid);
        params.put("GroupName", groupName);
        params.put("VipCode", membercode);
        params.put("type", "in");
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long l) {
                        }

                        @Override
                        public void onFinish() {
                            // G_UPDATE is 0, which makes updateCustomerGroupInfo go on to download
                            // this group's members.
                            updateCustomerGroupInfo(G_UPDATE, groupName);
                        }
                    }.start();
                } else {
                    progress.dismiss();
                    T.showShort(getApplicationContext(), D.getSingleKey(D.decode(content), "Ret_msg"));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                if (ACTION.equals("ADDGROUP"))
                    progress.dismiss();
                AlertDialog.Builder alert = new AlertDialog.Builder(CustomerGroupDetail.this);
                alert.setMessage(R.string.networkfailure);
                alert.setCancelable(false);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addGroup(groupName, membercode);
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                if (!isFinishing()) {
                    alert.show();
                }
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.SAV_VIP_GROUP, params, handler);
    }

    /**
     * Downloads the group list and writes its "VipGradePara_msg" array into the local database.
     * type 1 then closes the screen after half a second; type 0 goes on to fetch the members of
     * groupName.
     */
    private void updateCustomerGroupInfo(final int type, final String groupName) {
        params = D.getCommonParams(getApplicationContext());
        // This endpoint takes lowercase key names, unlike the group save request above.
        params.put("clientcode", clientcode);
        params.put("deptcode", deptcode);
        params.put("clientoperaterid", clientoperaterid);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonArray array = ((JsonObject) parser.parse(D.decode(content))).getAsJsonArray("VipGradePara_msg");
                    DB_Update.updateCustomerGroupInfo(array);
                    if (type == 1) {
                        new CountDownTimer(500, 500) {
                            @Override
                            public void onTick(long l) {
                            }

                            @Override
                            public void onFinish() {
                                progress.dismiss();
                                finish();
                            }
                        }.start();
                    } else if (type == 0)
                        updateCustomerGroupMember(groupName);
                } else {
                    progress.dismiss();
                    finish();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // The retry repeats only this refresh, since the save or delete before it has
                // already succeeded on the server.
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(CustomerGroupDetail.this);
                alert.setMessage(R.string.networkfailure);
                alert.setCancelable(false);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateCustomerGroupInfo(type, groupName);
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                if (!isFinishing()) {
                    alert.show();
                }
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_MY_VIP_GROUP, params, handler);
    }

    /**
     * Downloads the members of one group (stat "1") and writes its "MyVipInFo_msg" array into the
     * local database, then closes the screen after half a second; it is the last step of saving.
     */
    private void updateCustomerGroupMember(final String groupname) {
        params = D.getCommonParams(getApplicationContext());
        params.put("clientcode", clientcode);
        params.put("deptcode", deptcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("groupname", groupname);
        params.put("stat", "1");
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonArray array = ((JsonObject) parser.parse(D.decode(content))).getAsJsonArray("MyVipInFo_msg");
                    DB_Update.updateCustomerGroupMember(array);
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long arg0) {

                        }

                        @Override
                        public void onFinish() {
                            progress.dismiss();
                            finish();
                        }
                    }.start();
                } else {
                    progress.dismiss();
                    finish();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(CustomerGroupDetail.this);
                alert.setMessage(R.string.networkfailure);
                alert.setCancelable(false);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateCustomerGroupMember(groupname);
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                if (!isFinishing()) {
                    alert.show();
                }
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_MY_VIP_GROUPLIST, params, handler);
    }

    @Override
    public void onBackPressed() {
        finishThis();
    }

    /**
     * Opens a date picker starting on today's date and books an appointment for the chosen date if
     * it is not in the past.
     */
    private void showCalendar() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        final String date = fmt.format(new Date());
        final int year = Integer.parseInt(date.substring(0, 4));
        // The "MM" part is 1-based, while DatePickerDialog and Calendar count months from 0, so
        // one is subtracted.
        final int month = Integer.parseInt(date.substring(4, 6)) - 1;
        final int day = Integer.parseInt(date.substring(6, 8));
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, monthOfYear, dayOfMonth);

                SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
                final String newdate = fmt.format(calendar.getTime());
                // Both strings are fixed-width year-month-day digits, so comparing them as
                // integers matches date order; today itself is allowed.
                int cur = Integer.parseInt(date);
                int set = Integer.parseInt(newdate);
                if (cur > set) {
                    T.showShort(getApplicationContext(), "只允许预约到今天及之后的日期");
                } else {
                    // Books for vipcodes, the member list as it was when the screen opened.
                    makeAppointment(vipcodes, newdate);
                }
            }
        };
        DatePickerDialog dialog = new DatePickerDialog(this, listener, year, month, day);
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Posts one appointment for all given member codes on the given day; the dialog is shown when
     * the request starts and dismissed in onFinish, which runs after success or failure.
     */
    private void makeAppointment(String vipcode, String day) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage("正在提交数据...");
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("day", day);
        params.put("vipcode", vipcode);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                if (!isFinishing()) {
                    dialog.show();
                }
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (!D.getSingleKey(content, "Ret_flag").equals("1")) {
                    // A failed request shows the server's message; onFailure shows nothing beyond
                    // dismissing the dialog.
                    T.showShort(getApplicationContext(), D.getSingleKey(D.decode(content), "Ret_msg"));
                } else {
                    T.showShort(getApplicationContext(), "预约创建成功");
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dialog.dismiss();
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.SAV_VIP_BESPEAK, params, handler);
    }

    /**
     * Only the member picker result (G_ADD) is handled; results for the chat screen's request code
     * 0 are ignored, as are cancelled results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 结果码
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case G_ADD:
                    List<Map<String, Object>> returnData = (List<Map<String, Object>>) data.getSerializableExtra("DATA");
                    // Inserts the picked members before the two tile entries, which keeps them
                    // last.
                    newdata.addAll(newdata.size() - 2, returnData);
                    adapter.notifyDataSetChanged();
                    adapter.notifyItemRangeChanged(0, newdata.size());
                    break;
            }
        }
    }

    /**
     * Grid adapter over newdata; the last two positions are the add tile and the delete tile, and
     * each other position is a member that opens a chat when tapped.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {

        /**
         * Holds the measured height of the most recently drawn item, set from each holder's
         * pre-draw listener.
         */
        public int itemHeight;

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            View v = inflater.inflate(R.layout.customer_group_member_list, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // Tile entries carry "add" or "del" as img and an empty name; member entries carry
            // their own avatar and name.
            String avatar = (String) newdata.get(position).get("img");
            String name = (String) newdata.get(position).get("username");
            U.displayAvatar(holder.image_avatar, avatar);
            holder.text_name.setText(name);

            holder.layout_member.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press on either tile is not consumed; on a member it shows the remove
                    // badges.
                    if (position == getItemCount() - 2 || position == getItemCount() - 1)
                        return false;
                    showRemoveButton();
                    return true;
                }
            });
            holder.layout_member.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The add tile opens the member picker; the delete tile shows the remove
                    // badges; a member opens a chat with its name, card id and code.
                    if (position == getItemCount() - 2) {
                        goCustomerGroupSelectActivity();
                    } else if (position == getItemCount() - 1) {
                        showRemoveButton();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("UserName", (String)newdata.get(position).get("username"));
                        bundle.putString("VipCardID", (String)newdata.get(position).get("vipcardid"));
                        bundle.putString("vipcode", (String)newdata.get(position).get("vipcode"));
                        goChatActivity(bundle);
                    }
                }
            });
            holder.image_remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position was captured when the row was bound, so notifyItemRangeChanged
                    // follows the removal to rebind the later rows with their shifted positions.
                    newdata.remove(position);
                    adapter.notifyItemRemoved(position);
                    adapter.notifyItemRangeChanged(position, getItemCount());
                    hideRemoveButton();
                }
            });
        }

        @Override
        public int getItemCount() {
            return newdata.size();
        }

        /**
         * Shows the remove badge on the attached rows, at most as many as there are members, so
         * the two tile rows are skipped only while the child order follows the adapter order.
         */
        void showRemoveButton() {
            for (int i = 0; i < Math.min(getItemCount() - 2, list.getChildCount()); i++) {
                list.getChildAt(i).findViewById(R.id.image_remove).setVisibility(View.VISIBLE);
            }
        }

        /**
         * Hides the badge on every attached row, tiles included; rows not on screen are not
         * touched.
         */
        void hideRemoveButton() {
            for (int i = 0; i < list.getChildCount(); i++) {
                list.getChildAt(i).findViewById(R.id.image_remove).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the views of one grid cell: the avatar, the name, the tappable frame and the remove
     * badge.
     */
    private class MyViewHolder extends RecyclerView.ViewHolder {

        final FrameLayout layout_member;
        final ImageView image_avatar, image_remove;
        final TextView text_name;

        MyViewHolder(View itemView) {
            super(itemView);
            image_avatar = (ImageView) itemView.findViewById(R.id.image_avatar);
            text_name = (TextView) itemView.findViewById(R.id.text_name);
            layout_member = (FrameLayout) itemView.findViewById(R.id.layout_member);
            image_remove = (ImageView) itemView.findViewById(R.id.image_remove);
            // Runs before every draw of the row and records its measured height; returning true
            // lets the draw go ahead.
            itemView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    adapter.itemHeight = layout_member.getMeasuredHeight();
                    return true;
                }
            });
        }
    }
}
