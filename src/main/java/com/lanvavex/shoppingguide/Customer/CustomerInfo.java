/*
 * Fragment that shows one customer's detail fields, read from the "DETAIL" bundle of the hosting
 * activity's intent. It lets the user set a missing birthday, set or change the address through a
 * three-level region picker built from an asset JSON file, and edit, flag or call the phone
 * number. onCreateView reads the company codes, then onActivityCreated binds the views before
 * variableInit fills them through viewInit. Birthday and address changes go to API.UP_VIP_DATUM
 * through updateRemote. Phone changes go to API.UP_VIP_MOVE_PHONE through setPhoneNumber and, on
 * success, are also written to the local CustomerInfo table. The intent extra "CANFAV" (default 1)
 * decides whether birthday and address can be edited.
 */
package com.lanvavex.shoppingguide.Customer;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.Customer.main.experience.CustomerExperience;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.DB_Update;
import com.lanvavex.shoppingguide.Utils.U;
import com.lanvavex.shoppingguide.Utils.T;
import com.lanvavex.shoppingguide.View.LocationBean;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.util.ArrayList;

public class CustomerInfo extends Fragment implements View.OnClickListener{
    private static String VIPCARDID;

    private TextView text_name;
    private TextView text_nickname;
    private TextView text_vipcardid;
    private TextView text_viplevel;
    private TextView text_birthday;
    private TextView text_points;
    private TextView text_returnprofit;
    private TextView text_topupcard;
    private TextView text_discountcoupon;
    private TextView text_tel;
    private ImageView image_tel;
    private TextView text_address;
    private TextView text_remark;

    private RelativeLayout layout_point;
    private RelativeLayout layout_profit;
    private RelativeLayout layout_topup;
    private RelativeLayout layout_tel;

    private OptionsPickerView picker;

    private ArrayList<LocationBean> provinces;
    private ArrayList<ArrayList<LocationBean>> citys;
    private ArrayList<ArrayList<ArrayList<LocationBean>>> districts;

    /**
     * Company identifiers from the SelectedCompanyInfo table, read once in onCreateView and sent
     * with every phone request.
     */
    private String deptcode, clientcode, clientoperaterid;
    private String name, nickname, vipcardid, tel, viplevel, birthday, birthdaytype, vipcode, address;
    /**
     * Each "_a" value is shown as the available amount and each "_b" value as the occupied amount
     * on the same row.
     */
    private String points_a, points_b, returnprofit_a, returnprofit_b, topupcard_a, topupcard_b, discountcoupon;
    /**
     * A value of 1 adds the call option and a "mark invalid" option to the phone menu. The tel
     * icon is visible only when this is 0 and the number is non-empty.
     */
    private int telflag;

    /**
     * Reassigned on every setPhoneNumber call, so they only hold the most recent phone request.
     */
    private RequestParams params;
    private AsyncHttpClient client;
    private AsyncHttpResponseHandler handler;

    private static final String TABLE = "CustomerDetail";
    private static final String WHEREKEY = "vipcardid = ?";

