/*
 * Shows the event impressions recorded for one member, whose vipcode comes from the fragment
 * arguments, and lets the user add new ones or delete their own recent ones when the "editable"
 * argument is true. onActivityCreated reads the arguments and the stored SelectedCompanyInfo
 * values, binds the views and calls getEvents, which posts to GET_VIP_THING and hands the returned
 * array to listInit. Adding runs addEventAlert, then addEvent, then UP_VIP_IMPRESS. Deleting
 * starts from a row's delete icon and runs delEventALert, then delEvent, then DELETE_VIP_IMPRESS.
 * Both end by calling getEvents again, so the list is always rebuilt from the server. Every
 * request overwrites the shared params, handler and client fields.
 */
package com.lanvavex.shoppingguide.Customer;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.View.OutterScrollView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

public class ImpressionEvent extends Fragment {

    /**
     * vipcode comes from the arguments and the other three codes from stored SelectedCompanyInfo
     * values. All four are sent with every request, and clientoperaterid also decides which rows
     * may be deleted.
     */
    private String clientcode, clientoperaterid, deptcode, vipcode;
    /**
     * Gates both the add button and the per-row delete icons. When it is false, neither gets a
     * click listener.
     */
    private boolean editable;

    private AVLoadingIndicatorView indicator;
    private TextView hint_nodata;
    private OutterScrollView layout_content;
    private CardView action_add;
    private ImageButton button_add;
    private RecyclerView list;

    private EventAdapter adapter;

    /**
     * Reassigned by getEvents, addEvent and delEvent on every call, so only the most recent
     * request's objects are held.
     */
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.customer_impressionevent, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments returns null if the fragment was created without a Bundle, and the
        // getString call below would then throw a NullPointerException.
        Bundle bundle = getArguments();

        vipcode = bundle.getString("vipcode");
        editable = bundle.getBoolean("editable");
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        // getView is non-null here because onCreateView has already returned the inflated layout
        // before onActivityCreated runs.
        layout_content = (OutterScrollView) getView().findViewById(R.id.layout_content);
        indicator = (AVLoadingIndicatorView) getView().findViewById(R.id.indicator);
        hint_nodata = (TextView) getView().findViewById(R.id.hint_nodata);
        action_add = (CardView) getView().findViewById(R.id.action_minus);
        button_add = (ImageButton) getView().findViewById(R.id.button_add);

