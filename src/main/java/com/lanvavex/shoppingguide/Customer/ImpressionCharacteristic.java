/*
 * Shows a customer's impression characteristics for one vipcode as a list of groups, each with its
 * own tags, and lets an editable view add or remove tags. onActivityCreated reads the arguments
 * and the selected company values, builds the RecyclerView with CharsAdapter and calls getChars,
 * which posts to GET_VIP_IMPRESSION and passes the returned array to listInit. In edit mode a
 * group's add icon leads through addCharsAlert to addChars, and a long press on one's own tag
 * leads through delCharsAlert to delChars. Each successful write calls getChars again, so the list
 * is rebuilt from the server rather than patched locally. Every request replaces the shared
 * params, handler and client fields.
 */
package com.lanvavex.shoppingguide.Customer;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.lujun.androidtagview.TagContainerLayout;
import co.lujun.androidtagview.TagView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

public class ImpressionCharacteristic extends Fragment {

    /**
     * Created once in onActivityCreated; getChars feeds it new data through listInit, so the same
     * instance stays attached to the list.
     */
    private CharsAdapter adapter;

    /**
     * params, handler and client are reused by every request method: each call overwrites all
     * three with objects for its own request.
     */
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;

    private String vipcode;
    /**
     * When false, onBindViewHolder hides the add icon and sets no long-click listener, so no add
     * or delete path can start.
     */
    private boolean editable;
    /**
     * Read from the "SelectedCompanyInfo" values and sent with every request. clientoperaterid is
     * also compared with each tag's inputman to pick its colour and to allow deletion.
     */
    private String deptcode, clientcode, clientoperaterid;

    private RecyclerView list;
    private TextView hint_nodata;

    private AVLoadingIndicatorView indicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.customer_impressioncharacteristic, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        // getArguments() must hold "vipcode" and "editable"; a fragment created without arguments
        // would fail here on a null bundle.
        vipcode = bundle.getString("vipcode");
        editable = bundle.getBoolean("editable");

        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        // getView() is non-null here because onCreateView returned the inflated layout before this
        // callback runs.
        indicator = getView().findViewById(R.id.indicator);
        hint_nodata = getView().findViewById(R.id.hint_nodata);
        list = getView().findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new CharsAdapter();
        list.setAdapter(adapter);