    /**
     * Pads to two digits for the yyyy-MM-dd form: 3 becomes "03", 12 stays "12".
     */
    private static String numFix(int num){
        return num <= 9 ? "0" + num : "" + num;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read here, before any view exists, because setPhoneNumber relies on these fields rather
        // than reading them again.
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        return inflater.inflate(R.layout.customer_detail_info_content, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before variableInit, because viewInit writes into the views that controllerInit
        // looks up. Both need getView(), which is available only after onCreateView has returned
        // the layout.
        controllerInit();
        variableInit();
    }

    private void controllerInit(){
        text_name = (TextView)getView().findViewById(R.id.text_name);
        text_nickname = (TextView)getView().findViewById(R.id.text_nickname);
        text_vipcardid = (TextView)getView().findViewById(R.id.text_vipcardid);
        text_viplevel = (TextView)getView().findViewById(R.id.text_viplevel);
        text_birthday = (TextView)getView().findViewById(R.id.text_birthday);
        text_points = (TextView)getView().findViewById(R.id.text_points);
        text_returnprofit = (TextView)getView().findViewById(R.id.text_returnprofit);
        text_topupcard = (TextView)getView().findViewById(R.id.text_topupcard);
        text_discountcoupon = (TextView)getView().findViewById(R.id.text_discountcoupon);
        text_tel = (TextView)getView().findViewById(R.id.text_tel);
        image_tel = (ImageView)getView().findViewById(R.id.image_tel);
        text_address = (TextView)getView().findViewById(R.id.text_address);

        layout_point = (RelativeLayout)getView().findViewById(R.id.layout_point);
        layout_profit = (RelativeLayout)getView().findViewById(R.id.layout_profit);
        layout_topup = (RelativeLayout)getView().findViewById(R.id.layout_topup);
        layout_tel = (RelativeLayout)getView().findViewById(R.id.layout_tel);

        layout_point.setOnClickListener(this);
        layout_profit.setOnClickListener(this);
        layout_topup.setOnClickListener(this);
        layout_tel.setOnClickListener(this);

        // Created once and reused; selectAddress reloads its data on every call.
        picker = new OptionsPickerView<>(getContext());
    }

    private void variableInit(){
        // The "DETAIL" bundle must exist. The birthday, birthdaytype, tel and address strings must
        // be present, because viewInit and onClick call methods on them directly.
        Bundle bundle = getActivity().getIntent().getBundleExtra("DETAIL");

        name = bundle.getString("name");
        nickname = bundle.getString("nickname");
        vipcardid = bundle.getString("vipcardid");
        viplevel = bundle.getString("viptype");
        birthday = bundle.getString("birthday");
        birthdaytype = bundle.getString("birthdaytype");

        points_a = bundle.getString("kyjf");
        points_b = bundle.getString("zyjf");
        returnprofit_a = bundle.getString("kyfl");
        returnprofit_b = bundle.getString("zyfl");
        topupcard_a = bundle.getString("kycz");
        topupcard_b = bundle.getString("zycz");
        discountcoupon = bundle.getString("poscount");

        tel = bundle.getString("contacttel");
        // Bundle.getInt returns 0 when the key is absent, so a missing flag is treated like 0 and
        // makes the icon visible.
        telflag = bundle.getInt("movephoneflag");
        address = bundle.getString("homeaddr");

        vipcode = bundle.getString("vipcode");

        viewInit();
    }

    private void viewInit(){
        text_name.setText(name);
        text_nickname.setText(nickname);
        text_vipcardid.setText(vipcardid);
        text_viplevel.setText(viplevel);
        // "0", "1900-01-01" or a blank string all count as no birthday. The birthday becomes
        // clickable only while CANFAV is 1; otherwise a grey placeholder is shown.
        if(birthday.equals("0") || birthday.equals("1900-01-01") || birthday.replace(" ", "").equals("")){
            if(getActivity().getIntent().getIntExtra("CANFAV", 1) == 1){
                text_birthday.setText("点击设置");
                text_birthday.setTextColor(getResources().getColor(R.color.colorAccent));
                text_birthday.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectDate();
                    }
                });
            }
            else{
                text_birthday.setText("未填写");
                text_birthday.setTextColor(getResources().getColor(R.color.grey_600));
            }
        }
        else{
            // Only birthdaytype "0" gets the solar-calendar suffix; any other value is labelled
            // lunar.
            if(birthdaytype.equals("0"))
                text_birthday.setText(birthday + "(阳历)");
            else
                text_birthday.setText(birthday + "(农历)");
        }
        // For example, points_a "120" and points_b "30" display as "可用 120 | 占用 30".
        text_points.setText("可用 " + points_a + " | " + "占用 " + points_b);
        text_returnprofit.setText("可用 " + returnprofit_a + " | " + "占用 " + returnprofit_b);
        text_topupcard.setText("可用 " + topupcard_a + " | " + "占用 " + topupcard_b);
        text_discountcoupon.setText(discountcoupon);
        // An empty number shows the accent-coloured prompt. Taps are handled by layout_tel in
        // onClick, not by the text view.
        text_tel.setText(tel.equals("") ? "点击设置" : tel);
        text_tel.setTextColor(tel.equals("") ? getResources().getColor(R.color.colorAccent) : getResources().getColor(R.color.grey_600));
        // Nested ternary: hidden for an empty number, otherwise visible only when telflag is 0.
        image_tel.setVisibility(tel.equals("") ? View.GONE : telflag == 0 ? View.VISIBLE : View.GONE);

        // Unlike the birthday, a non-blank address stays clickable when CANFAV is 1, so an
        // existing address can be replaced.
        if(address.replace(" ", "").equals("")){
            if(getActivity().getIntent().getIntExtra("CANFAV", 1) == 1){
                text_address.setText("点击设置");
                text_address.setTextColor(getResources().getColor(R.color.colorAccent));
                text_address.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectAddress();
                    }
                });
            }
            else{
                text_address.setText("未填写");
                text_address.setTextColor(getResources().getColor(R.color.grey_600));
            }
        }
        else {
            text_address.setText(address);
            if(getActivity().getIntent().getIntExtra("CANFAV", 1) == 1){
                text_address.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectAddress();
                    }
                });
            }
        }
    }

    private void selectDate(){
        // The chosen index (0 for solar, 1 for lunar) travels through the date listener into
        // showConfirmAlert as its type.
        final CharSequence[] items = {"阳历", "农历"};
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        showConfirmAlert(year, monthOfYear, dayOfMonth, which);
                    }
                };
                // Opens at 1 January 1985; DatePickerDialog months are zero-based, so 0 is
                // January.
                DatePickerDialog date = new DatePickerDialog(getContext(), listener, 1985, 0, 1);
                date.show();
            }
        });
        if(!getActivity().isFinishing())
            alert.show();
    }

    private void showConfirmAlert(int year, int month, int day, final int type){
        // Builds two forms: a display string with a one-based month, and a zero-padded wire
        // string. For year 1990, month 4 and day 7 they are "1990年5月7日" and "1990-05-07".
        final String birthday1 = year + "年" + (month + 1) + "月" + day + "日";
        final String birthday2 = year + "-" + numFix(month + 1) + "-" + numFix(day);
        final String s;
        if(type == 0)
            s = "阳历";
        else
            s = "农历";

        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        // Not cancelable, so the user must choose confirm or cancel explicitly.
        alert.setCancelable(false);
        alert.setMessage("您确定要将会员" + name + "的生日设置为" + s + birthday1 + "吗？生日只允许修改一次，请确认会员生日准确无误。");
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The label is updated and its click listener removed before the request is sent,
                // so the birthday cannot be set again from this screen. A failed request does not
                // restore the old label.
                text_birthday.setText(birthday2 + "(" + s + ")");
                text_birthday.setTextColor(getResources().getColor(R.color.grey_600));
                text_birthday.setOnClickListener(null);
                // The payload joins date and calendar with "{|}", for example "1990-05-07{|}阳历".
                String data = birthday2 + "{|}" + s;
                updateRemote("birthday", data);
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if(!getActivity().isFinishing())
            alert.show();
    }

    private void selectAddress(){
        // Rebuilt on every call as parallel lists: citys.get(i) holds the cities of
        // provinces.get(i), and districts.get(i).get(j) holds the districts of city j in that
        // province.
        provinces = new ArrayList<>();
        citys = new ArrayList<>();
        districts = new ArrayList<>();
        JsonParser parser = new JsonParser();
        // The asset's root object must hold a "UserInfo_msg" array of province objects, each with
        // "province", "ID" and "City" entries.
        JsonObject addressjson = (JsonObject) parser.parse(D.getFromAssets(getContext(), "json/location.json"));
        JsonArray option1Array = addressjson.get("UserInfo_msg").getAsJsonArray();
        for(JsonElement s1 : option1Array){
            provinces.add(new LocationBean(s1.getAsJsonObject().get("province").getAsString(), s1.getAsJsonObject().get("ID").getAsString()));

            JsonArray option2Array = s1.getAsJsonObject().get("City").getAsJsonArray();
            ArrayList<LocationBean> options2_child = new ArrayList<>();
            ArrayList<ArrayList<LocationBean>> options3_child = new ArrayList<>();
            for(JsonElement s2 : option2Array){
                JsonArray option3Array;
                // A city entry lacking "City" or "ID" becomes a placeholder with an empty ID and
                // no districts, so the city indices stay aligned with the JSON order.
                if(s2.getAsJsonObject().get("City") == null ||
                        s2.getAsJsonObject().get("ID") == null){
                    options2_child.add(new LocationBean("其它市", ""));
                    option3Array = new JsonArray();
                }
                else{
                    options2_child.add(new LocationBean(s2.getAsJsonObject().get("City").getAsString(),
                            s2.getAsJsonObject().get("ID").getAsString()));
                    option3Array = s2.getAsJsonObject().get("Name").getAsJsonArray();
                }
                ArrayList<LocationBean> options3_child_child = new ArrayList<>();
                for(JsonElement s3 : option3Array){
                    // District entries lacking "Name" or "ID" become a placeholder with an empty
                    // ID.
                    if(s3.getAsJsonObject().get("Name") == null ||
                            s3.getAsJsonObject().get("ID") == null){
                        options3_child_child.add(new LocationBean("其它区", ""));
                    }
                    else {
                        options3_child_child.add(new LocationBean(s3.getAsJsonObject().get("Name").getAsString(),
                                s3.getAsJsonObject().get("ID").getAsString()));
                    }
                }
                // Exactly one district list is added per city, even when it is empty, which keeps
                // districts.get(i).get(j) matched to citys.get(i).get(j).
                options3_child.add(options3_child_child);
            }
            districts.add(options3_child);
            citys.add(options2_child);
        }

        picker.setPicker(provinces, citys, districts, true);
        picker.setTitle("选择地区");
        picker.setCyclic(false, false, false);
        // Non-cyclic wheels, with the selection starting at the first province, city and district.
        picker.setSelectOptions(0, 0, 0);
        picker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // The picker's three indices are resolved against the same parallel lists that
                // were built above.
                inputAddress(provinces.get(options1), citys.get(options1).get(option2), districts.get(options1).get(option2).get(options3));
            }
        });
        picker.show();
    }

    private void inputAddress(final LocationBean province, final LocationBean city, final LocationBean district){
        // The region names are concatenated with no separator and shown as the dialog message
        // above the detail input.
        final String address1 = province.getName() + city.getName() + district.getName();

        // Reuses the message_activity_alert layout only for its input field, which gets a new hint
        // here.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.message_activity_alert, null);
        final EditText input_address2 = (EditText)view.findViewById(R.id.input_saysomething);
        input_address2.setHint("请补充详细地址");

        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setCancelable(false);
        alert.setView(view);
        alert.setMessage(address1);
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Spaces are stripped. An empty detail makes confirm close the dialog without
                // updating the label or sending anything.
                String address2 = input_address2.getText().toString().replace(" ", "");
                if(!address2.equals("")){
                    text_address.setText(address1 + address2);
                    text_address.setTextColor(getResources().getColor(R.color.grey_600));
                    // The payload has four "{|}"-separated parts: province ID, city ID, district
                    // ID and detail text. Placeholder entries contribute empty IDs.
                    String data = province.getId() + "{|}" + city.getId() + "{|}" + district.getId() + "{|}" + address2;
                    updateRemote("address", data);
                }
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if(!getActivity().isFinishing())
            alert.show();

        // Fires once after 500 ms to raise the keyboard for the input; the tick callback does
        // nothing.
        new CountDownTimer(500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                A.showKeyboard(input_address2);
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        // The three balance rows open CustomerExperience with POSITION 0, 1 or 2. The phone row is
        // handled separately below.
        switch (v.getId()){
            case R.id.layout_point:
                goExperienceActivity(0);
                break;
            case R.id.layout_profit:
                goExperienceActivity(1);
                break;
            case R.id.layout_topup:
                goExperienceActivity(2);
                break;
            case R.id.layout_tel:
                // With no number on record, the edit dialog opens straight away.
                if(tel.equals("")){
                    showEditAlert();
                }
                else {
                    CharSequence[] items;
                    // Item 0 toggles the flag in both lists. Item 2 (call) exists only in the
                    // three-item list, so it is reachable only when telflag is 1.
                    if (telflag == 1)
                        items = new CharSequence[]{"标为无效", "修改号码", "拨打电话"};
                    else
                        items = new CharSequence[]{"标为有效", "修改号码"};
                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                case 0:
                                    // Sends the opposite flag value; setPhoneNumber treats "0" and
                                    // "1" as flag changes.
                                    if (telflag == 1)
                                        setPhoneNumber("0");
                                    else
                                        setPhoneNumber("1");
                                    break;
                                case 1:
                                    showEditAlert();
                                    break;
                                case 2:
                                    // ACTION_CALL dials immediately without a confirmation screen;
                                    // Android requires the CALL_PHONE permission for it.
                                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
                                    startActivity(intent);
                                    break;
                            }
                        }
                    });
                    if (!getActivity().isFinishing())
                        alert.show();
                }
                break;
        }
    }

    private void showEditAlert(){
        View view = LayoutInflater.from(getContext()).inflate(R.layout.customer_info_editphone_alert, null);
        final EditText input = (EditText) view.findViewById(R.id.input);

        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setCancelable(false);
        alert.setView(view);
        alert.setMessage("请输入电话号码");
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The input is stripped of spaces and must pass U.isPhoneNumber. On failure the
                // dialog closes and an error alert is shown, so the user must reopen the editor.
                String number = input.getText().toString().replace(" ", "");
                if(!number.equals("") && U.isPhoneNumber(number)) {
                    setPhoneNumber(number);
                }
                else{
                    dialogInterface.dismiss();
                    showInvalidAlert("请输入正确的电话号码！");
                }
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        if(!getActivity().isFinishing())
            alert.show();

        // Fires once after 100 ms to raise the keyboard for the number input.
        new CountDownTimer(100, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                A.showKeyboard(input);
            }
        }.start();
    }

    /**
     * A non-cancelable message with a single dismiss button.
     */
    private void showInvalidAlert(String message){
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setCancelable(false);
        alert.setMessage(message);
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        if(!getActivity().isFinishing())
            alert.show();
    }

    // "0" and "1" set the number's valid flag; any other value is saved as a new number
    private void setPhoneNumber(final String number){
        // The progress dialog is shown in onStart and dismissed in onFinish, which runs after
        // either success or failure.
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setCancelable(false);
        progress.setMessage("正在保存修改...");

        params = D.getCommonParams(getContext());
        params.put("clientcode", clientcode);
        params.put("deptcode", deptcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("vipcode", vipcode);
        // "str" carries either the flag value or the new number, whichever the caller passed.
        params.put("str", number);

        handler = new AsyncHttpResponseHandler(){
            @Override
            public void onStart() {
                super.onStart();
                progress.show();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // A Ret_flag of "1" means success. Local CustomerInfo rows are matched by vipcode.
                if(D.getSingleKey(content, "Ret_flag").equals("1")){
                    if(number.equals("0")){
                        DB_Update.updateValue("CustomerInfo", "movephoneflag", "0", "vipcode = ?", new String[]{vipcode});
                        telflag = 0;
                    }
                    else if(number.equals("1")){
                        DB_Update.updateValue("CustomerInfo", "movephoneflag", "1", "vipcode = ?", new String[]{vipcode});
                        telflag = 1;
                    }
                    else{
                        // For a new number, the local row gets the number and flag "0", while the
                        // fields take the number and telflag 1, and the label turns grey.
                        DB_Update.updateValue("CustomerInfo", "TelPhone", number, "vipcode = ?", new String[]{vipcode});
                        DB_Update.updateValue("CustomerInfo", "movephoneflag", "0", "vipcode = ?", new String[]{vipcode});
                        tel = number;
                        telflag = 1;
                        text_tel.setTextColor(getResources().getColor(R.color.grey_600));
                        text_tel.setText(number);
                    }
                    // Same visibility rule as viewInit, reapplied after tel or telflag change.
                    image_tel.setVisibility(tel.equals("") ? View.GONE : telflag == 0 ? View.VISIBLE : View.GONE);
                }
                else{
                    // A server refusal is routed into onFailure with a null error, so the decoded
                    // Ret_msg is shown with a retry option.
                    onFailure(null, D.decode(D.getSingleKey(content, "Ret_msg")));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                // Shows the exception message when there is one; otherwise shows the content
                // string passed in.
                alert.setMessage(error != null ? error.getMessage() : content);
                alert.setCancelable(false);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry sends the whole request again with the same value.
                        setPhoneNumber(number);
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if(!getActivity().isFinishing())
                    alert.show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progress.dismiss();
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // Requests time out after 20 seconds.
        client.setTimeout(20000);
        client.post(API.UP_VIP_MOVE_PHONE, params, handler);
    }

    /**
     * Forwards the hosting intent's "COMMON" bundle plus POSITION, which picks the tab (0 points,
     * 1 profit, 2 top-up). That bundle must be present in the intent.
     */
    private void goExperienceActivity(int pos){
        Intent intent = new Intent(getContext(), CustomerExperience.class);
        intent.putExtra("POSITION", pos);
        intent.putExtras(getActivity().getIntent().getBundleExtra("COMMON"));
        startActivity(intent);
    }

    /**
     * type is "birthday" or "address" and data is the matching "{|}"-joined string. The company
     * codes are read again into locals here, not taken from the fields.
     */
    private void updateRemote(final String type, final String data){
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage("正在更新用户资料...");
        dialog.setCancelable(false);

        String deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        String clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        String clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        RequestParams params = D.getCommonParams(getContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("vipcode", vipcode);
        params.put("type", type);
        params.put("val", data);

        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(){
            @Override
            public void onStart() {
                super.onStart();
                if(!getActivity().isFinishing())
                    dialog.show();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Only an explicit Ret_flag of "0" produces a failure toast; any other reply is
                // treated as success, and the label already shows the new value.
                if(D.getSingleKey(content, "Ret_flag").equals("0")){
                    T.showShort(getContext(), "会员资料更新失败");
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setMessage(R.string.networkfailure);
                alert.setCancelable(false);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateRemote(type, data);
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if(!getActivity().isFinishing())
                    alert.show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Dismisses the progress dialog after both success and failure.
                dialog.dismiss();
            }
        };

        AsyncHttpClient client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.UP_VIP_DATUM, params, handler);
    }
}
