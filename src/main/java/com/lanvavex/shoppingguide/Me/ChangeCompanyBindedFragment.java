/*
 * Lists the companies the user is bound to and switches the active company when a row is tapped,
 * or at once when the hosting intent carries AutoChange 1 with a Position. A switch is a chain of
 * HTTPS posts, each started from the previous one's success handler: a certification check, then
 * user info, then customer info, then operator info, with results written to local tables through
 * DB_Update. Between these steps the chosen BindedCompanyInfo row is copied into CommonInfo URLs
 * and SelectedCompanyInfo on background threads. The flags success and isUpdating are shared with
 * a one-second polling timer and decide when the index screen opens and the app's activities are
 * exited; a refused or failed step resets them and shows a dialog.
 */
package com.lanvavex.shoppingguide.Me;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.Main.IndexActivity;
import com.lanvavex.shoppingguide.Main.LoginActivity;
import com.lanvavex.shoppingguide.Main.UpdateListener;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.DB_Update;
import com.lanvavex.shoppingguide.Utils.S;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.List;
import java.util.Map;

public class ChangeCompanyBindedFragment extends Fragment {

    /**
     * Request state shared by every step of the switch. Each step builds new params, a new handler
     * and a new client before posting, overwriting the previous step's objects. This works because
     * the steps run one after another.
     */
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;
    private RequestParams params;

    /**
     * Created only when a switch starts, so it stays null if the user never taps a row and no auto
     * switch runs; onDestroy checks for null before using it.
     */
    private ProgressDialog progress;

    private RecyclerView list_company;

    /**
     * Scratch parse results reused by the user, customer and operator steps; each success handler
     * reassigns all three before reading them.
     */
    private JsonParser parser;
    private JsonObject object;
    private JsonArray array;

    private AlertDialog.Builder alert;

    /**
     * isUpdating is set and cleared by the listener given to DB_Update.updateCustomerInfo. success
     * is set only in goIndexActivity and cleared on any failure or on destroy. The timer proceeds
     * only when success is true and isUpdating is false.
     */
    private boolean isUpdating = false;
    private boolean success = false;

    // Polls every second and opens the index screen once the switch finished and no update is running, then stops
    private CountDownTimer timer = new CountDownTimer(Long.MAX_VALUE, 1000) {
        @Override
        public void onTick(long l) {
            if (!isUpdating && success) {
                cancel();
                progress.dismiss();
                Intent intent = new Intent(getContext(), IndexActivity.class);
                startActivity(intent);
                SysApplication.getInstance().exit();
            }
        }

        @Override
        public void onFinish() {
            // Restarting on finish keeps the poll going even after the Long.MAX_VALUE countdown
            // ends; only cancel() stops it.
            this.start();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.me_bindedcompany, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewInit();
    }

    private void viewInit() {
        // The no-data hint is only ever made visible here. The list below is still set up, with
        // whatever getBindCompanyItems returns.
        if (DB_Get.isEmpty("BindedCompanyInfo")) {
            getView().findViewById(R.id.hint_nodata).setVisibility(View.VISIBLE);
        }
        list_company = (RecyclerView) getActivity().findViewById(R.id.list_binded);
        list_company.setLayoutManager(new LinearLayoutManager(getContext()));
        list_company.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getContext()).colorResId(R.color.dividercolor).sizeResId(R.dimen.dividersize).build());
        // Each adapter position is later used directly as the BindedCompanyInfo row index, so
        // getBindCompanyItems must return companies in the same order as that table.
        list_company.setAdapter(new BindedAdapter(DB_Get.getBindCompanyItems("Binded")));

