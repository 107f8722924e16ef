/*
 * Lets the user edit a ranking filter: a maximum rank, a begin and end date, and three checkbox
 * grids whose options come from a POST to the filter endpoint. The caller passes max, begin and
 * end as extras. Earlier choices are read from the keys Rank_Filter_Saved1 to 3, and prefix merges
 * them into the server lists as a per-item saved flag. Checkboxes write that flag straight into
 * the same JsonObjects. makeResult later reads the flag through suffix, stores the choices and the
 * other fields, and returns begin, end and max to the caller.
 */
package com.lanvavex.shoppingguide.Area;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.S;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.View.BetterRecyclerView;
import com.lanvavex.shoppingguide.View.OutterScrollView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AreaRankSettings extends AppCompatActivity {
    private TextView title;
    private ImageView back;
    private ImageView finish;

    private BetterRecyclerView l1, l2, l3;
    private EditText maxrank;
    private TextView begdate, enddate;
    private RelativeLayout lbeg, lend;
    /**
     * Calendars received from the caller; the date pickers change them in place and these same
     * objects are returned in the result.
     */
    private Calendar begin, end;
    /**
     * Maximum rank, 15 when the caller passes none; replaced from the text field only when that
     * text parses as an integer.
     */
    private int max;

    private ItemAdapter tradeAdapter = new ItemAdapter();
    private ItemAdapter seasonAdapter = new ItemAdapter();
    private ItemAdapter dateAdapter = new ItemAdapter();

    private OutterScrollView content;

    /**
     * Stored selections per grid (trade, season, date); an empty array means no stored choice,
     * which prefix turns into every option checked.
     */
    private JsonArray saved1, saved2, saved3;

    private String deptcode, clientcode, clientoperaterid;
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.area_ranksettings);
        SysApplication.getInstance().addActivity(this);

        title = (TextView) findViewById(R.id.text_title);
        back = (ImageView) findViewById(R.id.action_goBack);
        finish = (ImageView) findViewById(R.id.action_pos1);

        maxrank = (EditText) findViewById(R.id.maxRank);
        begdate = (TextView) findViewById(R.id.begdate);
        enddate = (TextView) findViewById(R.id.enddate);
        lbeg = (RelativeLayout) findViewById(R.id.lbeg);
        lend = (RelativeLayout) findViewById(R.id.lend);

        lbeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDate(1);
            }
        });
        lend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDate(2);
            }
        });

        l1 = (BetterRecyclerView) findViewById(R.id.l1);
        l2 = (BetterRecyclerView) findViewById(R.id.l2);
        l3 = (BetterRecyclerView) findViewById(R.id.l3);

        l1.setLayoutManager(new GridLayoutManager(this, 3));
        l2.setLayoutManager(new GridLayoutManager(this, 3));
        l3.setLayoutManager(new GridLayoutManager(this, 3));

        l1.setAdapter(tradeAdapter);
        l2.setAdapter(seasonAdapter);
        l3.setAdapter(dateAdapter);

        // begin and end must be supplied by the caller, since basicInit and changeDate use them
        // directly.
        max = getIntent().getIntExtra("max", 15);
        begin = (Calendar) getIntent().getSerializableExtra("begin");
        end = (Calendar) getIntent().getSerializableExtra("end");

        JsonParser parser = new JsonParser();
        // A stored value that fails to parse or is not a JSON array falls back to an empty array,
        // so a missing or broken entry behaves like no saved choice.
        try {
            saved1 = ((JsonArray) parser.parse(String.valueOf(S.get(getApplicationContext(), "Rank_Filter_Saved1", ""))));
        } catch (Exception e) {
            saved1 = new JsonArray();
        }
        try {
            saved2 = ((JsonArray) parser.parse(String.valueOf(S.get(getApplicationContext(), "Rank_Filter_Saved2", ""))));
        } catch (Exception e) {
            saved2 = new JsonArray();
        }
        try {
            saved3 = ((JsonArray) parser.parse(String.valueOf(S.get(getApplicationContext(), "Rank_Filter_Saved3", ""))));
        } catch (Exception e) {
            saved3 = new JsonArray();
        }

        // Company identifiers sent with the filter request in dataInit.
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        content = (OutterScrollView) findViewById(R.id.content);
        // Touching the scroll area hides the keyboard and takes focus from the rank field;
        // returning false lets the scroll view still handle the touch.
        content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                A.hideKeyboard(v);
                maxrank.clearFocus();
                return false;
            }
        });

        // basicInit relies on begin, end and max read above; dataInit starts the request last.
        toolbarInit();
        basicInit();
        dataInit();
    }

    private void toolbarInit() {
        title.setText("条件设置");
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        finish.setVisibility(View.VISIBLE);
        finish.setImageResource(R.drawable.finish);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeResult();
            }
        });
    }

    private void basicInit() {
        maxrank.setText(max + "");
        // Eight digits: four for the year, then two each for month and day; makeResult stores this
        // text as it is.
        begdate.setText(new SimpleDateFormat("yyyyMMdd").format(begin.getTime()));
        enddate.setText(new SimpleDateFormat("yyyyMMdd").format(end.getTime()));
    }

    private void dataInit() {
        params = D.getCommonParams(this);
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);

        // The three grids stay empty until this handler fills them, and makeResult does nothing
        // until then.
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Any Ret_flag other than "1" is routed to onFailure with the decoded Ret_msg, so
                // server errors and network errors end in the same dialog.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonObject temp = ((JsonObject) new JsonParser().parse(content));
                    // Each server list is merged with its stored selection before display:
                    // trade_msg with saved1, season_msg with saved2, date1_msg with saved3.
                    listInit(prefix(saved1, temp.get("trade_msg").getAsJsonArray()),
                            prefix(saved2, temp.get("season_msg").getAsJsonArray()),
                            prefix(saved3, temp.get("date1_msg").getAsJsonArray()));
                } else {
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(AreaRankSettings.this);
                // The dialog can only be closed by its button, and that button finishes the
                // screen, so a failed load never leaves the user on empty grids.
                alert.setCancelable(false);
                alert.setMessage(error.getMessage());
                alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                // Skips the dialog when the activity is already closing, since a dialog needs a
                // live window.
                if (!isFinishing()) {
                    alert.show();
                }
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        // Asynchronous: onCreate returns before the lists are filled.
        client.post(API.GET_VIP_BESPEAK_FILTER, params, handler);
    }

    private void listInit(JsonArray data1, JsonArray data2, JsonArray data3) {
        tradeAdapter.setData(data1, 1);
        seasonAdapter.setData(data2, 2);
        dateAdapter.setData(data3, 3);
    }

    //which:1-begindate ;2-enddate
    private void changeDate(final int which) {
        // The picker reports a 0-based month, the same base as Calendar.MONTH, so the value is
        // stored unchanged.
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                if (which == 1) {
                    begin.set(Calendar.YEAR, year);
                    begin.set(Calendar.MONTH, monthOfYear);
                    begin.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    begdate.setText(new SimpleDateFormat("yyyyMMdd").format(begin.getTime()));
                } else {
                    end.set(Calendar.YEAR, year);
                    end.set(Calendar.MONTH, monthOfYear);
                    end.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    enddate.setText(new SimpleDateFormat("yyyyMMdd").format(end.getTime()));
                }
            }
        };
        // The dialog opens on the current value of the calendar being edited.
        Calendar temp = end;
        if (which == 1) {
            temp = begin;
        }
        DatePickerDialog picker = new DatePickerDialog(this, listener,
                temp.get(Calendar.YEAR), temp.get(Calendar.MONTH), temp.get(Calendar.DAY_OF_MONTH));
        if (!isFinishing()) {
            picker.show();
        }
    }

    private void makeResult() {
        // The lists are filled only once the filter request has returned.
        if (tradeAdapter.getData() == null || seasonAdapter.getData() == null
                || dateAdapter.getData() == null) {
            return;
        }
        // Equal instants are accepted. Only year, month and day are changed here, so the
        // time of day carried in by the incoming Calendars still affects this comparison.
        if (!begin.after(end)) {
            // With false, suffix keeps only checked items and strips their saved flag; for
            // example, trade items A checked and B unchecked give "[A]" without the flag.
            String str1 = suffix(tradeAdapter.getData(), false) + "";
            String str2 = suffix(seasonAdapter.getData(), false) + "";
            String str3 = suffix(dateAdapter.getData(), false) + "";
            // When nothing in a grid is checked, every item is stored instead. Next time prefix
            // shows them all checked, because each stored item then equals its flag-free server
            // item.
            if (str1.equals("[]")) {
                str1 = suffix(tradeAdapter.getData(), true) + "";
            }
            if (str2.equals("[]")) {
                str2 = suffix(seasonAdapter.getData(), true) + "";
            }
            if (str3.equals("[]")) {
                str3 = suffix(dateAdapter.getData(), true) + "";
            }
            // These are the arrays read back as saved1 to saved3 the next time the screen opens.
            S.put(AreaRankSettings.this, "Rank_Filter_Saved1", str1);
            S.put(AreaRankSettings.this, "Rank_Filter_Saved2", str2);
            S.put(AreaRankSettings.this, "Rank_Filter_Saved3", str3);
            // Empty or non-numeric text keeps the previous value.
            try {
                max = Integer.parseInt(maxrank.getText().toString());
            } catch (NumberFormatException e) {
                // max keeps its previous value
            }
            // Stored even when the text was invalid, in which case the previous max is written
            // again.
            S.put(AreaRankSettings.this, "Rank_Filter_Max", max);
            String begstr = begdate.getText().toString();
            String endstr = enddate.getText().toString();
            // The dates are stored as the displayed yyyyMMdd text, while the Calendars themselves
            // go back in the result.
            S.put(AreaRankSettings.this, "Rank_Filter_Begin", begstr);
            S.put(AreaRankSettings.this, "Rank_Filter_End", endstr);

            Intent intent = new Intent();
            intent.putExtra("begin", begin);
            intent.putExtra("end", end);
            intent.putExtra("max", max);

            // -1 is the value of Activity.RESULT_OK.
            setResult(-1, intent);
            finish();
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(AreaRankSettings.this);
            alert.setCancelable(false);
            // Reached when begin is strictly later than end; the button only dismisses the dialog,
            // so the user stays on the screen with all edits kept.
            alert.setMessage("开始日期不能大于结束日期！");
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

    //每条数据中新增saved字段，记住选择项
    private JsonArray prefix(JsonArray saved, JsonArray ori) {
        // The server signals an empty list as a single empty object; it becomes a real empty array
        // so the grid shows nothing.
        if (ori.toString().equals("[{}]")) {
            return new JsonArray();
        }
        // The contains check runs before this element gets its own flag, so it compares the plain
        // server object with the flag-free stored objects.
        for (JsonElement temp : ori) {
            // No stored selection, so every option starts checked.
            if (saved.toString().equals("[]")) {
                temp.getAsJsonObject().addProperty("saved", true);
            } else {
                //记住每一条
                temp.getAsJsonObject().addProperty("saved", saved.contains(temp));
            }
        }
        // The server array itself is changed and returned, so the adapter, its checkboxes and
        // suffix all share these objects.
        return ori;
    }

    //仅保留选中item的内容
    private JsonArray suffix(JsonArray ori, boolean forceRemove) {
        // Builds a new array but adds the original objects, removing their saved flag in place;
        // with forceRemove every item is kept.
        JsonArray data = new JsonArray();
        for (JsonElement temp : ori) {
            if (forceRemove) {
                temp.getAsJsonObject().remove("saved");
                data.add(temp);
            } else {
                // Each item must carry a boolean saved flag here, which prefix sets on every
                // server item.
                if (temp.getAsJsonObject().get("saved").getAsBoolean()) {
                    //去掉标记
                    temp.getAsJsonObject().remove("saved");
                    data.add(temp);
                }
            }

        }
        return data;
    }

    //1-Trade ;2-Season ;3-Date(月份)
    private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        /**
         * Items shared with prefix and suffix; null until setData is called.
         */
        private JsonArray data;
        /**
         * Picks the label field; any value other than 1, 2 or 3 falls back to TrademarkName.
         */
        private int type;

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(AreaRankSettings.this).inflate(R.layout.area_ranksettings_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder1, int position) {
            final JsonObject temp = data.get(position).getAsJsonObject();
            final ItemViewHolder holder = holder1;
            final boolean saved = temp.get("saved").getAsBoolean();
            String name;
            switch (type) {
                case 1:
                    name = temp.get("TrademarkName").getAsString();
                    break;
                case 2:
                    name = temp.get("SeasonName").getAsString();
                    break;
                case 3:
                    name = temp.get("date1").getAsString();
                    break;
                default:
                    name = temp.get("TrademarkName").getAsString();
                    break;
            }
            holder.check.setText(name);
            // The old listener is cleared first, so setChecked on a recycled holder does not write
            // this item's state into the item it showed before.
            holder.check.setOnCheckedChangeListener(null);
            holder.check.setChecked(saved);
            holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The choice lives in the JsonObject rather than the view, so it survives
                    // recycling and is what suffix reads.
                    temp.addProperty("saved", isChecked);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null array, which lasts until the request returns, or the single-empty-object form
            // counts as no items.
            return data == null || data.toString().equals("[{}]") ? 0 : data.size();
        }

        public void setData(JsonArray data, int type) {
            this.data = data;
            this.type = type;
            notifyDataSetChanged();
        }

        public JsonArray getData() {
            return data;
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private CheckBox check;

        public ItemViewHolder(View itemView) {
            super(itemView);
            check = (CheckBox) itemView.findViewById(R.id.check);
        }
    }
}
