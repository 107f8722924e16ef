/*
 * Edits one of four saved filter slots (0 to 3), each holding three numeric text conditions and
 * four multi-choice lists (levels, brands, season, myears), and hands the result back through
 * setResult. onCreate loads the slot named by the "filter_template" extra from the JSON that S.get
 * returns for "template_N", or from the intent extras if that fails, then runs toolbarInit,
 * controllerInit and dataInit in that order. dataInit posts a request whose successful reply feeds
 * alertInit, which builds the four choice dialogs; their confirm buttons call updateViewAndData to
 * store the picked names and codes. Choosing another slot's radio button runs changeView, which
 * reloads that slot and refreshes the views through controllerInit. The toolbar confirm button
 * checks the text fields, returns every value in an Intent and writes the slot back as JSON under
 * its "template_N" key.
 */
package com.lanvavex.shoppingguide.Stuff;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.S;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.T;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppointmentFilter extends AppCompatActivity {

    private TextView text_title;
    private ImageView image_goback, image_ok;

    private RelativeLayout
            layout_last,
            layout_num,
            layout_birth,
            layout_levels,
            layout_brands,
            layout_season,
            layout_myears;

    private TextView text_levels, text_brands, text_season, text_myears;
    private EditText input_last, input_num, input_birth;

    /**
     * Company identifiers read once in onCreate from DB_Get and sent as request parameters by
     * dataInit.
     */
    private String deptcode, clientcode, clientoperaterid;

    private AVLoadingIndicatorView indicator;

    private RelativeLayout layout_root;
    private ScrollView layout_content;

    private AsyncHttpClient client;
    private RequestParams params;
    private AsyncHttpResponseHandler handler;

    private ListView list_levels;
    private ListView list_brands;
    private ListView list_season;
    private ListView list_myears;

    private AlertDialog
            alert_levels,
            alert_brands,
            alert_season,
            alert_myears;

    /**
     * Full option code lists from the server reply, filled by alertInit and returned as CODES0 to
     * CODES3. They stay null until a successful reply arrives.
     */
    private CharSequence[] levels_code, brands_code, season_code, myears_code;

    private String
            filter_last,
            filter_num,
            filter_birth;
    /**
     * The current selection for each list: names and codes are parallel arrays of the same length
     * and order, shown in the row texts and sent back on confirm. A null or empty array is shown
     * as the "all" text.
     */
    private CharSequence[]
            filter_levels_names,
            filter_levels_codes,
            filter_brands_names,
            filter_brands_codes,
            filter_season_names,
            filter_season_codes,
            filter_myears_names,
            filter_myears_codes;
    /**
     * Per-option tick flags, read from the intent and given to the dialogs as their initial state.
     * alertInit replaces a null array with an all-false one sized to the option count.
     */
    private boolean[]
            filter_levels_check,
            filter_brands_check,
            filter_season_check,
            filter_myears_check;

    private RadioButton template0,template1,template2,template3;
    /**
     * Index of the active slot, 0 to 3. It picks the "template_N" key used to load and save, and
     * the radio button checked by controllerInit.
     */
    private int filter_template;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the addActivity in onCreate so SysApplication no longer holds this finished
        // activity.
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stuff_apponitmentfilter);

        SysApplication.getInstance().addActivity(this);

        text_title = (TextView) findViewById(R.id.text_title);
        image_goback = (ImageView) findViewById(R.id.action_goBack);
        image_ok = (ImageView) findViewById(R.id.action_pos1);
        layout_last = (RelativeLayout) findViewById(R.id.layout_last);
        layout_num = (RelativeLayout) findViewById(R.id.layout_num);
        layout_birth = (RelativeLayout) findViewById(R.id.layout_birth);
        layout_levels = (RelativeLayout) findViewById(R.id.layout_levels);
        layout_brands = (RelativeLayout) findViewById(R.id.layout_brands);
        layout_season = (RelativeLayout) findViewById(R.id.layout_season);
        layout_myears = (RelativeLayout) findViewById(R.id.layout_myears);
        text_levels = (TextView) findViewById(R.id.text_levels);
        text_brands = (TextView) findViewById(R.id.text_brands);
        text_season = (TextView) findViewById(R.id.text_season);
        text_myears = (TextView) findViewById(R.id.text_myears);
        input_last = (EditText) findViewById(R.id.input_last);
        input_num = (EditText) findViewById(R.id.input_num);
        input_birth = (EditText) findViewById(R.id.input_birth);
        layout_root = (RelativeLayout) findViewById(R.id.layout_root);
        layout_content = (ScrollView) findViewById(R.id.layout_content);
        // Each field index is one lower than its view id suffix: template0 is bound to
        // R.id.template1, and so on.
        template0 = (RadioButton)findViewById(R.id.template1);
        template1 = (RadioButton)findViewById(R.id.template2);
        template2 = (RadioButton)findViewById(R.id.template3);
        template3 = (RadioButton)findViewById(R.id.template4);
        // The four listeners act only on the button that becomes checked, so an uncheck event is
        // ignored. Each one records the slot and reloads its saved values through changeView.
        template0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    filter_template = 0;
                    changeView(0);
                }
            }
        });
        template1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    filter_template = 1;
                    changeView(1);
                }
            }
        });
        template2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    filter_template = 2;
                    changeView(2);
                }
            }
        });
        template3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    filter_template = 3;
                    changeView(3);
                }
            }
        });

        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);

        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        // A missing extra gives slot 0. The switch below sends any value outside 0 to 3 to the
        // "template_0" key as well.
        filter_template = getIntent().getIntExtra("filter_template", 0);
        ObjectMapper obj = new ObjectMapper();
        String KEY;
        switch (filter_template)
        {
            case 0:
                KEY = "template_0";
                break;
            case 1:
                KEY = "template_1";
                break;
            case 2:
                KEY = "template_2";
                break;
            case 3:
                KEY = "template_3";
                break;
            default:
                KEY = "template_0";
                break;
        }
        try {
            // Jackson turns the stored JSON arrays into ArrayLists, which is why each list is cast
            // to ArrayList<String>. If the text does not parse, or any of the eight list keys is
            // absent (map.get returns null and toArray throws), the catch below replaces every
            // value, including the three text conditions, with the intent extras.
            Map<String, Object> map = obj.readValue(S.get(this, KEY, "").toString(), HashMap.class);
            ArrayList<String> array_levels_names = (ArrayList<String>) map.get("filter_levels_names");
            ArrayList<String> array_levels_codes = (ArrayList<String>) map.get("filter_levels_codes");
            ArrayList<String> array_brands_names = (ArrayList<String>) map.get("filter_brands_names");
            ArrayList<String> array_brands_codes = (ArrayList<String>) map.get("filter_brands_codes");
            ArrayList<String> array_season_names = (ArrayList<String>) map.get("filter_season_names");
            ArrayList<String> array_season_codes = (ArrayList<String>) map.get("filter_season_codes");
            ArrayList<String> array_myears_names = (ArrayList<String>) map.get("filter_myears_names");
            ArrayList<String> array_myears_codes = (ArrayList<String>) map.get("filter_myears_codes");

            filter_last = (String) map.get("filter_last");
            filter_num = (String) map.get("filter_num");
            filter_birth = (String) map.get("filter_birth");
            filter_levels_names = array_levels_names.toArray(new CharSequence[array_levels_names.size()]);
            filter_levels_codes = array_levels_codes.toArray(new CharSequence[array_levels_codes.size()]);
            filter_brands_names = array_brands_names.toArray(new CharSequence[array_brands_names.size()]);
            filter_brands_codes = array_brands_codes.toArray(new CharSequence[array_brands_codes.size()]);
            filter_season_names = array_season_names.toArray(new CharSequence[array_season_names.size()]);
            filter_season_codes = array_season_codes.toArray(new CharSequence[array_season_codes.size()]);
            filter_myears_names = array_myears_names.toArray(new CharSequence[array_myears_names.size()]);
            filter_myears_codes = array_myears_codes.toArray(new CharSequence[array_myears_codes.size()]);
        } catch (Exception e) {
            filter_last = getIntent().getStringExtra("filter_last");
            filter_num = getIntent().getStringExtra("filter_num");
            filter_birth = getIntent().getStringExtra("filter_birth");
            filter_levels_names = getIntent().getCharSequenceArrayExtra("filter_levels_names");
            filter_levels_codes = getIntent().getCharSequenceArrayExtra("filter_levels_codes");
            filter_brands_names = getIntent().getCharSequenceArrayExtra("filter_brands_names");
            filter_brands_codes = getIntent().getCharSequenceArrayExtra("filter_brands_codes");
            filter_season_names = getIntent().getCharSequenceArrayExtra("filter_season_names");
            filter_season_codes = getIntent().getCharSequenceArrayExtra("filter_season_codes");
            filter_myears_names = getIntent().getCharSequenceArrayExtra("filter_myears_names");
            filter_myears_codes = getIntent().getCharSequenceArrayExtra("filter_myears_codes");
        }

        // The tick arrays come only from the intent, even though the confirm button also writes
        // them into the slot JSON.
        filter_levels_check = getIntent().getBooleanArrayExtra("filter_levels_check");
        filter_brands_check = getIntent().getBooleanArrayExtra("filter_brands_check");
        filter_season_check = getIntent().getBooleanArrayExtra("filter_season_check");
        filter_myears_check = getIntent().getBooleanArrayExtra("filter_myears_check");

        // controllerInit must run after the fields above are set, because it copies them into the
        // views. dataInit comes last since its reply only builds the dialogs.
        toolbarInit();
        controllerInit();
        dataInit();
    }

    private void toolbarInit() {
        text_title.setText("手工筛选");
        image_goback.setVisibility(View.VISIBLE);
        image_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        image_ok.setVisibility(View.VISIBLE);
        image_ok.setImageResource(R.drawable.finish);
        // Confirm: the three text fields are read first, so the values saved and returned are what
        // is on screen, not what was loaded.
        image_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter_last = input_last.getText().toString();
                filter_num = input_num.getText().toString();
                filter_birth = input_birth.getText().toString();
                // All three text conditions are required. Otherwise the first empty one, checked
                // in the order last, num, birth, gets a message and focus, and the activity stays
                // open.
                if (!filter_last.equals("") && !filter_num.equals("") && !filter_birth.equals("")) {
                    Intent intent = new Intent();
                    intent.putExtra("filter_template", filter_template);
                    intent.putExtra("filter_last", filter_last);
                    intent.putExtra("filter_num", filter_num);
                    intent.putExtra("filter_birth", filter_birth);
                    intent.putExtra("filter_levels_names", filter_levels_names);
                    intent.putExtra("filter_levels_codes", filter_levels_codes);
                    intent.putExtra("filter_levels_check", filter_levels_check);
                    intent.putExtra("filter_brands_names", filter_brands_names);
                    intent.putExtra("filter_brands_codes", filter_brands_codes);
                    intent.putExtra("filter_brands_check", filter_brands_check);
                    intent.putExtra("filter_season_names", filter_season_names);
                    intent.putExtra("filter_season_codes", filter_season_codes);
                    intent.putExtra("filter_season_check", filter_season_check);
                    intent.putExtra("filter_myears_names", filter_myears_names);
                    intent.putExtra("filter_myears_codes", filter_myears_codes);
                    intent.putExtra("filter_myears_check", filter_myears_check);
                    // The full server code lists go back under CODES0 to CODES3. If the request
                    // has not succeeded yet they are null.
                    intent.putExtra("CODES0", levels_code);
                    intent.putExtra("CODES1", brands_code);
                    intent.putExtra("CODES2", season_code);
                    intent.putExtra("CODES3", myears_code);

                    // The same values as the intent, minus the slot index and the CODES lists, are
                    // serialized as the slot's saved state.
                    Map<String, Object> map = new HashMap<>();
                    map.put("filter_last", filter_last);
                    map.put("filter_num", filter_num);
                    map.put("filter_birth", filter_birth);
                    map.put("filter_levels_names", filter_levels_names);
                    map.put("filter_levels_codes", filter_levels_codes);
                    map.put("filter_levels_check", filter_levels_check);
                    map.put("filter_brands_names", filter_brands_names);
                    map.put("filter_brands_codes", filter_brands_codes);
                    map.put("filter_brands_check", filter_brands_check);
                    map.put("filter_season_names", filter_season_names);
                    map.put("filter_season_codes", filter_season_codes);
                    map.put("filter_season_check", filter_season_check);
                    map.put("filter_myears_names", filter_myears_names);
                    map.put("filter_myears_codes", filter_myears_codes);
                    map.put("filter_myears_check", filter_myears_check);
                    ObjectMapper obj = new ObjectMapper();
                    try {
                        String set = obj.writeValueAsString(map);
                        String KEY;
                        switch (filter_template) {
                            case 0:
                                KEY = "template_0";
                                break;
                            case 1:
                                KEY = "template_1";
                                break;
                            case 2:
                                KEY = "template_2";
                                break;
                            case 3:
                                KEY = "template_3";
                                break;
                            default:
                                KEY = "template_0";
                                break;
                        }
                        // The key follows the same slot mapping as onCreate, so values outside 0
                        // to 3 are saved to slot 0.
                        S.put(getApplicationContext(), KEY, set);
                    } catch (JsonProcessingException e) {
                        // A serialization failure only skips saving. The result is still returned
                        // and the activity still finishes.
                        e.printStackTrace();
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (filter_last.equals("")) {
                    T.showShort(getApplicationContext(), "请填写距最后一次消费天数");
                    input_last.requestFocus();
                    A.showKeyboard(input_last);
                } else if (filter_num.equals("")) {
                    T.showShort(getApplicationContext(), "请填写购买次数");
                    input_num.requestFocus();
                    A.showKeyboard(input_num);
                } else {
                    // This message tells the user to enter 365 to leave the condition unused.
                    T.showShort(getApplicationContext(), "不使用此条件请填写365");
                    input_birth.requestFocus();
                    A.showKeyboard(input_birth);
                }
            }
        });
    }

    private void controllerInit() {
        // If the target radio button is not already checked, setChecked fires its listener. That
        // listener runs changeView, which reloads the slot and calls controllerInit again before
        // this call sets the texts below. The nested call does not recurse, because the button is
        // then already checked.
        switch (filter_template)
        {
            case 0:
                template0.setChecked(true);
                break;
            case 1:
                template1.setChecked(true);
                break;
            case 2:
                template2.setChecked(true);
                break;
            case 3:
                template3.setChecked(true);
                break;
            default:
                template0.setChecked(true);
                break;
        }
        input_last.setText(filter_last);
        input_num.setText(filter_num);
        input_birth.setText(filter_birth);

        // Arrays.toString gives "[A, B]", and stripping brackets and spaces leaves "A,B". The same
        // stripping also joins words inside a name, so "Spring Sale" becomes "SpringSale". A null
        // array gives "null", which is why the null test comes first below.
        String levelsstr = Arrays.toString(filter_levels_names).replace("[", "").replace("]", "").replace(" ", "");
        String brandsstr = Arrays.toString(filter_brands_names).replace("[", "").replace("]", "").replace(" ", "");
        String seasonstr = Arrays.toString(filter_season_names).replace("[", "").replace("]", "").replace(" ", "");
        String myearsstr = Arrays.toString(filter_myears_names).replace("[", "").replace("]", "").replace(" ", "");

        // A null array or an empty one ("[]" becomes "") both show the "all" text.
        if (filter_levels_names != null && !"".equals(levelsstr)) {
            text_levels.setText(levelsstr);
        } else {
            text_levels.setText("全部");
        }
        if (filter_brands_names != null && !"".equals(brandsstr)) {
            text_brands.setText(brandsstr);
        } else {
            text_brands.setText("全部");
        }
        if (filter_season_names != null && !"".equals(seasonstr)) {
            text_season.setText(seasonstr);
        } else {
            text_season.setText("全部");
        }
        if (filter_myears_names != null && !"".equals(myearsstr)) {
            text_myears.setText(myearsstr);
        } else {
            text_myears.setText("全部");
        }

        // Touching the scroll area moves focus to the root and calls A.hideKeyboard. Returning
        // false lets the ScrollView still handle the touch.
        layout_content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                layout_root.requestFocus();
                A.hideKeyboard(v);
                return false;
            }
        });
        layout_last.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_last.requestFocus();
                A.showKeyboard(input_last);
            }
        });
        layout_num.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_num.requestFocus();
                A.showKeyboard(input_num);
            }
        });
        layout_birth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_birth.requestFocus();
                A.showKeyboard(input_birth);
            }
        });
        // The dialogs stay null until a successful server reply reaches alertInit, so before that
        // these rows do nothing when tapped.
        layout_levels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_root.requestFocus();
                A.hideKeyboard(v);
                if (alert_levels != null) alert_levels.show();
            }
        });
        layout_brands.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_root.requestFocus();
                A.hideKeyboard(v);
                if (alert_brands != null) alert_brands.show();
            }
        });
        layout_season.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_root.requestFocus();
                A.hideKeyboard(v);
                if (alert_season != null) alert_season.show();
            }
        });
        layout_myears.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_root.requestFocus();
                A.hideKeyboard(v);
                if (alert_myears != null) alert_myears.show();
            }
        });
    }

    /**
     * Loads the saved state of slot id into the fields. Each part falls back on its own: the text
     * conditions default to "30", "1" and "365", and a list pair becomes null (shown as "all")
     * when its JSON is missing.
     */
    private void changeView(int id)
    {
        ObjectMapper obj = new ObjectMapper();
        Map<String, Object> map;
        try {
            // The key is built directly from id without the 0-to-3 mapping used elsewhere. The
            // callers only pass 0 to 3.
            map = obj.readValue(S.get(getApplicationContext(), "template_"+id, "").toString(), HashMap.class);
        }catch (Exception e2){
            map = new HashMap<>();
        }

        // A missing key gives null, so equals throws and the catch sets all three defaults at
        // once. An empty string is replaced one field at a time, for example "" for num alone
        // becomes "1".
        try {
            filter_last = (String) map.get("filter_last");
            filter_num = (String) map.get("filter_num");
            filter_birth = (String) map.get("filter_birth");
            if (filter_last.equals("")) filter_last = "30";
            if (filter_num.equals("")) filter_num = "1";
            if (filter_birth.equals("")) filter_birth = "365";
        }catch (Exception e8){
            filter_last = "30";
            filter_num = "1";
            filter_birth = "365";
        }
        // If either list of a pair is missing, the catch clears both names and codes, so the pair
        // can never end up with unequal arrays.
        try {
            ArrayList<String> array_levels_names = (ArrayList<String>) map.get("filter_levels_names");
            ArrayList<String> array_levels_codes = (ArrayList<String>) map.get("filter_levels_codes");
            filter_levels_codes = array_levels_codes.toArray(new CharSequence[array_levels_codes.size()]);
            filter_levels_names = array_levels_names.toArray(new CharSequence[array_levels_names.size()]);
        }catch (Exception e3){
            filter_levels_names = null;
            filter_levels_codes = null;
        }
        try {
            ArrayList<String> array_brands_names = (ArrayList<String>) map.get("filter_brands_names");
            ArrayList<String> array_brands_codes = (ArrayList<String>) map.get("filter_brands_codes");
            filter_brands_names = array_brands_names.toArray(new CharSequence[array_brands_names.size()]);
            filter_brands_codes = array_brands_codes.toArray(new CharSequence[array_brands_codes.size()]);
        }catch (Exception e4){
            filter_brands_names = null;
            filter_brands_codes = null;
        }
        try {
            ArrayList<String> array_season_names = (ArrayList<String>) map.get("filter_season_names");
            ArrayList<String> array_season_codes = (ArrayList<String>) map.get("filter_season_codes");
            filter_season_names = array_season_names.toArray(new CharSequence[array_season_names.size()]);
            filter_season_codes = array_season_codes.toArray(new CharSequence[array_season_codes.size()]);
        }catch (Exception e5){
            filter_season_names = null;
            filter_season_codes = null;
        }
        try {
            ArrayList<String> array_myears_names = (ArrayList<String>) map.get("filter_myears_names");
            ArrayList<String> array_myears_codes = (ArrayList<String>) map.get("filter_myears_codes");
            filter_myears_names = array_myears_names.toArray(new CharSequence[array_myears_names.size()]);
            filter_myears_codes = array_myears_codes.toArray(new CharSequence[array_myears_codes.size()]);
        }catch (Exception e6){
            filter_myears_names = null;
            filter_myears_codes = null;
        }

        // The ticks are reset from the original intent on slot switches made before the dialogs
        // exist, not from the slot JSON.
        if (alert_levels == null) {
            filter_levels_check = getIntent().getBooleanArrayExtra("filter_levels_check");
            filter_brands_check = getIntent().getBooleanArrayExtra("filter_brands_check");
            filter_season_check = getIntent().getBooleanArrayExtra("filter_season_check");
            filter_myears_check = getIntent().getBooleanArrayExtra("filter_myears_check");
        }

        // The dialogs built in alertInit still hold the check arrays they were created with, so
        // the fields keep pointing at those arrays once the dialogs exist.
        controllerInit();
    }

    private void dataInit() {
        // The common parameters from D are extended with the three company identifiers read in
        // onCreate.
        params = D.getCommonParams(getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                indicator.setVisibility(View.VISIBLE);
                layout_content.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Only a "Ret_flag" of "1" counts as success. Any other value goes to onFailure,
                // which only calls super, so the dialogs are never built and the list rows stay
                // inactive.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    // The four arrays are passed in the fixed order levels, brands, season,
                    // myears. alertInit reads them by index 0 to 3, so this order must match.
                    JsonObject object = (JsonObject) parser.parse(D.decode(content));
                    alertInit(
                            object.get("hydj_msg").getAsJsonArray(),
                            object.get("trade_msg").getAsJsonArray(),
                            object.get("season_msg").getAsJsonArray(),
                            object.get("date1_msg").getAsJsonArray()
                    );
                } else {
                    this.onFailure(null);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                indicator.setVisibility(View.GONE);
                layout_content.setVisibility(View.VISIBLE);
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // The timeout is 20000 milliseconds, so a slow server keeps the indicator up for at most
        // about 20 seconds.
        client.setTimeout(20000);
        client.post(API.GET_VIP_BESPEAK_FILTER, params, handler);
    }

    /**
     * Builds the four multi-choice dialogs from the server arrays at indexes 0 to 3, saves the
     * full code lists in the fields, and keeps each dialog's ListView so its confirm button can
     * read the ticks.
     */
    private void alertInit(JsonArray... dataS) {
        List<String>
                data_levels_name = new ArrayList<>(),
                data_brands_name = new ArrayList<>(),
                data_season_name = new ArrayList<>(),
                data_myears_name = new ArrayList<>(),
                data_levels_code = new ArrayList<>(),
                data_brands_code = new ArrayList<>(),
                data_season_code = new ArrayList<>(),
                data_myears_code = new ArrayList<>();
        // The name and code lists are filled in the same loop pass, so index i of one always
        // matches index i of the other.
        for (JsonElement data_level : dataS[0]) {
            data_levels_name.add(data_level.getAsJsonObject().get("ParaConnent").getAsString());
            data_levels_code.add(data_level.getAsJsonObject().get("Para").getAsString());
        }
        for (JsonElement data_brand : dataS[1]) {
            data_brands_name.add(data_brand.getAsJsonObject().get("TrademarkName").getAsString());
            data_brands_code.add(data_brand.getAsJsonObject().get("TrademarkCode").getAsString());
        }
        for (JsonElement data_se : dataS[2]) {
            data_season_name.add(data_se.getAsJsonObject().get("SeasonName").getAsString());
            data_season_code.add(data_se.getAsJsonObject().get("Season").getAsString());
        }
        // The myears options use the same "date1" value as both display name and code.
        for (JsonElement data_my : dataS[3]) {
            data_myears_name.add(data_my.getAsJsonObject().get("date1").getAsString());
            data_myears_code.add(data_my.getAsJsonObject().get("date1").getAsString());
        }

        final CharSequence[] levels_name = data_levels_name.toArray(new CharSequence[data_levels_name.size()]);
        final CharSequence[] brands_name = data_brands_name.toArray(new CharSequence[data_brands_name.size()]);
        final CharSequence[] season_name = data_season_name.toArray(new CharSequence[data_season_name.size()]);
        final CharSequence[] myears_name = data_myears_name.toArray(new CharSequence[data_myears_name.size()]);
        levels_code = data_levels_code.toArray(new CharSequence[data_levels_code.size()]);
        brands_code = data_brands_code.toArray(new CharSequence[data_brands_code.size()]);
        season_code = data_season_code.toArray(new CharSequence[data_season_code.size()]);
        myears_code = data_myears_code.toArray(new CharSequence[data_myears_code.size()]);

        // A null tick array is replaced by one sized to the options, so the dialog opens with
        // nothing ticked. For example, 5 levels give new boolean[5], all false.
        if (filter_levels_check == null) {
            filter_levels_check = new boolean[levels_name.length];
        }
        if (filter_brands_check == null) {
            filter_brands_check = new boolean[brands_name.length];
        }
        if (filter_season_check == null) {
            filter_season_check = new boolean[season_name.length];
        }
        if (filter_myears_check == null) {
            filter_myears_check = new boolean[myears_name.length];
        }

        // The dialog receives the field's array, so the ticks it shows start from the current
        // filter_levels_check.
        alert_levels = new AlertDialog.Builder(this)
                .setMultiChoiceItems(levels_name, filter_levels_check, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<CharSequence> temp_text = new ArrayList<>();
                        List<CharSequence> temp_code = new ArrayList<>();
                        List<Boolean> temp_check = new ArrayList<>();
                        for (int i = 0; i < levels_name.length; ++i) {
                            // The ticks are read from the dialog's ListView, not from the flag
                            // array. Names and codes are collected in option order. For example,
                            // options [A,B,C] with C then A ticked give names [A,C] and their
                            // matching codes.
                            if (list_levels.getCheckedItemPositions().get(i)) {
                                temp_text.add(levels_name[i]);
                                temp_code.add(levels_code[i]);
                            }
                            try {
                                temp_check.add(filter_levels_check[i]);
                            } catch (Exception ignored) {

                            }
                        }
                        // The selection is stored under index 0, which is levels. The other three
                        // dialogs use 1, 2 and 3 in the same way.
                        updateViewAndData(temp_text, temp_code, 0);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        alert_brands = new AlertDialog.Builder(this)
                .setMultiChoiceItems(brands_name, filter_brands_check, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<CharSequence> temp_text = new ArrayList<>();
                        List<CharSequence> temp_code = new ArrayList<>();
                        List<Boolean> temp_check = new ArrayList<>();
                        for (int i = 0; i < brands_name.length; ++i) {
                            if (list_brands.getCheckedItemPositions().get(i)) {
                                temp_text.add(brands_name[i]);
                                temp_code.add(brands_code[i]);
                            }
                            try {
                                temp_check.add(filter_brands_check[i]);
                            } catch (Exception ignored) {

                            }
                        }
                        updateViewAndData(temp_text, temp_code, 1);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        alert_season = new AlertDialog.Builder(this)
                .setMultiChoiceItems(season_name, filter_season_check, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<CharSequence> temp_text = new ArrayList<>();
                        List<CharSequence> temp_code = new ArrayList<>();
                        List<Boolean> temp_check = new ArrayList<>();
                        for (int i = 0; i < season_name.length; ++i) {
                            if (list_season.getCheckedItemPositions().get(i)) {
                                temp_text.add(season_name[i]);
                                temp_code.add(season_code[i]);
                            }
                            try {
                                temp_check.add(filter_season_check[i]);
                            } catch (Exception ignored) {

                            }
                        }
                        updateViewAndData(temp_text, temp_code, 2);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        alert_myears = new AlertDialog.Builder(this)
                .setMultiChoiceItems(myears_name, filter_myears_check, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<CharSequence> temp_text = new ArrayList<>();
                        List<CharSequence> temp_code = new ArrayList<>();
                        List<Boolean> temp_check = new ArrayList<>();
                        for (int i = 0; i < myears_name.length; ++i) {
                            if (list_myears.getCheckedItemPositions().get(i)) {
                                temp_text.add(myears_name[i]);
                                temp_code.add(myears_code[i]);
                            }
                            try {
                                temp_check.add(filter_myears_check[i]);
                            } catch (Exception ignored) {

                            }
                        }
                        updateViewAndData(temp_text, temp_code, 3);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        // These list views are captured after create() so that the confirm handlers above can read
        // them when the user taps confirm.
        list_levels = alert_levels.getListView();
        list_brands = alert_brands.getListView();
        list_season = alert_season.getListView();
        list_myears = alert_myears.getListView();
    }

    /**
     * Stores one list's new selection and updates its row text. p is 0 to 3 for levels, brands,
     * season and myears, and indexes the TextView array in that order.
     */
    private void updateViewAndData(List<CharSequence> temp_text, List<CharSequence> temp_code, int p) {
        TextView[] text = new TextView[]{text_levels, text_brands, text_season, text_myears};
        // An empty selection shows the "all" text. Otherwise List.toString is stripped the same
        // way as in controllerInit, so [B, C] is shown as "B,C".
        if (temp_text.size() == 0) {
            text[p].setText("全部");
        } else {
            text[p].setText(temp_text.toString().replace("[", "").replace("]", "").replace(" ", ""));
        }
        // An empty selection is stored as zero-length arrays rather than null, and those
        // zero-length arrays are what the confirm button returns and saves.
        switch (p) {
            case 0:
                filter_levels_names = temp_text.toArray(new CharSequence[temp_text.size()]);
                filter_levels_codes = temp_code.toArray(new CharSequence[temp_code.size()]);
                break;
            case 1:
                filter_brands_names = temp_text.toArray(new CharSequence[temp_text.size()]);
                filter_brands_codes = temp_code.toArray(new CharSequence[temp_code.size()]);
                break;
            case 2:
                filter_season_names = temp_text.toArray(new CharSequence[temp_text.size()]);
                filter_season_codes = temp_code.toArray(new CharSequence[temp_code.size()]);
                break;
            case 3:
                filter_myears_names = temp_text.toArray(new CharSequence[temp_text.size()]);
                filter_myears_codes = temp_code.toArray(new CharSequence[temp_code.size()]);
                break;
        }
    }
}
