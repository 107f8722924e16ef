/*
 * Shows a product detail screen: summary figures and three charts in a top row, followed by a
 * ranking list that can be switched between three lists and filtered by search. dataInit posts the
 * first request, and its success handler stores the top data and chains radarInit. radarInit posts
 * a ranking request built from the saved filters, the date range and the row limit, and fills the
 * radar chart and the three ranking lists. ContentAdapter holds all shown state and adds list rows
 * only after top, chart and rank data are all set. The settings screen returns with request code
 * 100, which updates the range and limit and reloads both requests in order.
 */
package com.lanvavex.shoppingguide.Area;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.ceryle.radiorealbutton.library.RadioRealButtonGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.S;
import com.lanvavex.shoppingguide_new.utils.KeyBoardUtil;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Fragment whose parent activity must be an AreaDetail, because onCreate casts getActivity() to it
 * and both requests read its CODE and TYPE_WHICH.
 */
public class AreaDetail_Product extends Fragment {

    private RecyclerView mRecyclerView;
    /**
     * The three ranking lists from the last ranking response, taken from dcarea_msg, dcour_msg and
     * dcstock_msg. The adapter's radio buttons 0, 1 and 2 select among them.
     */
    private JsonArray dataJson0, dataJson1, dataJson2;
    /**
     * Set once in onCreate. TYPE_WHICH equal to 5 sends type "dept"; any other value sends "oper",
     * in both requests and in goStock.
     */
    private AreaDetail parent;
    private AsyncHttpClient client;
    /**
     * Replaced on every request, so only the latest handler and parameter set are referenced here.
     */
    private AsyncHttpResponseHandler handler;
    private RequestParams params;
    private String deptcode, clientcode, clientoperaterid;
    private AVLoadingIndicatorView indicator;
    private LinearLayout error;

    /**
     * Date range sent as begdate/enddate in yyyyMMdd form. Seeded in onCreate and replaced by the
     * settings result.
     */
    private Calendar begin, end;
    /**
     * Row limit sent as the "place" parameter. Defaults to 15 when nothing is stored or returned.
     */
    private int max;
    private ContentAdapter mContentAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parent = (AreaDetail) getActivity();

        // The three company identifiers are read once here and reused unchanged by every later
        // request.
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        // An empty stored begin means no saved filter. The range then starts three months back,
        // and Calendar handles the year change: a run in month 5 starts in month 2, a run in month
        // 1 starts in month 10 of the prior year.
        String tmp_begin = (String) S.get(getContext(), "Rank_Filter_Begin", "");
        if (tmp_begin.equals("")) {
            begin = Calendar.getInstance();
            begin.add(Calendar.MONTH, -3);
        } else {
            begin = Calendar.getInstance();
            // The stored text must use the same yyyyMMdd pattern that radarInit uses when it
            // formats begin for the request.
            begin.setTime(D.stringToDate(tmp_begin, "yyyyMMdd"));
        }

        String tmp_end = (String) S.get(getContext(), "Rank_Filter_End", "");
        if (tmp_end.equals("")) {
            end = Calendar.getInstance();
        } else {
            end = Calendar.getInstance();
            end.setTime(D.stringToDate(tmp_end, "yyyyMMdd"));
        }
        // The stored value comes back as an Object, so the cast needs an Integer to be stored
        // under this key. The default 15 applies otherwise.
        max = (int) S.get(getContext(), "Rank_Filter_Max", 15);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_areadetail_products, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        this.error = (LinearLayout) view.findViewById(R.id.error);
        this.indicator = (AVLoadingIndicatorView) view.findViewById(R.id.indicator);

