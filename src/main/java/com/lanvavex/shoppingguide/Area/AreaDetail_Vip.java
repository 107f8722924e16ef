/*
 * Shows VIP customer figures for one department or operator of the host AreaDetail screen, and
 * routes taps to the matching list, appointment or customer-detail activities. onCreateView reads
 * the selected company's codes, binds every view and calls dataInit, which posts to
 * API.GET_DC_VIP_DEPT. When the reply has Ret_flag "1", prefixData splits it into seven count
 * tiles (loadRow), up to three contact cards (loadCon) and three ranking cards (loadTop). The
 * host's TYPE_WHICH (5 selects "dept", anything else "oper") and DATA "code" shape both the
 * request and every navigation intent, and any failure shows a tappable error panel that repeats
 * dataInit.
 */
package com.lanvavex.shoppingguide.Area;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.Customer.CustomerTypeList;
import com.lanvavex.shoppingguide.Customer.List_Common;
import com.lanvavex.shoppingguide.Customer.List_Common_Dept;
import com.lanvavex.shoppingguide.Customer.main.dynamic.CustomerDynamic;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Stuff.Appointment;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.U;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

/**
 * Must be hosted by an AreaDetail activity, because onCreateView casts getActivity() to it and
 * most methods read its TYPE_WHICH and DATA.
 */
public class AreaDetail_Vip extends Fragment implements View.OnClickListener {


    /**
     * root holds the loaded content and is hidden during a request; error is the retry panel whose
     * tap calls dataInit again.
     */
    private LinearLayout root, error;

    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;
    /**
     * Read once from DB_Get's "SelectedCompanyInfo" in onCreateView and sent unchanged with every
     * request, including retries.
     */
    private String deptcode, clientcode, clientoperaterid;

    private AVLoadingIndicatorView indicator;
    /**
     * Set in onCreateView before any binding, since bindRow and dataInit already read its
     * TYPE_WHICH and DATA.
     */
    private AreaDetail parent;

    /**
     * The seven tappable tiles; onClick maps each one to the mode code that goAdapter expects (add
     * to "ADD", drain to "MNS", through dept to "DPT").
     */
    private LinearLayout
            add, drain, previsit, birthday, appoint, arrive, dept;

    /**
     * Tile images in the same order as the tiles; loadRow picks one per "para" value, and i7 shows
     * only in dept mode.
     */
    private ImageView i1, i2, i3, i4, i5, i6, i7;

    /**
     * Tile count texts, filled from each row entry's "num" by loadRow.
     */
    private TextView v1, v2, v3, v4, v5, v6, v7;

    /**
     * Only t7 is used in code, and only to show or hide the seventh tile's label together with i7
     * and v7.
     */
    private TextView t1, t2, t3, t4, t5, t6, t7;

    private TextView hint_con, hint_top;

    private RelativeLayout
            con1, con2, con3, //重点联系买家
            top1, top2, top3; //买家排行top3

    /**
     * Per-card texts: name, "paraconnent", money with a "¥ " prefix and, for the three contact
     * cards only, "inputdate". Cards 4 to 6 have no date field.
     */
    private TextView
            nm1, lv1, cv1, cd1,
            nm2, lv2, cv2, cd2,
            nm3, lv3, cv3, cd3,
            nm4, lv4, cv4,
            nm5, lv5, cv5,
            nm6, lv6, cv6;

    /**
     * iv1 to iv3 belong to the contact cards and iv4 to iv6 to the ranking cards; both sets are
     * filled through U.displayAvatar.
     */
    private ImageView iv1, iv2, iv3, iv4, iv5, iv6;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A host activity that is not an AreaDetail throws a ClassCastException here.
        parent = (AreaDetail) getActivity();