        // Any exception while reading the intent extras or starting the check is caught and
        // ignored, which leaves the plain list on screen.
        try {
            // An auto switch needs AutoChange equal to 1 and a non-empty BindedCompanyInfo;
            // Position defaults to row 0 when the extra is absent.
            if (getActivity().getIntent().getIntExtra("AutoChange", 0) == 1) {
                if (!DB_Get.isEmpty("BindedCompanyInfo")) {
                    progress = ProgressDialog.show(getContext(), null, "正在准备数据...");
                    checkCertification(getActivity().getIntent().getIntExtra("Position", 0));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * First step of a switch, for row pos of BindedCompanyInfo. A Ret_flag of "1" continues the
     * chain; any other flag stops it with a dialog whose OK only closes it. A transport failure
     * repeats this same request.
     */
    private void checkCertification(final int pos) {
        params = D.getCommonParams(getContext());
        params.put("operaterid", DB_Get.getValue("BindedCompanyInfo", "OperaterID", pos));
        params.put("clientcode", DB_Get.getValue("BindedCompanyInfo", "ClienCode", pos));
        params.put("clientoperaterid", DB_Get.getValue("BindedCompanyInfo", "ClientOperaterID", pos));

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    // Reads the first element of the surplus_msg array from the decoded response
                    // body.
                    JsonObject temp = new JsonParser().parse(D.decode(content)).getAsJsonObject().get("surplus_msg").getAsJsonArray().get(0).getAsJsonObject();


                    ContentValues values = new ContentValues();
                    // Before storing, each hyphen in the returned arg is replaced and the result
                    // is MD5-hashed with D.md5. The surplus value is stored alongside it in
                    // Certification.
                    values.put("arg", D.md5(temp.get("arg").getAsString().replace("-", "+_)(*&^%")));
                    values.put("value", temp.get("surplus").getAsString());
                    DB_Update.updateValue("Certification", values);
                    U.logOut(1);
                    // Both copies run on their own unjoined threads. updateCustomerInfo later
                    // reads SelectedCompanyInfo, which updateSelectedCompanyInfo writes, so only
                    // the two-second delay below separates that write from the read.
                    updateCommonInfo(pos);
                    updateSelectedCompanyInfo(pos);
                    new CountDownTimer(2000, 1000) {
                        @Override
                        public void onTick(long l) {

                        }

                        @Override
                        public void onFinish() {
                            updateUserInfo(pos);
                        }
                    }.start();
                } else {
                    progress.dismiss();
                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setMessage(D.decode(D.getSingleKey(content, "Ret_msg")));
                    alert.setCancelable(false);
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // The polling timer is cancelled and success cleared so that no earlier switch
                    // state can open the index screen.
                    timer.cancel();
                    success = false;
                    // The progress dialog is already dismissed above; when the activity is
                    // finishing, only the alert is skipped.
                    if (getActivity().isFinishing()) {
                        //don't show
                    } else {
                        alert.show();
                    }
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // Posts the same check again for the same row at once. The progress dialog stays
                // up in the meantime.
                checkCertification(pos);
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // Timeout in milliseconds, so each step of the switch waits up to 20 seconds for a
        // response. The same value is used by every request below.
        client.setTimeout(20000);
        client.post(API.Check_Toll_Case, params, handler);
    }

    /**
     * Builds four page URLs for the chosen row, each from the server base, a typeitem value and
     * the row's IDs. For example, with ClientOperaterID 42 and ClienCode C1, WebShopUrl ends in
     * typeitem=shopweb&clientoperaterid=42&clientcode=C1. Each URL is written to its own
     * CommonInfo column.
     */
    private void updateCommonInfo(final int index) {
        new Thread() {
            @Override
            public void run() {
                final String urlapi = API.server("https://www.shop-service.example:6677/") + "DgappRedi.aspx?typeitem=";
                // The trailing ampersand joins this part to the clientcode part that follows. The
                // type strings below end in an ampersand for the same reason.
                String clientoperatorid = "clientoperaterid=" + DB_Get.getValue("BindedCompanyInfo", "ClientOperaterID", index) + "&";
                String clientcode = "clientcode=" + DB_Get.getValue("BindedCompanyInfo", "ClienCode", index);
                String type_shopmain = "shopweb&";
                String webShopUrl = urlapi + type_shopmain + clientoperatorid + clientcode;
                DB_Update.updateValue("CommonInfo", "WebShopUrl", webShopUrl);
                String type_shopinfo = "mydeptinfoweb&";
                String myshopurl = urlapi + type_shopinfo + clientoperatorid + clientcode;
                DB_Update.updateValue("CommonInfo", "MyShopUrl", myshopurl);
                String type_payroll = "mymayrollweb&";
                String mypayrollurl = urlapi + type_payroll + clientoperatorid + clientcode;
                DB_Update.updateValue("CommonInfo", "MyPayrollUrl", mypayrollurl);
                String type_salesguide = "giudeweb&";
                String salesguideurl = urlapi + type_salesguide + clientoperatorid + clientcode;
                DB_Update.updateValue("CommonInfo", "SalesGuideUrl", salesguideurl);
            }
        }.start();
    }

    /**
     * Copies 17 columns of the chosen BindedCompanyInfo row into SelectedCompanyInfo with a single
     * update. Every later step reads company and department codes from that table.
     */
    private void updateSelectedCompanyInfo(final int index) {
        new Thread() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("ClienCode", DB_Get.getValue("BindedCompanyInfo", "ClienCode", index));
                values.put("ClientName", DB_Get.getValue("BindedCompanyInfo", "ClientName", index));
                values.put("ClientKey", DB_Get.getValue("BindedCompanyInfo", "ClientKey", index));
                values.put("ClientSecret", DB_Get.getValue("BindedCompanyInfo", "ClientSecret", index));
                values.put("ClientImgUrl", DB_Get.getValue("BindedCompanyInfo", "ClientImgUrl", index));
                values.put("Tel", DB_Get.getValue("BindedCompanyInfo", "Tel", index));
                values.put("LinkMan", DB_Get.getValue("BindedCompanyInfo", "LinkMan", index));
                values.put("ClientOperaterID", DB_Get.getValue("BindedCompanyInfo", "ClientOperaterID", index));
                values.put("OperaterID", DB_Get.getValue("BindedCompanyInfo", "OperaterID", index));
                values.put("Name", DB_Get.getValue("BindedCompanyInfo", "Name", index));
                values.put("Job", DB_Get.getValue("BindedCompanyInfo", "Job", index));
                values.put("JobName", DB_Get.getValue("BindedCompanyInfo", "JobName", index));
                values.put("DeptCode", DB_Get.getValue("BindedCompanyInfo", "DeptCode", index));
                values.put("Flag", DB_Get.getValue("BindedCompanyInfo", "Flag", index));
                values.put("Movephone", DB_Get.getValue("BindedCompanyInfo", "Movephone", index));
                values.put("deptname", DB_Get.getValue("BindedCompanyInfo", "deptname", index));
                values.put("WebShopUrl", DB_Get.getValue("BindedCompanyInfo", "WebShopUrl", index));
                DB_Update.updateValue("SelectedCompanyInfo", values);
            }
        }.start();
    }

    /**
     * Second step. It posts the operator ID and the row's Movephone as UseID. On success it stores
     * ClientInfo_msg and records the check time, then moves on to the customer step.
     */
    private void updateUserInfo(final int index) {

        params = D.getCommonParams(getContext());
        params.put("OperaterID", DB_Get.getValue("BindedCompanyInfo", "OperaterID", index));
        params.put("UseID", DB_Get.getValue("BindedCompanyInfo", "Movephone", index));
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                if (D.getSingleKey(content, "Ret_flag").equals("1")) {

                    parser = new JsonParser();
                    object = (JsonObject) parser.parse(D.decode(content));
                    array = object.getAsJsonArray("ClientInfo_msg");

                    DB_Update.updateUserInfo(array);
                    // The time is stored as a string of epoch milliseconds.
                    DB_Update.updateValue("Certification", "lastcheck", "" + System.currentTimeMillis());
                    updateCustomerInfo();

                } else {
                    // Every failure from this step onward goes through showRequestFailure, whose
                    // OK logs out and opens the login screen.
                    showRequestFailure(D.decode(D.getSingleKey(content, "Ret_msg")));
                }
            }
            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                showRequestFailure(getString(R.string.networkfailure));
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_USER_INFO, params, handler);

    }

    /**
     * Third step. It uses the newly copied SelectedCompanyInfo rather than the BindedCompanyInfo
     * row, and asks for all customers with GT set to all.
     */
    private void updateCustomerInfo() {

        params = D.getCommonParams(getContext());
        params.put("clientcode", DB_Get.getValue("SelectedCompanyInfo", "ClienCode"));
        params.put("deptcode", DB_Get.getValue("SelectedCompanyInfo", "DeptCode"));
        params.put("clientoperaterid", DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID"));
        params.put("GT", "all");
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                if (D.getSingleKey(content, "Ret_flag").equals("1")) {

                    parser = new JsonParser();
                    object = (JsonObject) parser.parse(content);
                    array = object.getAsJsonArray("MyVipInFo_msg");

                    // The customer update and the operator request are both started here. The
                    // index screen waits on isUpdating, which covers the case where the customer
                    // update is still running when the operator step finishes.
                    updateState(array);
                    updateUserAvatar();
                } else {
                    showRequestFailure(D.decode(D.getSingleKey(content, "Ret_msg")));
                }
            }
            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                showRequestFailure(getString(R.string.networkfailure));
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_MY_VIP_INFO, params, handler);

    }

    /**
     * The parameter shadows the array field. Starting index 0 and the listener are handed to
     * DB_Update, and the listener's callbacks are the only writers of isUpdating.
     */
    private void updateState(JsonArray array) {
        DB_Update.updateCustomerInfo(array, 0, new UpdateListener() {
            @Override
            public void onUpdate() {
                isUpdating = true;
            }

            @Override
            public void onFinish() {
                isUpdating = false;
            }
        });
    }

    private void updateCustomerGroupInfo() {

        params = D.getCommonParams(getContext());
        params.put("clientcode", DB_Get.getValue("SelectedCompanyInfo", "ClienCode", 0));
        params.put("deptcode", DB_Get.getValue("SelectedCompanyInfo", "DeptCode", 0));
        params.put("clientoperaterid", DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID", 0));
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {

                    parser = new JsonParser();
                    object = (JsonObject) parser.parse(D.decode(content));
                    array = object.getAsJsonArray("VipGradePara_msg");

                    DB_Update.updateCustomerGroupInfo(array);
                }
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_MY_VIP_GROUP, params, handler);
    }

    /**
     * Last network step. It stores the operator's avatar URL, name and position from the first
     * OperaterInfo_msg element into UserInfo columns OperaterUrl, NikeName and dgClass. It then
     * waits three seconds before finishing.
     */
    private void updateUserAvatar() {

        params = D.getCommonParams(getContext());
        params.put("clientcode", DB_Get.getValue("SelectedCompanyInfo", "ClienCode"));
        params.put("deptcode", DB_Get.getValue("SelectedCompanyInfo", "DeptCode"));
        params.put("clientoperaterid", DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID"));

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {

                    parser = new JsonParser();
                    object = (JsonObject) parser.parse(D.decode(content));
                    array = object.getAsJsonArray("OperaterInfo_msg");

                    String imgurl = array.get(0).getAsJsonObject().get("OperaterUrl").getAsString();
                    String username = array.get(0).getAsJsonObject().get("Name").getAsString();
                    String job = array.get(0).getAsJsonObject().get("position").getAsString();
                    DB_Update.updateValue("UserInfo", "OperaterUrl", imgurl);
                    DB_Update.updateValue("UserInfo", "NikeName", username);
                    DB_Update.updateValue("UserInfo", "dgClass", job);

                    //gotoHome
                    new CountDownTimer(3000, 1000) {
                        @Override
                        public void onTick(long l) {

                        }

                        @Override
                        public void onFinish() {
                            goIndexActivity();
                        }
                    }.start();


                } else {
                    showRequestFailure(D.decode(D.getSingleKey(content, "Ret_msg")));
                }
            }
            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                showRequestFailure(getString(R.string.networkfailure));
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_OPERATER_INFO, params, handler);
    }

    /**
     * Marks the switch done and resets the COMM_HEAD and COMM_POST entries to an empty JSON object
     * and an empty array. It then starts the poll; the first tick with isUpdating false opens the
     * index screen, usually within one second.
     */
    private void goIndexActivity() {
        success = true;
        S.put(getContext(), "COMM_HEAD", "{}");
        S.put(getContext(), "COMM_POST", "[]");
        timer.start();
    }

    private void goLoginActivity() {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Stops the switch after a refused or failed step and shows the message. On these steps the OK
     * button leads to the login screen. After a certification failure, OK only closes the dialog.
     */
    private void showRequestFailure(String message) {
        progress.dismiss();
        timer.cancel();
        success = false;
        // The dialog is dismissed, the timer cancelled and success cleared even when the activity
        // is finishing; only the alert itself is skipped.
        if (getActivity().isFinishing()) {
            return;
        }
        alert = new AlertDialog.Builder(getContext());
        alert.setMessage(message);
        alert.setCancelable(false);
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                U.logOut(0);
                goLoginActivity();
            }
        });
        alert.show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A showing progress dialog means a switch was still in progress. That switch is abandoned
        // by clearing success and logging out with code 0.
        if (progress != null) {
            if (progress.isShowing()) {
                success = false;
                U.logOut(0);
                progress.dismiss();
            }
        }
        // Cancelling the timer stops its ticks from starting IndexActivity through this fragment
        // after it is destroyed.
        timer.cancel();
        super.onDestroy();
    }

    private class BindedAdapter extends RecyclerView.Adapter<BindedViewHolder> {

        /**
         * Each map supplies the companyname, deptname and avatar values for one row.
         */
        private List<Map<String, String>> data;

        public BindedAdapter(List<Map<String, String>> data) {
            this.data = data;
        }

        @Override
        public BindedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BindedViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.me_bindedcompany_list, parent, false));
        }

        @Override
        public void onBindViewHolder(BindedViewHolder holder, final int position) {
            holder.text_companyname.setText(data.get(position).get("companyname"));
            holder.text_deptname.setText(data.get(position).get("deptname"));
            U.displayAvatar(holder.image_avatar, data.get(position).get("avatar"));
            // The captured position is the row index passed to checkCertification. A tap is
            // ignored when BindedCompanyInfo is empty.
            holder.layout_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!DB_Get.isEmpty("BindedCompanyInfo")) {
                        progress = ProgressDialog.show(getContext(), null, "正在准备数据...");
                        checkCertification(position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    /**
     * Looks up the four row views once per inflated item so that binding only sets their content.
     */
    private class BindedViewHolder extends RecyclerView.ViewHolder {

        private ImageView image_avatar;
        private TextView text_companyname;
        private TextView text_deptname;
        private RelativeLayout layout_content;

        public BindedViewHolder(View itemView) {
            super(itemView);
            this.image_avatar = (ImageView) itemView.findViewById(R.id.image_avatar);
            this.text_companyname = (TextView) itemView.findViewById(R.id.text_companyname);
            this.text_deptname = (TextView) itemView.findViewById(R.id.text_deptname);
            this.layout_content = (RelativeLayout) itemView.findViewById(R.id.layout_content);
        }
    }

}