        // The error panel doubles as a retry button that reruns the whole two-request load.
        error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataInit();
            }
        });

        // With no data set yet, getItemCount returns 1, so only the top row is bound. bindTopData
        // then sees both objects null and applies the empty chart styling.
        mContentAdapter = new ContentAdapter();
        mRecyclerView.setAdapter(mContentAdapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load starts here, after onViewCreated has found the list, error and indicator
        // views that the handlers show and hide.
        dataInit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Activity activity = getActivity();

        // Request code 100 matches goSettings. This path only updates the in-memory range and
        // limit before reloading; the stored values read in onCreate are not written here.
        if (resultCode == activity.RESULT_OK && requestCode == 100) {
            begin = (Calendar) data.getSerializableExtra("begin");
            end = (Calendar) data.getSerializableExtra("end");
            max = data.getIntExtra("max", 15);
            dataInit();
        }
    }

    /**
     * First of the two chained requests. It posts the company ids, code and type to the commodity
     * endpoint. On success it stores the top data and calls radarInit, so list rows appear only
     * after that second response arrives.
     */
    public void dataInit() {
        //上面的饼状图，雷达图等数据初始化
        params = D.getCommonParams(getContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);

        params.put("code", parent.CODE);
        params.put("type", parent.TYPE_WHICH == 5 ? "dept" : "oper");

        // The spinner shown in onStart stays up through radarInit. It is hidden only by
        // radarInit's onFinish or by this handler's onFailure.
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                mRecyclerView.setVisibility(View.GONE);
                error.setVisibility(View.GONE);
                indicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Ret_flag "1" marks success. Any other flag is routed to this handler's own
                // onFailure, with the Ret_msg text passed through D.decode as the message.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    try {
                        // Parse or cast errors here are caught and dropped, so radarInit is not
                        // called and the spinner remains visible.
                        if (getResources() != null) {
                            JsonObject temp = (JsonObject) new JsonParser().parse(content);
                            // setTopDatas does not notify, so the top row is redrawn here and
                            // again when radarInit's response calls setRankDatas.
                            mContentAdapter.setTopDatas(temp);
                            mContentAdapter.notifyDataSetChanged();
                            radarInit();
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // Calling onFailure directly gives a server-side rejection the same
                    // error-panel handling as a transport failure.
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable e) {
                super.onFailure(e);
                // Clearing all three adapter data sets drops getItemCount back to 1. The list was
                // hidden in onStart and stays hidden until the next successful load.
                error.setVisibility(View.VISIBLE);
                indicator.setVisibility(View.GONE);
                mContentAdapter.setTopDatas(null);
                mContentAdapter.setChatDatas(null);
                mContentAdapter.setRankDatas(null);
                if (isAdded()) {
                }
            }
        };
        // A new client per call. The 50000 ms timeout applies only to this first request;
        // radarInit uses 20000 ms.
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(50000);
        client.post(API.GET_DC_COMMODITY, params, handler);
    }

    /**
     * Second request, called only from dataInit's success path. It adds the filter string, row
     * limit and date range to the same base parameters. onFinish makes the list visible and hides
     * the spinner whatever the outcome.
     */
    public void radarInit() {
        String filterStr = getFilterStr();

        params = D.getCommonParams(getContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);

        params.put("code", parent.CODE);
        params.put("type", parent.TYPE_WHICH == 5 ? "dept" : "oper");

        // getFilterStr returns "" when the saved filters cannot be read, so the request then
        // carries an empty filter.
        params.put("str", filterStr);
        params.put("place", max + "");
        // Both dates format as eight digits, year then two-digit month and day, which is the
        // pattern onCreate parses back.
        params.put("begdate", new SimpleDateFormat("yyyyMMdd").format(begin.getTime()));
        params.put("enddate", new SimpleDateFormat("yyyyMMdd").format(end.getTime()));

        // No onFailure is overridden here, so a failed ranking request does not show the error
        // panel. onFinish still reveals the list with whatever data the adapter holds.
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
                mRecyclerView.setVisibility(View.VISIBLE);
                indicator.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    try {
                        if (getResources() != null) {
                            JsonObject temp = (JsonObject) new JsonParser().parse(content);
                            // Order matters. setChatDatas does not notify, so the chart data must
                            // be in place before setRankDatas, whose single notify redraws the top
                            // row and adds the list rows.
                            mContentAdapter.setChatDatas(temp);
                            // If any of the three keys is absent, get returns null and the call
                            // throws. The catch then leaves rank data unset, so no list rows
                            // appear even though the radar data was stored.
                            dataJson0 = temp.get("dcarea_msg").getAsJsonArray();
                            dataJson1 = temp.get("dcour_msg").getAsJsonArray();
                            dataJson2 = temp.get("dcstock_msg").getAsJsonArray();
                            // The area list at index 0 is shown first after every load.
                            mContentAdapter.setRankDatas(dataJson0);
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // A non-"1" flag goes through the base handler's onFailure, because this
                    // handler does not override it.
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_DC_COMMODITY_RANKING, params, handler);
    }

    /**
     * Opens the Stock screen for the current code and type. The sort key is passed through
     * unchanged; the only caller passes "owe".
     */
    private void goStock(String sort) {
        Intent intent = new Intent(getContext(), Stock.class);
        intent.putExtra("CODE", parent.CODE);
        intent.putExtra("TYPE", parent.TYPE_WHICH == 5 ? "dept" : "oper");
        intent.putExtra("SORT", sort);
        startActivity(intent);
    }

    /**
     * Sends the current range and limit to the settings screen; Calendar is Serializable, so it
     * travels as an extra. The reply arrives in onActivityResult under request code 100.
     */
    private void goSettings() {
        Intent intent = new Intent(getContext(), AreaRankSettings.class);
        intent.putExtra("begin", begin);
        intent.putExtra("end", end);
        intent.putExtra("max", max);
        startActivityForResult(intent, 100);
    }

    /**
     * Shows the product image in a dialog. The progress bar is hidden when Glide either fails or
     * succeeds. Both listener methods return false, so Glide still applies the error drawable or
     * the loaded image to the view.
     */
    private void showWareImg(String path) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.area_detail_product_rank_item_showimg, null);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        final ImageView imageView = (ImageView) view.findViewById(R.id.img);

        Glide.with(getContext())
                .load(path)
                .fitCenter()
                .error(R.drawable.ware_dialog)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean b) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable glideDrawable, String model, Target<GlideDrawable> target, boolean b, boolean b1) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(imageView);

        // Tapping the image is the dismiss action for the dialog.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view).create();
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // The size is applied after show(). The dialog takes 80% of each display dimension,
        // truncated: a 1080 by 1920 display gives 864 by 1536.
        WindowManager m = getActivity().getWindowManager();
        Display d = m.getDefaultDisplay();  //為獲取屏幕寬、高
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //獲取對話框當前的参数值
        p.height = (int) (d.getHeight() * 0.8);   //高度設置為屏幕的0.8
        p.width = (int) (d.getWidth() * 0.8);    //寬度設置為屏幕的0.8
        dialog.getWindow().setAttributes(p);     //设置生效
    }

    /**
     * Builds the ranking filter from three saved JSON array strings. If any of them is missing or
     * does not parse as an array, the parse or the cast throws and the method returns "", so one
     * bad entry drops all three filters.
     */
    private String getFilterStr() {
        JsonParser parser = new JsonParser();
        String tmp1_str, tmp2_str, tmp3_str;
        JsonArray tmp1, tmp2, tmp3;
        String s = "";
        try {
            tmp1_str = String.valueOf(S.get(getContext(), "Rank_Filter_Saved1", ""));
            tmp2_str = String.valueOf(S.get(getContext(), "Rank_Filter_Saved2", ""));
            tmp3_str = String.valueOf(S.get(getContext(), "Rank_Filter_Saved3", ""));

            tmp1 = (JsonArray) parser.parse(tmp1_str);
            tmp2 = (JsonArray) parser.parse(tmp2_str);
            tmp3 = (JsonArray) parser.parse(tmp3_str);

            String str1 = "trade:", str2 = "season:", str3 = "date1:";

            // Each saved element must be an object with the named field. A missing field makes
            // getAsString throw, and the catch then yields "".
            for (JsonElement element : tmp1) {
                str1 += element.getAsJsonObject().get("TrademarkCode").getAsString() + ",";
            }

            for (JsonElement element : tmp2) {
                str2 += element.getAsJsonObject().get("Season").getAsString() + ",";
            }

            for (JsonElement element : tmp3) {
                str3 += element.getAsJsonObject().get("date1").getAsString() + ",";
            }

            // The trailing comma of each list is dropped; an empty list keeps its colon. Example:
            // trademarks A and B, season S1, no dates gives "trade:A,B{|}season:S1{|}date1:".
            s = D.endFix(str1, ",") + "{|}" + D.endFix(str2, ",") + "{|}" + D.endFix(str3, ",");
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Position 0 is the top row; positions 1..n map to mRankDatas[position - 1]. mSearchData keeps
     * the unfiltered list of the current tab, while mRankDatas holds what is shown, which is
     * either that list or a search result.
     */
    class ContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private JsonObject mTopDatas, mChatDatas;
        private JsonArray mRankDatas;
        private JsonArray mSearchData;

        /**
         * Tab index 0, 1 or 2, kept across rebinds so the recycled radio group can be restored.
         */
        private int mSelectRankPosition = 0;

        /**
         * The current search text. It is written back into the search box on every bind, so a
         * notify does not lose it.
         */
        private String mSearchVal = "";

        private int TOP_ITEM = 0;
        private int LIST_ITEM = 1;

        /**
         * Does not notify. The caller either notifies itself or relies on a later setRankDatas.
         */
        void setTopDatas(JsonObject topDatas) {
            this.mTopDatas = topDatas;
        }

        void setChatDatas(JsonObject chatDatas) {
            this.mChatDatas = chatDatas;
        }

        /**
         * Resets both the shown list and the unfiltered source, which discards any active search
         * result.
         */
        void setRankDatas(JsonArray rankDatas) {
            this.mRankDatas = rankDatas;
            this.mSearchData = rankDatas;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return viewType == TOP_ITEM ? TopViewHolder.newInstance(parent) : ListViewHolder.newInstance(parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof TopViewHolder) {
                bindTopData((TopViewHolder) holder, mTopDatas, mChatDatas);
            } else {
                bindListData((ListViewHolder) holder);
            }
        }

        /**
         * Every list row binds the tab and search controls, but the range panel holding them is
         * visible only on the first list row, at position 1.
         */
        private void bindListData(final ListViewHolder holder) {
            if (holder.getLayoutPosition() == 1) {
                holder.range.setVisibility(View.VISIBLE);
            } else {
                holder.range.setVisibility(View.GONE);
            }

            // Position 1 reads element 0. A position beyond the array cannot occur, because
            // getItemCount is size + 1.
            JsonObject temp = mRankDatas.get(holder.getLayoutPosition() - 1).getAsJsonObject();

            // An empty object is the placeholder doSearchRange adds when nothing matches. That row
            // is blanked and made unclickable.
            if (!temp.toString().equals("{}")) {
                holder.hh1.setText(temp.get("pm").getAsString());
                holder.hh2.setText(temp.get("specification").getAsString() + "/" + temp.get("colorname").getAsString());
                holder.hh3.setText(temp.get("arrivaldays").getAsString());
                holder.hh4.setText(temp.get("saleamount").getAsString());
                // Shows two values joined with "/", for example 12 and 3 display as "12/3".
                holder.hh5.setText(temp.get("stockamount").getAsString()+"/"+temp.get("ztnum").getAsString());

                final JsonObject finalTemp = temp;
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showWareImg(finalTemp.get("imgurl").getAsString());
                    }
                });
            } else {
                holder.hh1.setText("");
                holder.hh2.setText("");
                holder.hh3.setText("");
                holder.hh4.setText("");
                holder.hh5.setText("");
                holder.itemView.setOnClickListener(null);
            }

            // Restores the selected tab on a recycled holder before the listener is replaced.
            holder.radio.setPosition(mSelectRankPosition);
            holder.radio.setOnClickedButtonPosition(new RadioRealButtonGroup.OnClickedButtonPosition() {
                @Override
                public void onClickedButtonPosition(int position) {
                    // Any position other than 0 or 1 selects the third list.
                    if (position == 0) {
                        mSelectRankPosition = 0;
                        mRankDatas = dataJson0;
                    } else if (position == 1) {
                        mSelectRankPosition = 1;
                        mRankDatas = dataJson1;
                    } else {
                        mSelectRankPosition = 2;
                        mRankDatas = dataJson2;
                    }

                    // Switching tabs resets the search: the new list becomes both source and shown
                    // data, and the search text is emptied.
                    mSearchData = mRankDatas;
                    mSearchVal = "";
                    notifyDataSetChanged();
                }
            });

            // The text box is not cleared directly. The notify rebinds this row, and
            // setText(mSearchVal) then writes the empty string back.
            holder.ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSearchVal = "";
                    mRankDatas = mSearchData;
                    notifyDataSetChanged();
                }
            });

            // Holders are recycled, so the previous watcher must be removed first. Without this,
            // watchers from earlier binds would pile up on the same box.
            holder.edSearchRange.removeTextChangedListener(holder.searchWatcher);
            holder.searchWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The close icon is shown only while the box has text.
                    if (TextUtils.isEmpty(s.toString())) {
                        holder.ivClose.setVisibility(View.GONE);
                    } else {
                        holder.ivClose.setVisibility(View.VISIBLE);
                    }
                }
            };
            holder.edSearchRange.addTextChangedListener(holder.searchWatcher);

            // Set after the watcher is attached, so the close icon matches the restored text. The
            // cursor is then moved to the end.
            holder.edSearchRange.setText(mSearchVal);
            holder.edSearchRange.setSelection(holder.edSearchRange.getText().toString().length());

            holder.edSearchRange.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    // Only the keyboard's search action runs the filter. Other actions return
                    // false and fall through to default handling.
                    if (i == EditorInfo.IME_ACTION_SEARCH) {
                        doSearchRange(holder);
                        return true;
                    }
                    return false;
                }
            });
        }

        /**
         * Filters the current tab by a case-insensitive substring match on specification: "ab"
         * matches "XAB-1". Empty input restores the full list. A null source or a lone placeholder
         * only closes the keyboard. No match yields one empty object, so one blank row still
         * carries the search bar.
         */
        private void doSearchRange(final ListViewHolder holder) {
            final String val = holder.edSearchRange.getText().toString();
            mSearchVal = val;

            if (TextUtils.isEmpty(val)) {
                KeyBoardUtil.closeKeybord(holder.edSearchRange, getContext());
                mRankDatas = mSearchData;
                notifyDataSetChanged();
            } else if (mSearchData != null && !mSearchData.toString().equals("[{}]")) {
                JsonArray jsonElements = new JsonArray();

                for (int i = 0; i < mSearchData.size(); i++) {
                    // Every element must be an object with a specification field; otherwise the
                    // cast or getAsString throws.
                    JsonObject object = (JsonObject) mSearchData.get(i);
                    String specification = object.get("specification").getAsString();

                    if (specification.toUpperCase().contains(val.toUpperCase()) || TextUtils.equals(specification.toUpperCase(), val.toUpperCase())) {
                        jsonElements.add(object);
                    }
                }

                KeyBoardUtil.closeKeybord(holder.edSearchRange, getContext());

                if (jsonElements.size() == 0) {
                    jsonElements.add(new JsonObject());
                }

                mRankDatas = jsonElements;
                notifyDataSetChanged();
            } else {
                KeyBoardUtil.closeKeybord(holder.edSearchRange, getContext());
            }
        }

        /**
         * Each part is drawn only when present. chartInit runs only when both are null, which is
         * the state at the first bind and again after dataInit's onFailure.
         */
        private void bindTopData(TopViewHolder holder, JsonObject topDatas, JsonObject chatDatas) {
            if (topDatas != null) {
                JsonObject basic;
                // Needs at least one element in dccommodity_msg. This call is outside any try,
                // unlike the chart loaders.
                basic = topDatas.get("dccommodity_msg").getAsJsonArray().get(0).getAsJsonObject();

                loadBasic(holder, basic);
                loadChartCombine(holder, topDatas.get("dcnum_msg").getAsJsonArray());
                loadChartPie(holder, topDatas.get("dcmoney_msg").getAsJsonArray());
            }

            if (chatDatas != null) {
                // The same key name is read here from the ranking response, not from the top
                // response.
                loadChartRadar(holder, chatDatas.get("dccommodity_msg").getAsJsonArray());
            }

            if (topDatas == null && chatDatas == null) {
                chartInit(holder);
            }

            // The third summary cell opens the Stock screen sorted by "owe", and the settings area
            // opens the range dialog.
            holder.ll3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goStock("owe");
                }
            });

            holder.settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goSettings();
                }
            });
        }

        /**
         * Builds two radar series over the same categories, indexed by position i: num for the
         * first series and saleamount for the second. A missing field or a non-integer value
         * throws, and the catch clears the chart.
         */
        private void loadChartRadar(TopViewHolder holder, JsonArray data) {
            try {
                List<String> xVals = new ArrayList<>();
                List<Entry> entries0 = new ArrayList<>();
                List<Entry> entries1 = new ArrayList<>();

                for (int i = 0; i < data.size(); i++) {
                    JsonObject temp = data.get(i).getAsJsonObject();
                    xVals.add(temp.get("waretypename").getAsString());
                    entries0.add(new Entry(temp.get("num").getAsInt(), i));
                    entries1.add(new Entry(temp.get("saleamount").getAsInt(), i));
                }

                RadarDataSet set0 = new RadarDataSet(entries0, "库存");
                set0.setDrawFilled(true);
                set0.setColor(getResources().getColor(R.color.deep_orange_500));
                set0.setFillColor(getResources().getColor(R.color.deep_orange_500));
                set0.setValueTextColor(getResources().getColor(R.color.deep_orange_500));
                set0.setValueTextSize(6f);

                RadarDataSet set1 = new RadarDataSet(entries1, "销量");
                set1.setDrawFilled(true);
                set1.setColor(getResources().getColor(R.color.purple_500));
                set1.setFillColor(getResources().getColor(R.color.purple_500));
                set1.setValueTextColor(getResources().getColor(R.color.purple_500));
                set1.setValueTextSize(6f);

                List<IRadarDataSet> sets = new ArrayList<>();
                sets.add(set0);
                sets.add(set1);

                RadarData radarData = new RadarData(xVals, sets);
                radarData.setHighlightEnabled(false);
                holder.chartRadar.setData(radarData);
                holder.chartRadar.animateXY(500, 500);
            } catch (Exception e) {
                holder.chartRadar.clear();
            }
        }

        /**
         * Each slice label is the season, " | ", and the signed amount. The slice size uses the
         * absolute value, so money -120.5 gives the label "S | -120.5" and a slice of 120.5.
         */
        private void loadChartPie(TopViewHolder holder, JsonArray data) {
            try {
                ArrayList<String> xVals = new ArrayList<>();
                ArrayList<Entry> yVals = new ArrayList<>();

                for (int i = 0; i < data.size(); i++) {
                    JsonObject temp = data.get(i).getAsJsonObject();
                    float val = temp.get("money").getAsFloat();
                    String name = temp.get("season").getAsString() + " | "
                            + val;

                    xVals.add(name);
                    yVals.add(new Entry(Math.abs(val), i));
                }

                PieDataSet pieSet = new PieDataSet(yVals, "");

                // Six template palettes are joined so that many slices can get distinct colours
                // before the list repeats.
                ArrayList<Integer> colors = new ArrayList<Integer>();
                for (int c : ColorTemplate.COLORFUL_COLORS) {
                    colors.add(c);
                }
                for (int c : ColorTemplate.JOYFUL_COLORS) {
                    colors.add(c);
                }
                for (int c : ColorTemplate.LIBERTY_COLORS) {
                    colors.add(c);
                }
                for (int c : ColorTemplate.MATERIAL_COLORS) {
                    colors.add(c);
                }
                for (int c : ColorTemplate.PASTEL_COLORS) {
                    colors.add(c);
                }
                for (int c : ColorTemplate.VORDIPLOM_COLORS) {
                    colors.add(c);
                }

                pieSet.setColors(colors);
                pieSet.setValueTextColor(getResources().getColor(R.color.trans));
                // Slice values are formatted as percentages, and their text colour comes from the
                // trans resource.
                pieSet.setValueFormatter(new PercentFormatter());

                PieData pieData = new PieData(xVals, pieSet);
                holder.chartPie.setData(pieData);
                holder.chartPie.animateX(500);
                holder.chartPie.notifyDataSetChanged();
            } catch (Exception e) {
                holder.chartPie.clear();
            }
        }

        /**
         * Draws one x axis labelled by season, with ks plotted as a line and num as bars at the
         * same index. Any parse error clears the chart.
         */
        private void loadChartCombine(TopViewHolder holder, JsonArray data) {
            try {
                List<String> xVals = new ArrayList<>();
                List<Entry> lineEntries = new ArrayList<>();
                List<BarEntry> barEntries = new ArrayList<>();

                for (int i = 0; i < data.size(); i++) {
                    JsonObject temp = data.get(i).getAsJsonObject();
                    xVals.add(temp.get("season").getAsString());
                    lineEntries.add(new Entry(temp.get("ks").getAsInt(), i));
                    barEntries.add(new BarEntry(temp.get("num").getAsInt(), i));
                }

                LineDataSet lineSet = new LineDataSet(lineEntries, "款式");
                lineSet.setColor(getResources().getColor(R.color.blue_700));
                lineSet.setCircleColor(getResources().getColor(R.color.blue_700));
                lineSet.setCircleRadius(2f);
                lineSet.setLineWidth(1);
                lineSet.setDrawValues(true);
                lineSet.setValueTextSize(6f);
                lineSet.setValueTextColor(getResources().getColor(R.color.blue_700));
                lineSet.setHighlightEnabled(false);

                LineData lineData = new LineData();
                lineData.addDataSet(lineSet);

                BarDataSet barSet = new BarDataSet(barEntries, "库存");
                barSet.setColor(getResources().getColor(R.color.orange_400));
                barSet.setValueTextColor(getResources().getColor(R.color.orange_400));
                barSet.setValueTextSize(6f);
                barSet.setHighlightEnabled(false);

                BarData barData = new BarData();
                barData.addDataSet(barSet);

                CombinedData combinedData = new CombinedData(xVals);
                combinedData.setData(lineData);
                combinedData.setData(barData);
                holder.chartCombine.setData(combinedData);
                holder.chartCombine.animateX(500);
            } catch (Exception e) {
                holder.chartCombine.clear();
            }
        }

        /**
         * Unlike the chart loaders, this method has no try, so every field listed must be present.
         */
        private void loadBasic(TopViewHolder holder, JsonObject data) {
            holder.v1.setText(data.get("stock").getAsString());
            holder.v2.setText(data.get("stockmoney").getAsString());
            holder.v3.setText(data.get("owestock").getAsString());
            // An owestockflag of 1 turns the value red; any other integer leaves it grey.
            holder.v3.setTextColor(data.get("owestockflag").getAsInt() == 1 ?
                    getResources().getColor(R.color.red_500) :
                    getResources().getColor(R.color.grey_800));
            holder.v4.setText(data.get("sku").getAsString());
            holder.v5.setText(data.get("onlinein").getAsString());
            holder.v6.setText(data.get("onlineout").getAsString());
            holder.v7.setText(data.get("trade").getAsString());
            holder.v8.setText(data.get("lacksize").getAsString());
        }

        /**
         * Applies axis, legend and interaction styling to the three charts. It runs only from
         * bindTopData when neither top nor chart data is set.
         */
        private void chartInit(TopViewHolder holder) {
            holder.chartCombine.setDescription("");
            holder.chartCombine.setNoDataText("暂无可用数据");
            holder.chartCombine.setDrawBorders(true);
            holder.chartCombine.setBorderWidth(1);
            holder.chartCombine.setBorderColor(getResources().getColor(R.color.grey_300));
            holder.chartCombine.getAxisRight().setEnabled(false);

            holder.chartCombine.setPinchZoom(false);
            holder.chartCombine.setDoubleTapToZoomEnabled(false);

            holder.chartCombine.setScaleXEnabled(true);
            holder.chartCombine.setScaleYEnabled(true);

            holder.chartCombine.getLegend().setTextColor(getResources().getColor(R.color.grey_600));
            holder.chartCombine.getLegend().setPosition(Legend.LegendPosition.ABOVE_CHART_RIGHT);

            holder.chartCombine.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            holder.chartCombine.getXAxis().setTextSize(8);
            holder.chartCombine.getXAxis().setTextColor(getResources().getColor(R.color.grey_600));
            holder.chartCombine.getXAxis().setDrawAxisLine(false);
            holder.chartCombine.getXAxis().setDrawGridLines(false);

            holder.chartCombine.getAxisLeft().setTextSize(8);
            holder.chartCombine.getAxisLeft().setTextColor(getResources().getColor(R.color.grey_600));
            holder.chartCombine.getAxisLeft().setDrawAxisLine(false);
            holder.chartCombine.getAxisLeft().setDrawGridLines(true);

            holder.chartPie.setDescription("");
            holder.chartPie.setNoDataText("暂无可用数据");
            holder.chartPie.setRotationEnabled(false);
            holder.chartPie.setHighlightPerTapEnabled(false);
            holder.chartPie.setDrawSliceText(false);

            holder.chartPie.getLegend().setTextColor(getResources().getColor(R.color.grey_600));
            holder.chartPie.getLegend().setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);

            holder.chartRadar.setDescription("");
            holder.chartRadar.setNoDataText("暂无可用数据");

            holder.chartRadar.setTouchEnabled(false);
            holder.chartRadar.setRotationEnabled(false);

            holder.chartRadar.setWebLineWidth(0.5f);
            holder.chartRadar.setWebLineWidthInner(0.5f);

            holder.chartRadar.getXAxis().setTextColor(getResources().getColor(R.color.grey_600));
            holder.chartRadar.getXAxis().setTextSize(8);

            // Hides the radar's value scale by giving its labels the trans colour and size 0.
            holder.chartRadar.getYAxis().setTextColor(getResources().getColor(R.color.trans));
            holder.chartRadar.getYAxis().setTextSize(0);

            holder.chartRadar.getLegend().setPosition(Legend.LegendPosition.ABOVE_CHART_RIGHT);
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 is the top row; every later position is a ranking row.
            return position == 0 ? TOP_ITEM : LIST_ITEM;
        }

        @Override
        public int getItemCount() {
            // List rows appear only when all three data sets are non-null. A ranking list of 15
            // then gives 16 items; otherwise only the top row is counted.
            return (mTopDatas != null && mChatDatas != null && mRankDatas != null) ? mRankDatas.size() + 1 : 1;
        }
    }

    /**
     * Holds the summary cells and charts of the top row. Only the v fields, the three charts, ll3
     * and settings are used by the adapter.
     */
    static class TopViewHolder extends RecyclerView.ViewHolder {
        private TextView h1, v1;
        private LinearLayout ll1;
        private TextView h2, v2;
        private LinearLayout ll2;
        private TextView h3, v3;
        private LinearLayout ll3;
        private TextView h4, v4;
        private LinearLayout ll4;
        private LinearLayout row1;
        private TextView h5, v5;
        private LinearLayout ll5;
        private TextView h6, v6;
        private LinearLayout ll6;
        private TextView h7, v7;
        private LinearLayout ll7;
        private TextView h8, v8;
        private LinearLayout ll8;
        private LinearLayout row2;
        private TextView hChart1;
        private CombinedChart chartCombine;
        private LinearLayout chart1;
        private TextView hChart2;
        private PieChart chartPie;
        private LinearLayout chart2;
        private TextView hChart3;
        private ImageView hSet;
        private RelativeLayout settings;
        private RadarChart chartRadar;
        private LinearLayout chart3;

        public static TopViewHolder newInstance(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_areadetail_products_top_item, parent, false);
            return new TopViewHolder(view);
        }

        private TopViewHolder(View itemView) {
            super(itemView);

            h1 = (TextView) itemView.findViewById(R.id.h1);
            v1 = (TextView) itemView.findViewById(R.id.v1);
            ll1 = (LinearLayout) itemView.findViewById(R.id.ll1);
            h2 = (TextView) itemView.findViewById(R.id.h2);
            v2 = (TextView) itemView.findViewById(R.id.v2);
            ll2 = (LinearLayout) itemView.findViewById(R.id.ll2);
            h3 = (TextView) itemView.findViewById(R.id.h3);
            v3 = (TextView) itemView.findViewById(R.id.v3);
            ll3 = (LinearLayout) itemView.findViewById(R.id.ll3);
            h4 = (TextView) itemView.findViewById(R.id.h4);
            v4 = (TextView) itemView.findViewById(R.id.v4);
            ll4 = (LinearLayout) itemView.findViewById(R.id.ll4);
            row1 = (LinearLayout) itemView.findViewById(R.id.row1);
            h5 = (TextView) itemView.findViewById(R.id.h5);
            v5 = (TextView) itemView.findViewById(R.id.v5);
            ll5 = (LinearLayout) itemView.findViewById(R.id.ll5);
            h6 = (TextView) itemView.findViewById(R.id.h6);
            v6 = (TextView) itemView.findViewById(R.id.v6);
            ll6 = (LinearLayout) itemView.findViewById(R.id.ll6);
            h7 = (TextView) itemView.findViewById(R.id.h7);
            v7 = (TextView) itemView.findViewById(R.id.v7);
            ll7 = (LinearLayout) itemView.findViewById(R.id.ll7);
            h8 = (TextView) itemView.findViewById(R.id.h8);
            v8 = (TextView) itemView.findViewById(R.id.v8);
            ll8 = (LinearLayout) itemView.findViewById(R.id.ll8);
            row2 = (LinearLayout) itemView.findViewById(R.id.row2);
            hChart1 = (TextView) itemView.findViewById(R.id.h_chart1);
            chartCombine = (CombinedChart) itemView.findViewById(R.id.chart_combine);
            chart1 = (LinearLayout) itemView.findViewById(R.id.chart1);
            hChart2 = (TextView) itemView.findViewById(R.id.h_chart2);
            chartPie = (PieChart) itemView.findViewById(R.id.chart_pie);
            chart2 = (LinearLayout) itemView.findViewById(R.id.chart2);
            hChart3 = (TextView) itemView.findViewById(R.id.h_chart3);
            hSet = (ImageView) itemView.findViewById(R.id.h_set);
            settings = (RelativeLayout) itemView.findViewById(R.id.settings);
            chartRadar = (RadarChart) itemView.findViewById(R.id.chart_radar);
            chart3 = (LinearLayout) itemView.findViewById(R.id.chart3);
        }
    }

    /**
     * Holds one ranking row, including the tab and search controls that are shown only on the
     * first row.
     */
    static class ListViewHolder extends RecyclerView.ViewHolder {
        private RadioRealButtonGroup radio;
        private AppCompatEditText edSearchRange;
        private LinearLayout header;
        private LinearLayout range;
        private TextView hh1;
        private TextView hh2;
        private TextView hh3;
        private TextView hh4;
        private TextView hh5;
        private LinearLayout root;
        private ImageView ivClose;
        /**
         * Kept on the holder so that the next bind can remove the watcher it added before adding a
         * new one.
         */
        private TextWatcher searchWatcher;

        public static ListViewHolder newInstance(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.area_detail_product_rank_item, parent, false);
            return new ListViewHolder(view);
        }

        private ListViewHolder(View itemView) {
            super(itemView);
            radio = (RadioRealButtonGroup) itemView.findViewById(R.id.radio);
            edSearchRange = (AppCompatEditText) itemView.findViewById(R.id.ed_search_range);
            header = (LinearLayout) itemView.findViewById(R.id.header);
            range = (LinearLayout) itemView.findViewById(R.id.range);
            hh1 = (TextView) itemView.findViewById(R.id.hh1);
            hh2 = (TextView) itemView.findViewById(R.id.hh2);
            hh3 = (TextView) itemView.findViewById(R.id.hh3);
            hh4 = (TextView) itemView.findViewById(R.id.hh4);
            hh5 = (TextView) itemView.findViewById(R.id.hh5);
            root = (LinearLayout) itemView.findViewById(R.id.root);
            ivClose = (ImageView) itemView.findViewById(R.id.iv_close);
        }
    }
}