        View view = inflater.inflate(R.layout.fragment_areadetail_vip, container, false);

        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        indicator = (AVLoadingIndicatorView) view.findViewById(R.id.indicator);
        root = (LinearLayout) view.findViewById(R.id.root);
        error = (LinearLayout) view.findViewById(R.id.error);
        // Retry keeps the same codes read above, because dataInit does not read DB_Get again.
        error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataInit();
            }
        });

        // Views must be bound before dataInit, because the request callbacks and prefixData write
        // to these fields.
        bindRow(view);
        bindCon(view);
        bindTop(view);

        dataInit();

        return view;
    }

    /**
     * Single handler for the seven tiles. The dept tile is registered only in dept mode, so it can
     * reach goAdapter("DPT") only when TYPE_WHICH is 5.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.add:
                goAdapter("ADD");
                break;

            case R.id.drain:
                goAdapter("MNS");
                break;

            case R.id.previsit:
                goAdapter("PRE");
                break;

            case R.id.birthday:
                goAdapter("BIR");
                break;

            case R.id.appoint:
                goAdapter("APP");
                break;

            case R.id.arrive:
                goAdapter("ARR");
                break;

            case R.id.dept:
                goAdapter("DPT");
                break;

        }
    }

    private void bindRow(View view) {

        add = (LinearLayout) view.findViewById(R.id.add);
        drain = (LinearLayout) view.findViewById(R.id.drain);
        previsit = (LinearLayout) view.findViewById(R.id.previsit);
        birthday = (LinearLayout) view.findViewById(R.id.birthday);
        appoint = (LinearLayout) view.findViewById(R.id.appoint);
        arrive = (LinearLayout) view.findViewById(R.id.arrive);
        dept = (LinearLayout) view.findViewById(R.id.dept);

        add.setOnClickListener(this);
        drain.setOnClickListener(this);
        previsit.setOnClickListener(this);
        birthday.setOnClickListener(this);
        appoint.setOnClickListener(this);
        arrive.setOnClickListener(this);
        // In operator mode the seventh tile gets no listener, so tapping it does nothing, and
        // loadRow also hides its image and texts.
        if (parent.TYPE_WHICH == 5) dept.setOnClickListener(this);

        i1 = (ImageView) view.findViewById(R.id.i1);
        i2 = (ImageView) view.findViewById(R.id.i2);
        i3 = (ImageView) view.findViewById(R.id.i3);
        i4 = (ImageView) view.findViewById(R.id.i4);
        i5 = (ImageView) view.findViewById(R.id.i5);
        i6 = (ImageView) view.findViewById(R.id.i6);
        i7 = (ImageView) view.findViewById(R.id.i7);

        v1 = (TextView) view.findViewById(R.id.v1);
        v2 = (TextView) view.findViewById(R.id.v2);
        v3 = (TextView) view.findViewById(R.id.v3);
        v4 = (TextView) view.findViewById(R.id.v4);
        v5 = (TextView) view.findViewById(R.id.v5);
        v6 = (TextView) view.findViewById(R.id.v6);
        v7 = (TextView) view.findViewById(R.id.v7);

        t1 = (TextView) view.findViewById(R.id.t1);
        t2 = (TextView) view.findViewById(R.id.t2);
        t3 = (TextView) view.findViewById(R.id.t3);
        t4 = (TextView) view.findViewById(R.id.t4);
        t5 = (TextView) view.findViewById(R.id.t5);
        t6 = (TextView) view.findViewById(R.id.t6);
        t7 = (TextView) view.findViewById(R.id.t7);
    }

    private void bindCon(View view) {

        hint_con = (TextView) view.findViewById(R.id.hint_con);

        con1 = (RelativeLayout) view.findViewById(R.id.con1);
        con2 = (RelativeLayout) view.findViewById(R.id.con2);
        con3 = (RelativeLayout) view.findViewById(R.id.con3);

        iv1 = (ImageView) view.findViewById(R.id.iv1);
        iv2 = (ImageView) view.findViewById(R.id.iv2);
        iv3 = (ImageView) view.findViewById(R.id.iv3);

        nm1 = (TextView) view.findViewById(R.id.nm1);
        nm2 = (TextView) view.findViewById(R.id.nm2);
        nm3 = (TextView) view.findViewById(R.id.nm3);

        lv1 = (TextView) view.findViewById(R.id.lv1);
        lv2 = (TextView) view.findViewById(R.id.lv2);
        lv3 = (TextView) view.findViewById(R.id.lv3);

        cv1 = (TextView) view.findViewById(R.id.cv1);
        cv2 = (TextView) view.findViewById(R.id.cv2);
        cv3 = (TextView) view.findViewById(R.id.cv3);

        cd1 = (TextView) view.findViewById(R.id.cd1);
        cd2 = (TextView) view.findViewById(R.id.cd2);
        cd3 = (TextView) view.findViewById(R.id.cd3);
    }

    private void bindTop(View view) {

        hint_top = (TextView) view.findViewById(R.id.hint_top);

        top1 = (RelativeLayout) view.findViewById(R.id.top1);
        top2 = (RelativeLayout) view.findViewById(R.id.top2);
        top3 = (RelativeLayout) view.findViewById(R.id.top3);

        iv4 = (ImageView) view.findViewById(R.id.iv4);
        iv5 = (ImageView) view.findViewById(R.id.iv5);
        iv6 = (ImageView) view.findViewById(R.id.iv6);

        nm4 = (TextView) view.findViewById(R.id.nm4);
        nm5 = (TextView) view.findViewById(R.id.nm5);
        nm6 = (TextView) view.findViewById(R.id.nm6);

        lv4 = (TextView) view.findViewById(R.id.lv4);
        lv5 = (TextView) view.findViewById(R.id.lv5);
        lv6 = (TextView) view.findViewById(R.id.lv6);

        cv4 = (TextView) view.findViewById(R.id.cv4);
        cv5 = (TextView) view.findViewById(R.id.cv5);
        cv6 = (TextView) view.findViewById(R.id.cv6);
    }

    /**
     * Builds a fresh request and client on each call, so a retry starts from a clean state. Needs
     * onCreateView to have run first, because parent, the stored codes and the views must all be
     * set. The request sends type "dept" when TYPE_WHICH is 5, otherwise "oper", plus the host's
     * DATA "code".
     */
    public void dataInit() {

        params = D.getCommonParams(getContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("type", parent.TYPE_WHICH == 5 ? "dept" : "oper");
        params.put("code", parent.DATA.get("code").getAsString());
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                root.setVisibility(View.GONE);
                error.setVisibility(View.GONE);
                indicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                indicator.setVisibility(View.GONE);
            }

            // Only Ret_flag "1" counts as success; any other value is sent to onFailure with the
            // Ret_msg value passed through D.decode.
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    // Any exception while parsing or filling views, such as an empty ranking array
                    // or a missing key, shows the error panel. root becomes visible only after
                    // prefixData has finished without throwing.
                    try {
                        if (AreaDetail_Vip.this.getResources() != null) {
                            prefixData((JsonObject) new JsonParser().parse(content));
                            root.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        AreaDetail_Vip.this.error.setVisibility(View.VISIBLE);
                    }

                } else {
                    onFailure(new Throwable(D.decode(
                            D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AreaDetail_Vip.this.error.setVisibility(View.VISIBLE);
                if (!AreaDetail_Vip.this.isAdded()) {

                } else {

                }
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // Request timeout is 60000 ms, which is 60 seconds.
        client.setTimeout(60000);
        client.post(API.GET_DC_VIP_DEPT, params, handler);
    }

    /**
     * The tile and ranking sections read their arrays without guards, so a missing key or empty
     * array throws, and onSuccess then shows the error panel. Each contact slot has its own guard,
     * so a short contact list only hides slots.
     */
    private void prefixData(JsonObject data) {

        //刷新图标
        JsonArray row = data.get("dcvip_msg").getAsJsonArray();
        loadRow(row);

        //刷新联系
        JsonObject con1Json, con2Json, con3Json;
        // For example, a "dcvicprecent_msg" array with two entries leaves con3Json null after
        // get(2) fails, and loadCon then hides the third contact card.
        try {
            con1Json = data.get("dcvicprecent_msg").getAsJsonArray().get(0).getAsJsonObject();
        } catch (Exception e) {
            con1Json = null;
        }
        try {
            con2Json = data.get("dcvicprecent_msg").getAsJsonArray().get(1).getAsJsonObject();
        } catch (Exception e) {
            con2Json = null;
        }
        try {
            con3Json = data.get("dcvicprecent_msg").getAsJsonArray().get(2).getAsJsonObject();
        } catch (Exception e) {
            con3Json = null;
        }
        loadCon(con1Json, con2Json, con3Json);

        //刷新top
        JsonObject top1Json, top2Json, top3Json;
        // The three ranking cards take the first entry of three different arrays, one array per
        // card, rather than three entries of one array.
        top1Json = data.get("dcvipmoth_msg").getAsJsonArray().get(0).getAsJsonObject();
        top2Json = data.get("dcvip3moth_msg").getAsJsonArray().get(0).getAsJsonObject();
        top3Json = data.get("dcviptotal_msg").getAsJsonArray().get(0).getAsJsonObject();
        loadTop(top1Json, top2Json, top3Json);
    }

    //刷新图标
    private void loadRow(JsonArray data) {

        // Each entry needs "img", "para" and "num" strings, otherwise getAsString throws and the
        // whole load fails. If two entries share a "para", the later one overwrites the tile.
        for (JsonElement object : data) {

            String img = object.getAsJsonObject().get("img").getAsString();

            ImageView iv;
            TextView tv;

            String mode = object.getAsJsonObject().get("para").getAsString();

            // Matching is exact and case-sensitive, so "VipVisIted" must arrive spelled exactly
            // like that.
            switch (mode) {
                case "VipAdd":
                    iv = i1; tv = v1; break;
                case "VipWarning":
                    iv = i2; tv = v2; break;
                case "VipVisIted":
                    iv = i3; tv = v3; break;
                case "VipBirthday":
                    iv = i4; tv = v4; break;
                case "VipBespeak":
                    iv = i5; tv = v5; break;
                case "VipToShop":
                    iv = i6; tv = v6; break;
                case "VipDept":
                    iv = i7; tv = v7; break;
                // An unknown "para" falls back to the first tile and overwrites whatever "VipAdd"
                // wrote there.
                default:
                    iv = i1; tv = v1; break;
            }

            String num = object.getAsJsonObject().get("num").getAsString();

            U.displayMenuImage(iv, img);
            tv.setText(num);
        }

        // INVISIBLE rather than GONE keeps the seventh tile's space in operator mode, so the other
        // six stay where they are.
        i7.setVisibility(parent.TYPE_WHICH == 5 ? View.VISIBLE : View.INVISIBLE);
        v7.setVisibility(parent.TYPE_WHICH == 5 ? View.VISIBLE : View.INVISIBLE);
        t7.setVisibility(parent.TYPE_WHICH == 5 ? View.VISIBLE : View.INVISIBLE);

    }

    //刷新联系
    private void loadCon(final JsonObject con1Json, final JsonObject con2Json, final JsonObject con3Json) {

        // A card is hidden both when its entry is missing (null) and when the server sent an empty
        // object, which serialises as "{}".
        if (con1Json == null || con1Json.toString().equals("{}"))
            con1.setVisibility(View.GONE);
        else {
            con1.setVisibility(View.VISIBLE);
            // The listener captures this card's JSON, so a tap opens CustomerDynamic with that
            // customer's "code" as it was when the card was loaded.
            con1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goVipDynamic(con1Json.get("code").getAsString());
                }
            });
            U.displayAvatar(iv1, con1Json.get("phoneimage").getAsString());
            nm1.setText(D.decode(con1Json.get("username").getAsString()));
            lv1.setText(con1Json.get("paraconnent").getAsString());
            cv1.setText("¥ " + con1Json.get("totalmoney").getAsString());
            cd1.setText(con1Json.get("inputdate").getAsString());
        }

        if (con2Json == null || con2Json.toString().equals("{}"))
            con2.setVisibility(View.GONE);
        else {
            con2.setVisibility(View.VISIBLE);
            con2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goVipDynamic(con2Json.get("code").getAsString());
                }
            });
            U.displayAvatar(iv2, con2Json.get("phoneimage").getAsString());
            nm2.setText(D.decode(con2Json.get("username").getAsString()));
            lv2.setText(con2Json.get("paraconnent").getAsString());
            cv2.setText("¥ " + con2Json.get("totalmoney").getAsString());
            cd2.setText(con2Json.get("inputdate").getAsString());
        }

        if (con3Json == null || con3Json.toString().equals("{}"))
            con3.setVisibility(View.GONE);
        else {
            con3.setVisibility(View.VISIBLE);
            con3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goVipDynamic(con3Json.get("code").getAsString());
                }
            });
            U.displayAvatar(iv3, con3Json.get("phoneimage").getAsString());
            nm3.setText(D.decode(con3Json.get("username").getAsString()));
            lv3.setText(con3Json.get("paraconnent").getAsString());
            cv3.setText("¥ " + con3Json.get("totalmoney").getAsString());
            cd3.setText(con3Json.get("inputdate").getAsString());
        }

        // The section hint shows only when at least one card is visible. Otherwise it is hidden
        // and its listener cleared, so an empty section leads nowhere.
        hint_con.setVisibility(con1.getVisibility() == View.GONE &&
                con2.getVisibility() == View.GONE &&
                con3.getVisibility() == View.GONE ?
                View.GONE : View.VISIBLE);
        hint_con.setOnClickListener(con1.getVisibility() == View.GONE &&
                con2.getVisibility() == View.GONE &&
                con3.getVisibility() == View.GONE ?
                null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MODE 0 opens AreaCustomerList for the contact section; loadTop passes 1 for the
                // ranking section.
                goCustomerList(parent.DATA.get("code").getAsString(),
                        parent.TYPE_WHICH == 5 ? "dept" : "oper", 0);
            }
        });
    }

    //刷新top
    private void loadTop(final JsonObject top1Json, final JsonObject top2Json, final JsonObject top3Json) {

        // Same null and "{}" rule as loadCon. Because prefixData uses get(0) without a guard, null
        // can reach here only through a direct call.
        if (top1Json == null || top1Json.toString().equals("{}"))
            top1.setVisibility(View.GONE);
        else {
            top1.setVisibility(View.VISIBLE);
            top1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goVipDynamic(top1Json.get("code").getAsString());
                }
            });
            U.displayAvatar(iv4, top1Json.get("phoneimage").getAsString());
            nm4.setText(D.decode(top1Json.get("username").getAsString()));
            lv4.setText(top1Json.get("paraconnent").getAsString());
            cv4.setText("¥ " + top1Json.get("totalmoney").getAsString());
        }

        if (top2Json == null || top2Json.toString().equals("{}"))
            top2.setVisibility(View.GONE);
        else {
            top2.setVisibility(View.VISIBLE);
            top2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goVipDynamic(top2Json.get("code").getAsString());
                }
            });
            U.displayAvatar(iv5, top2Json.get("phoneimage").getAsString());
            nm5.setText(D.decode(top2Json.get("username").getAsString()));
            lv5.setText(top2Json.get("paraconnent").getAsString());
            cv5.setText("¥ " + top2Json.get("totalmoney").getAsString());
        }

        if (top3Json == null || top3Json.toString().equals("{}"))
            top3.setVisibility(View.GONE);
        else {
            top3.setVisibility(View.VISIBLE);
            top3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goVipDynamic(top3Json.get("code").getAsString());
                }
            });
            U.displayAvatar(iv6, top3Json.get("phoneimage").getAsString());
            nm6.setText(D.decode(top3Json.get("username").getAsString()));
            lv6.setText(top3Json.get("paraconnent").getAsString());
            cv6.setText("¥ " + top3Json.get("totalmoney").getAsString());
        }

        hint_top.setVisibility(top1.getVisibility() == View.GONE &&
                top2.getVisibility() == View.GONE &&
                top3.getVisibility() == View.GONE ?
                View.GONE : View.VISIBLE);
        hint_top.setOnClickListener(top1.getVisibility() == View.GONE &&
                top2.getVisibility() == View.GONE &&
                top3.getVisibility() == View.GONE ?
                null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goCustomerList(parent.DATA.get("code").getAsString(),
                        parent.TYPE_WHICH == 5 ? "dept" : "oper", 1);
            }
        });
    }

    /**
     * vipcode is the customer's "code" taken from a contact or ranking card.
     */
    private void goVipDynamic(String vipcode) {

        Intent intent = new Intent();
        intent.setClass(getContext(), CustomerDynamic.class);
        intent.putExtra("VIPCODE", vipcode);
        startActivity(intent);
    }

    /**
     * Routing table. When TYPE_WHICH is 5, "APP" opens Appointment and every other mode opens
     * List_Common_Dept. Otherwise "PRE", "BIR", "MNS" and "ARR" open CustomerTypeList, "APP" opens
     * Appointment, and the rest ("ADD", "DPT") open List_Common. For example, drain in operator
     * mode gives MODE "MNS" on CustomerTypeList.
     */
    private void goAdapter(String mode) {

        boolean isManager = parent.TYPE_WHICH == 5;

        Intent intent;

        if (isManager) {
            if (mode.equals("APP")) {
                intent = new Intent(getContext(), Appointment.class);
                // Appointment gets EDIT false and the raw TYPE_WHICH instead of a MODE.
                intent.putExtra("EDIT", false);
                intent.putExtra("TYPE", parent.TYPE_WHICH);
            } else {
                intent = new Intent(getContext(), List_Common_Dept.class);
                intent.putExtra("MODE", mode);
            }
        } else {
            switch (mode) {
                case "PRE":
                case "BIR":
                case "MNS":
                case "ARR":
                    intent = new Intent(getContext(), CustomerTypeList.class);
                    intent.putExtra("MODE", mode);
                    break;
                case "APP":
                    intent = new Intent(getContext(), Appointment.class);
                    intent.putExtra("EDIT", false);
                    intent.putExtra("TYPE", parent.TYPE_WHICH);
                    break;
                default:
                    intent = new Intent(getContext(), List_Common.class);
                    intent.putExtra("MODE", mode);
                    break;
            }
        }

        // Every target receives the host's DATA "dept" and "code". Either key missing makes
        // getAsString fail on null, so no activity starts.
        intent.putExtra("DEPT", parent.DATA.get("dept").getAsString());
        intent.putExtra("CODE", parent.DATA.get("code").getAsString());
        startActivity(intent);
    }

    /**
     * type is "dept" or "oper" as computed by the caller, and mode tells the list which section it
     * came from (0 contacts, 1 ranking).
     */
    private void goCustomerList(String code, String type, int mode) {

        Intent intent = new Intent(getContext(), AreaCustomerList.class);
        intent.putExtra("CODE", code);
        intent.putExtra("TYPE", type);
        intent.putExtra("MODE", mode);
        startActivity(intent);
    }
}
