/*
 * Lets the user look up either a member (TYPE 0) or a product (TYPE 1), then returns the choice to
 * the calling activity through setResult and finishes. onCreate reads the intent extras and the
 * stored company codes and sets up three lists. It then either runs a first member query or loads
 * the recent products for a card. Typed text, scanner results from onActivityResult and the retry
 * button all go through searchByString, which posts to an endpoint chosen by type and id. The
 * parsed reply goes to updateCustomerView or updateProductView, which switch which of the
 * customer, products and recent layouts is visible. Every request overwrites the shared client,
 * handler, params and url fields.
 */
package com.lanvavex.shoppingguide.Account;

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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.view.MaterialIntroView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.I;
import com.lanvavex.shoppingguide.Utils.S;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchSomething extends AppCompatActivity {
    private String title;
    private String hint_search;

    private RelativeLayout layout_content;

    private ImageView image_goback;
    private TextView text_title;
    private ImageButton action_searchbyinput;
    private ImageButton action_searchbyqrcode;

    private RecyclerView list_products;
    private EditText input_searchbox;
    private RecyclerView list_customer;
    private RecyclerView list_recent;

    private LinearLayout layout_customer;

    private AsyncHttpClient client;
    private AsyncHttpResponseHandler handler;
    private RequestParams params;

    private int type; // 0: 搜索会员信息; 1: 搜索商品信息
    /**
     * Set by searchByString from type and id before each post; getRecentProducts passes its
     * endpoint directly and leaves this field alone.
     */
    private String url;
    /**
     * The three company codes are read once in onCreate and added to the params of every request
     * this screen sends.
     */
    private String deptcode;
    private String clientcode;
    private String clientoperaterid;
    /**
     * Either "NONE" or an activity id; any other value makes product searches use the activity
     * endpoint and send it as actid, and makes picks return it as activityid.
     */
    private String id;

    /**
     * Card id of an already chosen member; when non-empty on a product search, onCreate loads that
     * member's recent products.
     */
    private String vipcardid;
    /**
     * Specifications compared against each recent item to decide whether its hint label is shown.
     */
    private ArrayList<String> codes;

    /**
     * Holds the first hint and is then reassigned to the second one once the first is clicked.
     */
    private MaterialIntroView.Builder intro;

    @Override
    protected void onDestroy() {
        // Pairs with the addActivity call in onCreate, so the activity is removed from the same
        // registry it joined.
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_searchsomething);
        SysApplication.getInstance().addActivity(this);
        layout_customer = (LinearLayout) findViewById(R.id.layout_customer);
        layout_content = (RelativeLayout) findViewById(R.id.layout_content);
        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);

        list_customer = (RecyclerView) findViewById(R.id.list_customer);
        list_customer.setLayoutManager(new LinearLayoutManager(this));
        list_customer.addItemDecoration(new HorizontalDividerItemDecoration
                .Builder(this).colorResId(R.color.dividercolor).sizeResId(R.dimen.dividersize).build());

        list_recent = (RecyclerView) findViewById(R.id.list_recent);
        list_recent.setLayoutManager(new LinearLayoutManager(this));
        list_recent.addItemDecoration(new HorizontalDividerItemDecoration
                .Builder(this).colorResId(R.color.dividercolor).sizeResId(R.dimen.dividersize).build());

        list_products = (RecyclerView) findViewById(R.id.list_products);
        list_products.setLayoutManager(new LinearLayoutManager(this));
        list_products.addItemDecoration(new HorizontalDividerItemDecoration
                .Builder(this).colorResId(R.color.dividercolor).sizeResId(R.dimen.dividersize).build());

        input_searchbox = (EditText) findViewById(R.id.input_searchbox);
        action_searchbyinput = (ImageButton) findViewById(R.id.action_searchbyinput);
        action_searchbyqrcode = (ImageButton) findViewById(R.id.action_searchbyqrcode);

        // Read before any request is built, because both searchByString and getRecentProducts put
        // these values into their params.
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        // A missing TYPE extra falls back to 0, so the screen opens as a member search.
        type = getIntent().getIntExtra("TYPE", 0);
        id = getIntent().getStringExtra("ID");

        vipcardid = getIntent().getStringExtra("VIPCARDID");
        codes = getIntent().getStringArrayListExtra("CODES");

        // Only 0 and 1 are handled; any other type leaves title and hint_search unset and keeps
        // the button image from the layout.
        switch (type) {
            case 0: // 搜索会员信息
                title = "搜索会员";
                hint_search = "请输入完整的手机号或卡号";
                action_searchbyqrcode.setImageResource(R.drawable.qrcode);
                break;
            case 1: // 搜索商品信息
                title = "搜索商品";
                hint_search = "请输入商品款号或条码";
                action_searchbyqrcode.setImageResource(R.drawable.barcode);
                break;
        }

        // Runs after the switch because it applies the title and hint chosen there.
        toolbarInit();

        if (type == 0) {
            // Member mode queries at once with showAlert false, so an empty reply shows no dialog.
            // A successful reply reaches updateCustomerView with isRecent true, which shows the
            // recent hint above the list.
            searchByString(false, "¥$", type);
        }

        // Recent products load only in product mode and only when a non-empty card id was passed;
        // for example, VIPCARDID "" or a missing extra skips the request.
        if (type == 1 && vipcardid != null && !vipcardid.equals("")) {
            getRecentProducts();
        }
    }

    /**
     * Wires the back arrow, the search box, both search buttons and the touch handler, then starts
     * the usage hints; the search button starts disabled until the watcher sees real text.
     */
    private void toolbarInit() {
        text_title.setText(title);

        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        input_searchbox.setHint(hint_search);
        input_searchbox.requestFocus();

        action_searchbyinput.setEnabled(false);
        action_searchbyinput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // 搜索按钮
                // Spaces are removed before searching, so typing "138 0000" sends "1380000".
                searchByString(true, input_searchbox.getText().toString().replace(" ", ""), type);
            }
        });

        action_searchbyqrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // 扫描二维码
                searchByQrcode(type);
            }
        });

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text that is only spaces counts as empty: "   " becomes "" after replace, so the
                // button stays disabled.
                if (s.toString().replace(" ", "").length() != 0) {
                    action_searchbyinput.setEnabled(true);
                } else {
                    action_searchbyinput.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        input_searchbox.addTextChangedListener(watcher);
        // Returning false lets the touch keep reaching the layout after the keyboard call.
        findViewById(R.id.layout_main).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                A.hideKeyboard(v);
                return false;
            }
        });
        // With select-all on focus, typing after returning to the box replaces the old query.
        input_searchbox.setSelectAllOnFocus(true);

        introInit();
    }

    /**
     * Chains two hints per mode: the hint for the scan button is built only after the user clicks
     * the first hint, so they never show together. Each click stores "1" under the hint's key. Any
     * exception while building or showing the first hint is caught and ignored, so the screen
     * still works without hints.
     */
    private void introInit() {
        if (type == 0) {
            try {
                intro = I.makeIntro(this, action_searchbyinput, R.string.intro_searchbyinput_customer, "SEARCHBYINPUT_CUSTOMER_ROOT", false, false);
                intro.setListener(new MaterialIntroListener() {
                    @Override
                    public void onUserClicked(String materialIntroViewId) {
                        S.put(SearchSomething.this, "SEARCHBYINPUT_CUSTOMER_ROOT", "1");

                        intro = I.makeIntro(SearchSomething.this, action_searchbyqrcode, R.string.intro_searchbyqrcode_customer, "SEARCHBYQRCODE_CUSTOMER_ROOT", false, false);
                        // The second hint is shown only when a non-null builder comes back;
                        // otherwise the chain ends after the first hint.
                        if (intro != null) {
                            intro.setListener(new MaterialIntroListener() {
                                @Override
                                public void onUserClicked(String materialIntroViewId) {
                                    S.put(SearchSomething.this, "SEARCHBYQRCODE_CUSTOMER_ROOT", "1");
                                }
                            });
                            intro.show();
                        }
                    }
                });
                intro.show();
            } catch (Exception e) {
            }
        } else if (type == 1) {
            try {
                intro = I.makeIntro(this, action_searchbyinput, R.string.intro_searchbyinput_product, "SEARCHBYINPUT_PRODUCT_ROOT", false, false);
                intro.setListener(new MaterialIntroListener() {
                    @Override
                    public void onUserClicked(String materialIntroViewId) {
                        S.put(SearchSomething.this, "SEARCHBYINPUT_PRODUCT_ROOT", "1");

                        intro = I.makeIntro(SearchSomething.this, action_searchbyqrcode, R.string.intro_searchbyqrcode_product, "SEARCHBYQRCODE_PRODUCT_ROOT", false, false);
                        if (intro != null) {
                            intro.setListener(new MaterialIntroListener() {
                                @Override
                                public void onUserClicked(String materialIntroViewId) {
                                    S.put(SearchSomething.this, "SEARCHBYQRCODE_PRODUCT_ROOT", "1");
                                }
                            });
                            intro.show();
                        }
                    }
                });
                intro.show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Both the OK button and a back press cancel the dialog, and the cancel listener clears the
     * box and calls A.showKeyboard. That leaves the user ready to type a new query.
     */
    private void showNoResultAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("未搜索到任何结果，请检查您输入的条件。");
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                input_searchbox.setText("");
                A.showKeyboard(input_searchbox);
            }
        });
        // Skips the dialog once the activity is finishing, because the reply can arrive after the
        // user has left.
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * Shows the progress indicator and hides both result layouts, then posts the query. The type
     * parameter hides the field, so a scan result can search with the scanner's request code as
     * its type. showAlert decides whether an empty reply opens the no-result dialog. In member
     * mode it also sets the recent hint: isRecent is passed as !showAlert.
     */
    private void searchByString(final boolean showAlert, final String string, final int type) {
        findViewById(R.id.indicator).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_customer).setVisibility(View.GONE);
        findViewById(R.id.layout_products).setVisibility(View.GONE);

        // params is rebuilt on every call, so a retry or a new search does not carry over actid or
        // str from an earlier request.
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);

        switch (type) {
            case 0: // 搜索会员信息
                url = API.QUERY_VIP_INFO;
                params.put("str", string.replace(" ", ""));
                break;
            case 1: // 搜索商品信息
                // In activity mode the activity id is sent as actid to the activity endpoint. With
                // "NONE" the counter endpoint is used and no actid is sent.
                if (!id.equals("NONE")) { // 活动开单
                    url = API.GET_PRE_ACT_WARE;
                    params.put("actid", id);

                } else { // 当前专柜零售
                    url = API.GET_CECK_STAND_WARE;

                }
                params.put("str", string.replace(" ", ""));
                break;
        }
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // The body is decoded and parsed only when D.getSingleKey returns "1" for
                // Ret_flag; any other value counts as no result.
                String flag = D.getSingleKey(content, "Ret_flag");
                if (flag.equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(D.decode(content));
                    switch (type) {
                        case 0:
                            JsonArray Act_msg_1 = object.get("Act_msg").getAsJsonArray();
                            updateCustomerView(!showAlert, Act_msg_1);
                            break;
                        case 1:
                            // The same id test as when the request was built picks the matching
                            // pair of array keys, Actware_msg with Actwarecolorsize_msg or
                            // ware_msg with warecolorsize_msg.
                            if (!id.equals("NONE")) {
                                JsonArray Actware_msg = object.get("Actware_msg").getAsJsonArray();
                                JsonArray Actwarecolorsize_msg = object.get("Actwarecolorsize_msg").getAsJsonArray();
                                updateProductView(Actware_msg, Actwarecolorsize_msg);
                            } else {
                                JsonArray ware_msg = object.get("ware_msg").getAsJsonArray();
                                JsonArray warecolorsize_msg = object.get("warecolorsize_msg").getAsJsonArray();
                                updateProductView(ware_msg, warecolorsize_msg);
                            }
                            break;
                    }
                } else {
                    // Silent for the first member query from onCreate; searches from the button or
                    // the scanner show the dialog.
                    if (showAlert) {
                        showNoResultAlert();
                    }
                }
            }

            // Runs after both success and failure, so the indicator is always hidden once the
            // request ends.
            @Override
            public void onFinish() {
                super.onFinish();
                findViewById(R.id.indicator).setVisibility(View.GONE);
                A.hideKeyboard(input_searchbox);
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);

                // The dialog cannot be dismissed without a choice: Retry repeats the call with the
                // same showAlert, string and type, and Exit closes the screen.
                AlertDialog.Builder alert = new AlertDialog.Builder(SearchSomething.this);
                alert.setMessage(R.string.networkfailure);
                alert.setCancelable(false);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        searchByString(showAlert, string, type);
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
        // A new client is created for each request and replaces the field, which keeps only the
        // latest one.
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(url, params, handler);
    }

    private void searchByQrcode(int type) {
        A.hideKeyboard(input_searchbox);
        Intent intent = new Intent(getApplicationContext(), CodeScanner.class);
        intent.putExtra("TYPE", type);
        // The type doubles as the request code, and onActivityResult passes it back as the type of
        // the follow-up search. For example, a scan started in product mode searches with type 1.
        startActivityForResult(intent, type);
    }

    /**
     * Fetches the member's recent products for the current activity id. Unlike searchByString, it
     * turns the indicator on in onStart, shows nothing when Ret_flag is not "1", and shows no
     * dialog on network failure.
     */
    private void getRecentProducts() {
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("vipcardid", vipcardid);
        params.put("actid", id);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                findViewById(R.id.indicator).setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                String flag = D.getSingleKey(content, "Ret_flag");
                if (flag.equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(D.decode(content));
                    JsonArray Actware_msg = object.get("Actware_msg").getAsJsonArray();
                    // Only Actware_msg is read here, and each of its entries becomes one row of
                    // the recent list.
                    updateRecentView(Actware_msg);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                findViewById(R.id.indicator).setVisibility(View.GONE);
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_PRE_VIP_WARE, params, handler);
    }

    /**
     * Shows only the customer layout, and the recent hint when isRecent is true. Focus moves to
     * the layout so the search box no longer holds it.
     */
    private void updateCustomerView(boolean isRecent, JsonArray array) {
        findViewById(R.id.hint_recent).setVisibility(isRecent ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_customer).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_products).setVisibility(View.GONE);
        findViewById(R.id.layout_recent).setVisibility(View.GONE);
        list_customer.setAdapter(new CustomerAdapter(array));
        layout_customer.requestFocus();
    }

    /**
     * Makes the recent list the only visible result layout. It is replaced by the other layouts as
     * soon as a search succeeds.
     */
    private void updateRecentView(JsonArray array) {
        findViewById(R.id.layout_customer).setVisibility(View.GONE);
        findViewById(R.id.layout_products).setVisibility(View.GONE);
        findViewById(R.id.layout_recent).setVisibility(View.VISIBLE);
        list_recent.setAdapter(new RecentAdapter(array));
    }

    /**
     * Expects array1 to hold product rows and array2 colour rows, each with a colorname_size
     * array; the first element of each is read before any branch. If the first product has exactly
     * one colour with one size, its details go straight back to the caller. Otherwise the product
     * list is shown.
     */
    private void updateProductView(JsonArray array1, JsonArray array2) {
        findViewById(R.id.layout_customer).setVisibility(View.GONE);
        findViewById(R.id.layout_products).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_recent).setVisibility(View.GONE);
        JsonObject object1 = array1.get(0).getAsJsonObject();
        JsonObject object2 = array2.get(0).getAsJsonObject();
        JsonObject object3 = object2.get("colorname_size").getAsJsonArray().get(0).getAsJsonObject();
        // A list is needed when the choice is unclear: more than one colour row, an empty first
        // colorname, or more than one size under the first colour. For example, one colour "red"
        // with a single size skips the list and returns at once.
        if (array2.size() > 1 || object2.get("colorname").getAsString().equals("") || object2.get("colorname_size").getAsJsonArray().size() > 1) {
            list_products.setAdapter(new ProductAdapter(array1));
            layout_content.requestFocus();
        } else {
            // The caller receives a one-element list under DATA with amount 1, and activityid and
            // productid set to "".
            List<Map<String, Object>> data = new ArrayList<>();
            Map<String, Object> map = new HashMap<>();
            map.put("name", object1.get("warename").getAsString());
            map.put("code", object1.get("specification").getAsString());
            map.put("img", object1.get("ImgUrl").getAsString());
            map.put("retailprice", object1.get("RetailPrice").getAsDouble());
            map.put("warecode", object1.get("warecode").getAsString());
            // Any of these three keys can be missing. The first failing get stops the rest, so
            // alterflag may be stored while cashprice and currentprice are not. Both prices come
            // from the same currentprice value.
            try {
                map.put("alterflag",object1.get("alterflag").getAsString());
                map.put("cashprice", object1.get("currentprice").getAsDouble());
                map.put("currentprice", object1.get("currentprice").getAsDouble());
            } catch (Exception e) {

            }
            // Activity orders carry a point price from the piont key, while counter sales carry
            // the two stock counts num and num_other from the chosen size entry.
            if (!id.equals("NONE")) {
                map.put("pointprice", object1.get("piont").getAsDouble());
            } else {
                map.put("num", object3.get("num").getAsInt());
                map.put("num_other", object3.get("num_other").getAsInt());
            }
            map.put("colorcode", object3.get("colorcode").getAsString());
            map.put("colorname", object3.get("colorname").getAsString());
            map.put("size", object3.get("size").getAsString());
            map.put("amount", 1);
            data.add(map);
            Intent intent = new Intent();
            intent.putExtra("activityid", "");
            intent.putExtra("productid", "");
            intent.putExtra("DATA", (Serializable) data);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }

        // A list with one product is also closed at once by returning its warecode. This happens
        // when that product has several colours or sizes, so the caller receives a productid
        // instead of DATA.
        if (array1.size() == 1) {
            goChooseColorAndSize(object1.get("warecode").getAsString());
        }
    }

    /**
     * Holds the avatar, name, card id and phone views of one member row.
     */
    private class CustomerViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout root;
        private ImageView pic;
        private TextView name;
        private TextView id;
        private TextView phone;

        public CustomerViewHolder(View itemView) {
            super(itemView);
            root = (RelativeLayout) itemView.findViewById(R.id.root);
            pic = (ImageView) itemView.findViewById(R.id.image_avatar);
            name = (TextView) itemView.findViewById(R.id.text_name);
            id = (TextView) itemView.findViewById(R.id.text_customerID);
            phone = (TextView) itemView.findViewById(R.id.text_customerPhoneNumber);
        }
    }

    /**
     * Each row's click returns name, avatar, card id and the Discount value as a double, then
     * closes the screen.
     */
    private class CustomerAdapter extends RecyclerView.Adapter<CustomerViewHolder> {
        private JsonArray data;

        private CustomerAdapter(JsonArray data){
            this.data = data;
        }

        @Override
        public CustomerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.account_searchsomething_customer_item, parent, false);
            return new CustomerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CustomerViewHolder holder, int position) {
            final JsonObject temp = data.get(position).getAsJsonObject();
            // The avatar key is read as ImgRul here and again in the click listener.
            U.displayAvatar(holder.pic,temp.get("ImgRul").getAsString());
            holder.name.setText(temp.get("UserName").getAsString());
            holder.id.setText(temp.get("VipCardID").getAsString());
            holder.phone.setText(temp.get("MovePhone").getAsString());
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("name", temp.get("UserName").getAsString());
                    intent.putExtra("avatar", temp.get("ImgRul").getAsString());
                    intent.putExtra("vipid", temp.get("VipCardID").getAsString());
                    intent.putExtra("discount", temp.get("Discount").getAsDouble());
                    setResult(RESULT_OK,intent);
                    finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Shows no rows when data is null or prints exactly as [{}], that is an array holding
            // one empty object. Otherwise every element gets a row.
            return !(data == null || data.toString().equals("[{}]")) ? data.size() : 0;
        }
    }

    private class RecentViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout root;
        private ImageView image;
        private TextView name;
        private TextView code;
        private TextView hint;

        public RecentViewHolder(View itemView) {
            super(itemView);
            root = (RelativeLayout) itemView.findViewById(R.id.root);
            image = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.name);
            code = (TextView) itemView.findViewById(R.id.code);
            hint = (TextView) itemView.findViewById(R.id.hint);
        }
    }

    /**
     * A row click returns its warecode like a product pick, and a click on the image opens the
     * full-screen gallery instead.
     */
    private class RecentAdapter extends RecyclerView.Adapter<RecentViewHolder> {
        private JsonArray data;

        private RecentAdapter(JsonArray data){
            this.data = data;
        }

        @Override
        public RecentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.account_searchsomething_recent_item, parent, false);
            return new RecentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecentViewHolder holder, int position) {
            final JsonObject temp = data.get(position).getAsJsonObject();
            U.displayActivityImage(holder.image,temp.get("ImgUrl").getAsString());
            holder.name.setText(temp.get("warename").getAsString());
            holder.code.setText("款号："+temp.get("specification").getAsString());
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goChooseColorAndSize(temp.get("warecode").getAsString());
                }
            });
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goImageExplorerActivity(temp.get("ImgUrl").getAsString());
                }
            });
            // The hint shows only for specifications found in the CODES extra, and the match must
            // be exact.
            holder.hint.setVisibility(codes.contains(temp.get("specification").getAsString()) ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return !(data == null || data.toString().equals("[{}]")) ? data.size() : 0;
        }
    }

    private class ProductViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout layout_content;
        private TextView text_name;

        public ProductViewHolder(View itemView) {
            super(itemView);
            text_name = (TextView) itemView.findViewById(R.id.text_name);
            layout_content = (RelativeLayout) itemView.findViewById(R.id.layout_content);
        }
    }

    /**
     * A row click returns the product's warecode through goChooseColorAndSize. Unlike the other
     * two adapters, the count is the array size with no [{}] check.
     */
    private class ProductAdapter extends RecyclerView.Adapter<ProductViewHolder> {
        private JsonArray data;

        private ProductAdapter(JsonArray array) {
            data = array;
        }

        @Override
        public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.account_search_products_item, parent, false);
            return new ProductViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ProductViewHolder holder, int position) {
            final JsonObject object = data.get(position).getAsJsonObject();
            final String productid = object.get("specification").getAsString().replace(" ", "");
            String productname = object.get("warename").getAsString().replace(" ", "");
            // Spaces are removed from both fields before they are joined with a fixed run of
            // spaces; for example, spec "A 12" and name "Coat" show as "A12            Coat".
            holder.text_name.setText(productid + "            " + productname);
            holder.layout_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goChooseColorAndSize(object.get("warecode").getAsString());
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    /**
     * Returns the chosen warecode as productid. activityid is added only in activity mode, and it
     * is read again from the ID extra, which holds the same value as id.
     */
    private void goChooseColorAndSize(String productid) {
        Intent intent = new Intent();
        if (!id.equals("NONE")) {
            intent.putExtra("activityid", getIntent().getStringExtra("ID"));
        }
        intent.putExtra("productid", productid);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Opens the gallery with a one-image list, starting at index 0.
     */
    private void goImageExplorerActivity(String url){
        ArrayList<String> images = new ArrayList<>();
        images.add(url);
        Intent intent = new Intent(this, FullScreenImageGalleryActivity.class);
        intent.putStringArrayListExtra("images", images);
        intent.putExtra("position", 0);
        startActivity(intent);
    }

    /**
     * Only RESULT_OK results are used, and any other result code leaves the screen as it was. The
     * scanned text is stripped of spaces and placed in the box with the cursor at its end, then
     * searched with showAlert true, so an empty reply opens the no-result dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            final String string = data.getStringExtra("DATA").replace(" ", "");
            input_searchbox.setText(string);
            input_searchbox.setSelection(string.length());
            searchByString(true, string, requestCode);
        }
    }
}
