/*
 * Runs a keyword search over shared outfit posts and shows the hits in three sections: matches on
 * the description, on related goods and on the suitable audience. onCreate reads the first query
 * from the WHAT extra and the selected company codes, sets up the three lists, then calls
 * dataInit. dataInit posts the query and hands the three returned arrays to listInit, which fills
 * or hides each section. Submitting a new query in the search view overwrites WHAT and repeats the
 * request. Rows open PostViewer and section headers open Index, both with request code 500, so
 * that an OK result from either also closes this screen.
 */
package com.lanvavex.shoppingguide.Community.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.View.OutterScrollView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lapism.searchview.SearchView;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

public class Search extends AppCompatActivity {

    /**
     * WHAT holds the current query; it is replaced on each submit and read again whenever a
     * section header is clicked. BINDMODE comes from the intent and is only forwarded to the
     * screens this one opens.
     */
    private String deptcode, clientcode, clientoperaterid, WHAT;
    private boolean BINDMODE;

    /**
     * The request parameters, handler and client are rebuilt on every dataInit call, so each query
     * starts from a fresh set.
     */
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;

    private TextView title, nodata, lm0, lm1, lm2;
    private ImageView back, search;
    private SearchView searchView;
    private OutterScrollView content;
    /**
     * Index 0 is the describe section, 1 the ware section and 2 the suitable section; each llN
     * wraps its header lmN and its list rlN.
     */
    private LinearLayout ll0, ll1, ll2;
    private RecyclerView rl0, rl1, rl2;
    /**
     * One divider instance is shared by all three lists.
     */
    private RecyclerView.ItemDecoration decoration;