        getChars();
    }

    private void getChars()
    {
        params = D.getCommonParams(getContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("vipcode", vipcode);

        // onStart hides both the list and the no-data hint while the indicator spins; onFinish
        // hides the indicator and shows the list again.
        handler = new AsyncHttpResponseHandler()
        {
            @Override
            public void onStart()
            {
                super.onStart();
                indicator.setVisibility(View.VISIBLE);
                hint_nodata.setVisibility(View.GONE);
                list.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content)
            {
                super.onSuccess(content);
                // Only a Ret_flag of "1" leads to parsing; any other flag goes to listInit(null),
                // which shows the no-data hint.
                if(D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(D.decode(content));
                    // The groups are read from the VipSerch_msg array of the decoded body.
                    listInit(object.get("VipSerch_msg").getAsJsonArray());
                }
                else listInit(null);
            }

            @Override
            public void onFailure(Throwable error)
            {
                super.onFailure(error);
                // On failure only the hint is shown; the adapter keeps whatever data it had
                // before.
                hintNoData();
            }

            @Override
            public void onFinish()
            {
                super.onFinish();
                indicator.setVisibility(View.GONE);
                // The list is made visible even when the hint is showing; with no data the adapter
                // reports zero rows, so only the hint is seen.
                list.setVisibility(View.VISIBLE);
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // 20000 ms timeout, the same as every other request in this fragment.
        client.setTimeout(20000);
        client.post(API.GET_VIP_IMPRESSION, params, handler);
    }

    /**
     * Loads the popular remarks for group sid, then shows them as a choice list. Choosing one, or
     * typing a custom one, hands the text and the same sid to addChars.
     */
    private void addCharsAlert(String sid)
    {
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setMessage("正在获取热门特征...");
        progress.setCancelable(false);

        params = D.getCommonParams(getContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("vipcode", vipcode);
        // sid selects which group's remarks the server returns.
        params.put("sid", sid);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // Dialogs are shown only while the activity is not finishing, since showing one on
                // a closing activity fails.
                if(!getActivity().isFinishing()) progress.show();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Declared final so the item-click listener below can read the chosen remark back
                // by index.
                final ArrayList<String> itemsArray = new ArrayList<>();
                if(D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonArray array = ((JsonObject)parser.parse(D.decode(content))).get("VipSerchinfo_msg").getAsJsonArray();
                    // Each element's Remark string becomes one choice, in server order.
                    for(JsonElement element : array)
                        itemsArray.add(element.getAsJsonObject().get("Remark").getAsString());
                }
                // Inserting the custom entry at index 0 shifts the remarks by one, so "which" maps
                // straight to itemsArray. Example: remarks ["a","b"] give items [custom,"a","b"],
                // and tapping index 2 sends "b". With a failed flag the list holds only the custom
                // entry.
                itemsArray.add(0, "自定义...");
                CharSequence[] items = itemsArray.toArray(new CharSequence[itemsArray.size()]);
                //alert
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == 0) { //自定义
                            View view = LayoutInflater.from(getContext()).inflate(R.layout.message_activity_alert, null);
                            final EditText input_content = view.findViewById(R.id.input_saysomething);
                            input_content.setHint("请输入特征印象内容...");
                            // Typed text is capped at 10 characters.
                            input_content.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                            alert.setCancelable(false);
                            alert.setView(view);
                            alert.setMessage("添加特征印象");
                            alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // All spaces are stripped, so input made only of spaces
                                    // becomes "" and no request is sent.
                                    String content = input_content.getText().toString().replace(" ", "");
                                    if(!content.equals("")) addChars(content, sid);
                                }
                            });
                            alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            if(!getActivity().isFinishing()) alert.show();

                            // A single 100 ms tick-free timer: onTick does nothing, and onFinish
                            // runs once after the dialog has been shown to hand the input field to
                            // A.showKeyboard.
                            new CountDownTimer(100, 100) {
                                @Override
                                public void onTick(long millisUntilFinished) {

                                }

                                @Override
                                public void onFinish() {
                                    A.showKeyboard(input_content);
                                }
                            }.start();
                        }
                        else addChars(itemsArray.get(which), sid);
                    }
                });
                if(!getActivity().isFinishing()) alert.show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progress.dismiss();
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_VIP_SERCH_INFO, params, handler);
    }

    /**
     * Posts one new tag with text content to group sid. On success getChars reloads the whole
     * list; a non-"1" flag is shown as a duplicate-tag message.
     */
    private void addChars(String content, String sid)
    {
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setMessage("正在添加特征印象...");
        progress.setCancelable(false);

        params = D.getCommonParams(getContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("vipcode", vipcode);
        // type "Serch" is sent unchanged with both add and delete requests.
        params.put("type", "Serch");
        params.put("sid", sid);
        params.put("remark", content);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                if(!getActivity().isFinishing()) progress.show();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if(D.getSingleKey(content, "Ret_flag").equals("1")) {
                    getChars();
                }
                else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setMessage("这个标签已经存在了，不要重复添加啦～");
                    alert.setCancelable(false);
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    if(!getActivity().isFinishing()) alert.show();
                }
            }

            @Override
            public void onFailure(Throwable error)
            {
                super.onFailure(error);
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setMessage(R.string.networkfailure);
                alert.setCancelable(false);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // In onFailure, content and sid are addChars' own arguments, so Retry
                        // posts the same tag again as a fresh request.
                        addChars(content, sid);
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if(!getActivity().isFinishing()) alert.show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // The progress dialog is dismissed here, not in onSuccess or onFailure, so it is
                // closed on both paths.
                progress.dismiss();
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.UP_VIP_IMPRESS, params, handler);
    }

    /**
     * Asks for confirmation before deleting tag spid from group sid; only the positive button
     * reaches delChars.
     */
    private void delCharsAlert(final String sid, final String spid)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setMessage("您确定要删除该特征印象吗？");
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                delChars(sid, spid);
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if(!getActivity().isFinishing()) alert.show();
    }

    /**
     * Deletes tag spid from group sid. On success the list is reloaded; otherwise a retry dialog
     * is shown.
     */
    private void delChars(String sid, String spid)
    {
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setMessage("正在删除特征印象...");
        progress.setCancelable(false);

        params = D.getCommonParams(getContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("vipcode", vipcode);
        params.put("type", "Serch");
        params.put("sid", sid);
        params.put("spid", spid);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                if(!getActivity().isFinishing()) progress.show();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if(D.getSingleKey(content, "Ret_flag").equals("1")) {
                    getChars();
                }
                else {
                    // A server-side refusal is routed into the same retry dialog as a network
                    // error. error is null here, so the dialog shows the decoded Ret_msg text
                    // instead.
                    onFailure(null, D.decode(D.getSingleKey(content, "Ret_msg")));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                // The message comes from the exception when there is one, otherwise from the
                // passed content.
                alert.setMessage(error != null ? error.getMessage() : content);
                alert.setCancelable(false);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry calls delChars again with the same ids, which builds a new
                        // progress dialog and handler.
                        delChars(sid, spid);
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if(!getActivity().isFinishing()) alert.show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progress.dismiss();
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.DELETE_VIP_IMPRESS, params, handler);
    }

    /**
     * Hides the indicator and shows the hint. Callers leave the list and the adapter as they are.
     */
    private void hintNoData()
    {
        hint_nodata.setVisibility(View.VISIBLE);
        indicator.setVisibility(View.GONE);
    }

    private void listInit(JsonArray array)
    {
        // Data is replaced only for a non-empty array, so an empty or null result keeps the
        // earlier rows in the adapter.
        if(array != null && array.size() != 0)
        {
            adapter.setData(array);
            adapter.notifyDataSetChanged();
        }
        // Any empty form of result (null, size 0 or "[]") shows the hint. A result of [{}] has
        // size 1, so it passes both checks, and getItemCount then reports 0 rows for it.
        if(array == null || array.toString().equals("[]") || array.size() == 0) hintNoData();
    }

    private class CharsAdapter extends RecyclerView.Adapter<CharsViewHolder>
    {
        /**
         * The raw group array from getChars; null until the first non-empty result arrives.
         */
        private JsonArray data;

        public void setData(JsonArray data) {
            this.data = data;
        }

        @Override
        public CharsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.customer_impressionchars_item, parent, false);
            return new CharsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CharsViewHolder holder, int position) {
            // Each group object needs Sid, Connent and SerchDetail; a missing key throws while
            // binding.
            JsonObject object = data.get(position).getAsJsonObject();
            final String sid = object.get("Sid").getAsString();
            String name = object.get("Connent").getAsString();
            final JsonArray tags = object.get("SerchDetail").getAsJsonArray();

            if(editable) {
                holder.action_add.setVisibility(View.VISIBLE);
                holder.action_add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addCharsAlert(sid);
                    }
                });
            }
            else holder.action_add.setVisibility(View.GONE);

            holder.text_name.setText(name);
            // Holders are recycled, so tags from an earlier group are cleared before this group's
            // tags are added.
            holder.layout_tag.removeAllTags();
            if (editable) holder.layout_tag.setOnTagClickListener(new TagView.OnTagClickListener() {
                @Override
                public void onTagClick(int position, String text) {

                }

                @Override
                public void onTagLongClick(int position, String text) {
                    JsonObject tag = tags.get(position).getAsJsonObject();
                    // Only tags whose inputman equals the current operator can be deleted; other
                    // long presses do nothing.
                    if (tag.has("inputman") && clientoperaterid.equals(tag.get("inputman").getAsString()))
                        delCharsAlert(sid, tag.get("spid").getAsString());
                }
            });
            // A SerchDetail of [{}] stands for a group with no tags, so one grey placeholder tag
            // is shown instead.
            if(tags.toString().equals("[{}]")) {
                holder.layout_tag.setTagBorderColor(getResources().getColor(R.color.grey_600));
                holder.layout_tag.setTagTextColor(getResources().getColor(R.color.grey_600));
                holder.layout_tag.setTags("暂无该类特征");
            }
            else {
                // The border and text colour are set before each addTag, so each tag keeps the
                // colour in force when it is added.
                for (int i = 0; i < tags.size(); i++) {
                    final JsonObject temp = tags.get(i).getAsJsonObject();
                    // Example: remark "kind", inputmanname "X", deptname "Y" gives "kind [ X - Y ]
                    // ".
                    String content = temp.get("remark").getAsString() + " [ " + temp.get("inputmanname").getAsString() + " - " + temp.get("deptname").getAsString() + " ] ";
                    // The operator's own tags use colorAccent and other tags use primary, which
                    // matches the tags that long press can delete.
                    if (clientoperaterid.equals(temp.get("inputman").getAsString())) {
                        holder.layout_tag.setTagBorderColor(getResources().getColor(R.color.colorAccent));
                        holder.layout_tag.setTagTextColor(getResources().getColor(R.color.colorAccent));
                    } else {
                        holder.layout_tag.setTagBorderColor(getResources().getColor(R.color.primary));
                        holder.layout_tag.setTagTextColor(getResources().getColor(R.color.primary));
                    }
                    holder.layout_tag.addTag(content);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Returns 0 for no data and for a single empty object; otherwise one row per group.
            // Example: [{}] has size 1 but yields 0 rows.
            return data != null && !data.toString().equals("[{}]")? data.size() : 0;
        }
    }

    /**
     * Holds the views of one group row: the group name, its tag container and the add icon.
     */
    private class CharsViewHolder extends RecyclerView.ViewHolder
    {
        private TextView text_name;
        private TagContainerLayout layout_tag;
        private ImageView action_add;

        public CharsViewHolder(View itemView) {
            super(itemView);
            text_name = itemView.findViewById(R.id.text_name);
            layout_tag = itemView.findViewById(R.id.layout_tag);
            // Tag text is limited to 50 characters by the tag container. The remark plus name and
            // department suffix counts toward this limit.
            layout_tag.setTagMaxLength(50);
            // The add icon is the view with id action_minus in the item layout.
            action_add = itemView.findViewById(R.id.action_minus);
        }
    }
}