        // When not editable, the add card keeps whatever visibility the layout gives it and the
        // button gets no listener.
        if (editable) {
            action_add.setVisibility(View.VISIBLE);
            button_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addEventAlert();
                }
            });
        }

        list = (RecyclerView) getView().findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));

        getEvents();
    }

    private void getEvents() {
        // Each call starts from fresh D.getCommonParams output, so keys from an earlier add or
        // delete request do not carry over.
        params = D.getCommonParams(getContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("vipcode", vipcode);
        // Requests page 1 with a page size of 1000, so at most 1000 impressions are fetched in a
        // single request.
        params.put("pagenum", "1");
        params.put("pagecount", "1000");

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();

                // Content and no-data hint are hidden while loading. onFinish shows the content
                // again, and hintNoData shows the hint if needed.
                layout_content.setVisibility(View.GONE);
                indicator.setVisibility(View.VISIBLE);
                hint_nodata.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                // The raw response is checked with D.getSingleKey before anything is parsed. Any
                // result other than "1" renders an empty list, which in turn shows the no-data
                // hint.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    // The response goes through D.decode before parsing, and the cast throws
                    // ClassCastException if the parsed root is not a JSON object.
                    JsonObject object = (JsonObject) parser.parse(D.decode(content));

                    listInit(object.get("VipThing_msg").getAsJsonArray());
                } else {
                    listInit(new JsonArray());
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);

                // On failure the adapter is left unchanged; only the no-data hint is shown.
                hintNoData();
            }

            @Override
            public void onFinish() {
                super.onFinish();

                // Runs after both success and failure, so the content area always becomes visible
                // again once the request ends.
                layout_content.setVisibility(View.VISIBLE);
                indicator.setVisibility(View.GONE);
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // 20 * 1000 gives a 20000 ms (20 s) timeout.
        client.setTimeout(20 * 1000);
        client.post(API.GET_VIP_THING, params, handler);
    }

    private void addEventAlert() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.message_activity_alert, null);
        final EditText input_content = (EditText) view.findViewById(R.id.input_saysomething);
        input_content.setHint("请输入事件印象内容...");

        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        // Not cancelable, so only the two buttons close the dialog.
        alert.setCancelable(false);
        alert.setView(view);
        alert.setMessage("添加事件印象");
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes every space character, including inner ones, so "a b" is sent as "ab".
                // Input made only of spaces becomes empty and nothing is sent.
                String content = input_content.getText().toString().replace(" ", "");

                if (!content.equals("")) {
                    addEvent(content);
                }
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Skips showing the dialog while the activity is finishing, because showing a dialog on a
        // finishing activity can fail.
        if (!getActivity().isFinishing()) {
            alert.show();
        }

        // A single 100 ms timer delays the A.showKeyboard call on the input field until after the
        // dialog has been shown; onTick does nothing.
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

    private void addEvent(final String content) {
        // The progress dialog is captured by the handler below. It is shown in onStart and
        // dismissed in onFinish, so it closes after both outcomes.
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setMessage("正在添加事件印象...");
        progress.setCancelable(false);

        params = D.getCommonParams(getContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("vipcode", vipcode);
        params.put("type", "Thing");
        params.put("sid", "");
        params.put("remark", content);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();

                if (!getActivity().isFinishing()) {
                    progress.show();
                }
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                // A Ret_flag other than "1" is routed to onFailure(null), so a server rejection
                // and a network error both get the same retry dialog.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    getEvents();
                } else {
                    onFailure(null);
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
                        // This content is addEvent's parameter, not the response text, so retrying
                        // resends the same impression with a new params, handler and client.
                        addEvent(content);
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if (!getActivity().isFinishing()) {
                    alert.show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();

                progress.dismiss();
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20 * 1000);
        client.post(API.UP_VIP_IMPRESS, params, handler);
    }

    /**
     * Confirmation step only; the actual request runs in delEvent when the positive button is
     * pressed.
     */
    private void delEventALert(final String id) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setMessage("您确定要删除该事件印象吗？");
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                delEvent(id);
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (!getActivity().isFinishing()) {
            alert.show();
        }
    }

    /**
     * Mirrors addEvent: it posts the row id with type "Thing", reloads the list on success and
     * offers a retry dialog on failure.
     */
    private void delEvent(final String id) {
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setMessage("正在删除事件印象...");
        progress.setCancelable(false);

        params = D.getCommonParams(getContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("vipcode", vipcode);
        params.put("type", "Thing");
        params.put("id", id);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();

                if (!getActivity().isFinishing()) {
                    progress.show();
                }
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    getEvents();
                } else {
                    onFailure(null);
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
                        // Retries with the same captured row id.
                        delEvent(id);
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if (!getActivity().isFinishing()) {
                    alert.show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();

                progress.dismiss();
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20 * 1000);
        client.post(API.DELETE_VIP_IMPRESS, params, handler);
    }

    /**
     * Leaves the content area's visibility untouched; onFinish controls that separately.
     */
    private void hintNoData() {
        hint_nodata.setVisibility(View.VISIBLE);
        indicator.setVisibility(View.GONE);
    }

    /**
     * Passes the previous adapter, which is null on the first load, to swapAdapter, then installs
     * a new EventAdapter over the given array.
     */
    private void listInit(JsonArray array) {
        list.swapAdapter(adapter, false);

        adapter = new EventAdapter(array);
        list.setAdapter(adapter);

        // Tests for an array with no elements by comparing its JSON text with "[]".
        if (array.toString().equals("[]")) {
            hintNoData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Holds the four views of one customer_impressionevent_item row.
     */
    private class EventViewHolder extends RecyclerView.ViewHolder {
        private TextView text_content, text_editor, text_date;
        private ImageView action_delete;

        public EventViewHolder(View itemView) {
            super(itemView);

            text_content = (TextView) itemView.findViewById(R.id.text_content);
            text_editor = (TextView) itemView.findViewById(R.id.text_editor);
            text_date = (TextView) itemView.findViewById(R.id.text_date);
            action_delete = (ImageView) itemView.findViewById(R.id.action_delete);
        }
    }

    private class EventAdapter extends RecyclerView.Adapter<EventViewHolder> {

        /**
         * Each element must be an object with string values for thing, inputmanname, deptname,
         * inputdate, inputman and ID. A missing key makes get return null, and the getAsString
         * call then throws.
         */
        private JsonArray data;

        private EventAdapter(JsonArray data) {
            this.data = data;
        }

        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.customer_impressionevent_item, parent, false);

            return new EventViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EventViewHolder holder, int position) {
            JsonObject temp = data.get(position).getAsJsonObject();

            final String content = temp.get("thing").getAsString();
            String editor = temp.get("inputmanname").getAsString();
            String dept = temp.get("deptname").getAsString();
            String date = temp.get("inputdate").getAsString();
            final String guideid = temp.get("inputman").getAsString();
            final String id = temp.get("ID").getAsString();

            holder.text_content.setText(content);
            // Shows the author as name[dept].
            holder.text_editor.setText(editor + "[" + dept + "]");
            holder.text_date.setText(date);

            if (editable) {
                // Only rows whose inputman equals the current clientoperaterid can be deleted.
                if (clientoperaterid.equals(guideid)) {
                    // 如果小于一天则能够删除
                    if (System.currentTimeMillis() - D.stringToDate(date, "yyyy-MM-dd HH:mm:ss").getTime() < 60*60*24*1000) {
                        holder.action_delete.setVisibility(View.VISIBLE);
                        holder.action_delete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each row's listener captures that row's own ID, so a recycled
                                // holder does not delete an earlier row.
                                delEventALert(id);
                            }
                        });
                    } else {
                        holder.action_delete.setVisibility(View.GONE);
                    }
                } else {
                    holder.action_delete.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Every array element becomes one row.
            return data.size();
        }
    }
}