    private AVLoadingIndicatorView indicator;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the addActivity call in onCreate.
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.comm_search);
        SysApplication.getInstance().addActivity(this);

        // The first query comes from the caller and is sent unchanged as the str parameter.
        WHAT = getIntent().getStringExtra("WHAT");
        BINDMODE = getIntent().getBooleanExtra("BINDMODE", false);

        // The company codes are read once here and reused by every later request; the key names
        // are used exactly as stored.
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

        title = (TextView) findViewById(R.id.text_title);
        back = (ImageView) findViewById(R.id.action_goBack);
        search = (ImageView) findViewById(R.id.action_pos1);
        searchView = (SearchView) findViewById(R.id.searchView);

        decoration = new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.grey_100)
                .sizeResId(R.dimen.dividersize)
                .build();

        nodata = (TextView) findViewById(R.id.nodata);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        content = (OutterScrollView) findViewById(R.id.content);

        ll0 = (LinearLayout) findViewById(R.id.ll0);
        ll1 = (LinearLayout) findViewById(R.id.ll1);
        ll2 = (LinearLayout) findViewById(R.id.ll2);

        rl0 = (RecyclerView) findViewById(R.id.rl0);
        rl1 = (RecyclerView) findViewById(R.id.rl1);
        rl2 = (RecyclerView) findViewById(R.id.rl2);

        lm0 = (TextView) findViewById(R.id.lm0);
        lm1 = (TextView) findViewById(R.id.lm1);
        lm2 = (TextView) findViewById(R.id.lm2);

        rl0.setLayoutManager(new LinearLayoutManager(this));
        rl1.setLayoutManager(new LinearLayoutManager(this));
        rl2.setLayoutManager(new LinearLayoutManager(this));

        rl0.addItemDecoration(decoration);
        rl1.addItemDecoration(decoration);
        rl2.addItemDecoration(decoration);

        // Listeners are wired before the first request so the toolbar and search view work while
        // it is still loading.
        toolbarInit();
        searchInit();
        dataInit(WHAT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // PostViewer and Index are both launched with 500; when either reports RESULT_OK, this
        // screen passes RESULT_OK to its own caller and closes.
        if (resultCode == RESULT_OK && requestCode == 500) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void toolbarInit() {
        title.setText("搭配搜索");

        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        search.setVisibility(View.VISIBLE);
        search.setImageResource(R.drawable.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.open(true);
            }
        });
    }

    private void searchInit() {
        searchView.setVersion(1001);
        searchView.setTheme(3000);
        searchView.setVoice(false);
        searchView.setHint("搜索搭配描述、相关商品或适合人群");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryText) {
                searchView.close(true);
                WHAT = queryText;
                dataInit(WHAT);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }

    private void dataInit(String what) {
        // The shared parameter set is extended with the three company codes and the query under
        // the key str.
        params = D.getCommonParams(this);
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("str", what);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();

                // While loading, old results and the no-data text are hidden; onFinish hides the
                // indicator whatever the outcome.
                content.setVisibility(View.GONE);
                indicator.setVisibility(View.VISIBLE);
                nodata.setVisibility(View.GONE);
            }

            @Override
            public void onFinish() {
                super.onFinish();

                indicator.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String message) {
                super.onSuccess(message);

                // A Ret_flag of "1" marks success, and the three section arrays are then read from
                // the same message. Any other flag is routed into onFailure with the server's
                // Ret_msg passed through D.decode, so that server errors and network errors share
                // the toast and the no-data view.
                if (D.getSingleKey(message, "Ret_flag").equals("1")) {
                    content.setVisibility(View.VISIBLE);
                    nodata.setVisibility(View.GONE);
                    JsonObject temp = ((JsonObject) new JsonParser().parse(message));
                    listInit(temp.get("describe_msg").getAsJsonArray(), temp.get("ware_msg").getAsJsonArray(), temp.get("suitable_msg").getAsJsonArray());
                } else {
                    onFailure(new Throwable(D.decode(D.getSingleKey(message, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);

                // Shows the error text as a short toast and swaps the results for the no-data
                // view.
                com.lanvavex.shoppingguide.Utils.T.showShort(Search.this, error.getMessage());
                content.setVisibility(View.GONE);
                nodata.setVisibility(View.VISIBLE);
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // The timeout is given in milliseconds, 20 seconds here.
        client.setTimeout(20000);
        client.post(API.GET_VOGUE_SHOW_FIND, params, handler);
    }

    /**
     * A section counts as empty when its array serialises to "[{}]", a single empty object. If all
     * three are empty, only the no-data text shows; otherwise each section is shown or hidden on
     * its own. For example, describe "[{}]" with two ware posts hides ll0 and shows ll1 with two
     * rows.
     */
    private void listInit(JsonArray data0, JsonArray data1, JsonArray data2) {
        if (data0.toString().equals("[{}]") && data1.toString().equals("[{}]") && data2.toString().equals("[{}]")) {
            content.setVisibility(View.GONE);
            nodata.setVisibility(View.VISIBLE);
        } else {
            if (data0.toString().equals("[{}]")) {
                ll0.setVisibility(View.GONE);
            } else {
                ll0.setVisibility(View.VISIBLE);
                rl0.setAdapter(new ResultAdapter(data0));
                // The listener reads the WHAT field at click time, not at creation, so after a
                // later submit it searches with the newest query.
                lm0.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goPostSearch("describe", WHAT);
                    }
                });
            }

            if (data1.toString().equals("[{}]")) {
                ll1.setVisibility(View.GONE);
            } else {
                ll1.setVisibility(View.VISIBLE);
                rl1.setAdapter(new ResultAdapter(data1));
                lm1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goPostSearch("ware", WHAT);
                    }
                });
            }

            if (data2.toString().equals("[{}]")) {
                ll2.setVisibility(View.GONE);
            } else {
                ll2.setVisibility(View.VISIBLE);
                rl2.setAdapter(new ResultAdapter(data2));
                lm2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goPostSearch("suitable", WHAT);
                    }
                });
            }
        }
    }

    /**
     * Opens one post by its showid with FROMSEARCH set; a missing APPID is forwarded as an empty
     * string.
     */
    private void goPostViewer(String showid) {
        Intent intent = new Intent(this, PostViewer.class);
        intent.putExtra("FROMSEARCH", true);
        intent.putExtra("ID", showid);
        intent.putExtra("BINDMODE", BINDMODE);
        intent.putExtra("APPID", getIntent().getStringExtra("APPID") == null ? "" : getIntent().getStringExtra("APPID"));
        startActivityForResult(intent, 500);
    }

    /**
     * Opens Index in LAUNCHMODE 200 with the section type (describe, ware or suitable) and the
     * query; APPID is forwarded as it came, including null.
     */
    private void goPostSearch(String type, String query) {
        Intent intent = new Intent(this, Index.class);
        intent.putExtra("LAUNCHMODE", 200);
        intent.putExtra("WHAT", query);
        intent.putExtra("SEARCH", type);
        intent.putExtra("BINDMODE", BINDMODE);
        intent.putExtra("APPID", getIntent().getStringExtra("APPID"));
        startActivityForResult(intent, 500);
    }

    /**
     * Holds the views of one comm_search_result_item row: the clickable root, avatar, name and
     * time.
     */
    private class ResultViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout root;
        private ImageView avatar;
        private TextView name, time;

        public ResultViewHolder(View itemView) {
            super(itemView);

            root = (RelativeLayout) itemView.findViewById(R.id.root);

            avatar = (ImageView) itemView.findViewById(R.id.avatar);
            name = (TextView) itemView.findViewById(R.id.name);
            time = (TextView) itemView.findViewById(R.id.time);
        }
    }

    /**
     * Keeps the JSON array as given and shows one row per element.
     */
    private class ResultAdapter extends RecyclerView.Adapter<ResultViewHolder> {

        private JsonArray data;

        private ResultAdapter(JsonArray data) {
            this.data = data;
        }

        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(Search.this).inflate(R.layout.comm_search_result_item, parent, false);
            return new ResultViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ResultViewHolder holder, int position) {
            // Each element must carry showid, operurl, opername, deptname and inpudate as strings.
            // The name line joins two of them, e.g. opername "A" and deptname "B" show as "A[B]".
            JsonObject temp = data.get(position).getAsJsonObject();
            final String id = temp.get("showid").getAsString();
            String avatar = temp.get("operurl").getAsString();
            String name = temp.get("opername").getAsString();
            String dept = temp.get("deptname").getAsString();
            String time = temp.get("inpudate").getAsString();

            // Glide loads the avatar image from the operurl value.
            Glide.with(Search.this).load(avatar).into(holder.avatar);

            holder.name.setText(name + "[" + dept + "]");
            holder.time.setText(time);

            // The final id captured above makes each row open its own post.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goPostViewer(id);
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }
}
