/*
 * Drives one activity that shows a scrolling feed of outfit posts in several modes, chosen by the
 * LAUNCHMODE intent extra: the community home (0), one staff member's page (1), search results
 * (200), and day, week or month rankings (101, 102, 103). onResume, pull-to-refresh,
 * scroll-to-bottom, activity results and the picker dialogs all call dataInit. dataInit posts a
 * request, merges the returned show_msg array into the shared data_post field, then calls listInit
 * to tell IndexAdapter which rows changed. In modes 0 and 1 a successful full reload also calls
 * rankInit, which fills data_header for the header row. Likes and comments go through
 * updateCommonState, which then re-fetches only the affected post; mode 0 also hands its header
 * and post JSON to S.put on pause and parses the S.get values back on create or after a failed
 * load.
 */
package com.lanvavex.shoppingguide.Community.ui;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.lujun.androidtagview.TagContainerLayout;

import com.bumptech.glide.Glide;
import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.S;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.T;
import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaeger.ninegridimageview.NineGridImageView;
import com.jaeger.ninegridimageview.NineGridImageViewAdapter;
import com.lapism.searchview.SearchView;
import com.lling.photopicker.PhotoPickerActivity;
import com.makeramen.roundedimageview.RoundedImageView;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Index extends AppCompatActivity {

    /**
     * Set in dataInit's onStart and cleared in its onFinish. While it is true, dataInit drops new
     * requests, so reaching the bottom during a refresh does not start a second feed load.
     * rankInit, showGroupAlert and updateCommonState do not check it.
     */
    private boolean LOADING = false;

    private TextView title, subtitle, nodata;
    private ImageView back, pos1, pos2;
    private SearchView searchView;
    private SwipeRefreshLayout refresh;
    private RecyclerView postlist;

    /**
     * Filled once in onCreate from DB_Get.getValue on the SelectedCompanyInfo record, and sent
     * with every request this screen makes.
     */
    private String deptcode,clientcode,clientoperaterid;
    /**
     * Each request method builds new params, handler and client objects, so these fields only ever
     * hold the most recent request. The callbacks rely on their own final locals, not on these
     * fields.
     */
    private RequestParams params;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;

    /**
     * Selects the screen mode and defaults to 0 when the extra is missing. Almost every method
     * branches on it. In modes 0 and 1 the list has a header at position 0 and a footer after the
     * posts, so adapter row = post index + 1 there.
     */
    private int LAUNCHMODE = 0;
    /**
     * Ranking range, passed as Serializable Calendar extras by goPostRank. The date dialogs change
     * these objects in place, and dataInit formats them as yyyyMMdd. Non-ranking modes get null
     * here and never read them.
     */
    private Calendar DATE_BEGIN,DATE_END;
    /**
     * Time of the last automatic reload. A later onResume reloads only when more than 300000 ms
     * (five minutes) have passed since this value.
     */
    private long millsStart = System.currentTimeMillis();
    /**
     * Stays true until the first onResume. It lets onCreate restore the cached feed, and it makes
     * the first onResume always load.
     */
    private boolean initStart = true;

    /**
     * Header row data (avatar URL plus day, week and month ranks), filled by rankInit or by the
     * cache. While it is the empty object {}, the header binds nothing and onPause does not store
     * it.
     */
    private JsonObject data_header = new JsonObject();
    /**
     * Ranking circle currently in effect. dataInit sends its circleid, or an empty circleid before
     * one exists. Each ranking response and each pick in the group dialog replace it.
     */
    private JsonObject data_grop = new JsonObject();
    /**
     * Post objects backing IndexAdapter. A full reload replaces the array, paging appends to it,
     * and a like or comment patches one index.
     */
    private JsonArray data_post = new JsonArray();
    private IndexAdapter adapter = new IndexAdapter();

    /*
       Status Code
        200: 查询搜索传递
        101: 日排名传递
        102: 周排名传递
        103: 月排名传递
        0: 社区首页
        1: 员工主页

     */

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addActivity call in onCreate.
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comm_index);
        SysApplication.getInstance().addActivity(this);

        // A launch without this extra becomes the community home (0).
        LAUNCHMODE = getIntent().getIntExtra("LAUNCHMODE",0);

        title = (TextView) findViewById(R.id.text_title); subtitle = (TextView) findViewById(R.id.text_lefttime); nodata = (TextView) findViewById(R.id.nodata);
        back = (ImageView) findViewById(R.id.action_goBack); pos1 = (ImageView) findViewById(R.id.action_pos1); pos2 = (ImageView) findViewById(R.id.action_pos2);
        searchView = (SearchView) findViewById(R.id.searchView);
        refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        postlist = (RecyclerView) findViewById(R.id.posts);
        // isScrolledToBottom casts the layout manager back to LinearLayoutManager, so the list
        // must keep this manager type for paging to work.
        postlist.setLayoutManager(new LinearLayoutManager(this));
        postlist.setAdapter(adapter);

        deptcode = DB_Get.getValue("SelectedCompanyInfo","DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo","ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo","ClientOperaterID");
        // Only ranking launches from goPostRank put these extras.
        DATE_BEGIN = (Calendar) getIntent().getSerializableExtra("BEGDATE");
        DATE_END = (Calendar) getIntent().getSerializableExtra("ENDDATE");


        // On first creation of the home screen, shows the feed cached by the last onPause straight
        // away. The network reload that onResume starts then replaces it.
        if (initStart && LAUNCHMODE == 0) {
            final String COMM_HEAD = "COMM_HEAD", COMM_POST = "COMM_POST";
            String head_temp = String.valueOf(S.get(this, COMM_HEAD, ""));
            String post_temp = String.valueOf(S.get(this, COMM_POST, ""));
            // Both cached strings must be non-empty. Otherwise the list stays empty until the
            // first load returns.
            if (!head_temp.equals("") && !post_temp.equals("")) {
                data_header = (JsonObject) new JsonParser().parse(head_temp);
                data_post = (JsonArray) new JsonParser().parse(post_temp);
                // Load mode -1 makes listInit redraw the whole list.
                listInit(-1,-1,data_post.size());
            }
        }

        // Runs after the views are found and LAUNCHMODE is read, because both setup steps
        // configure those views by mode.
        toolbarInit();
        controllerInit();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. Request codes: 0 camera, 1 gallery picker, 2 post creator, 3
        // post viewer, 500 post viewer in bind mode.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                // The capture intent returns no path. The file path recorded by createImageFile
                // before launch is used instead.
                ArrayList<String> paths = new ArrayList<>();
                paths.add(mCurrentPhotoPath);
                goPostCreator(paths);
            }
            if (requestCode == 1) {
                // picker_result carries the selected paths, capped at six by the max_num extra set
                // in goGallery.
                ArrayList<String> paths = data.getStringArrayListExtra("picker_result");
                goPostCreator(paths);
            }
            // After a new post is created, jumps to the top and reloads the whole feed from the
            // first page.
            if (requestCode == 2) {
                postlist.scrollToPosition(0);
                dataInit("",null,-1);
            }
            // Refreshes only the post that was opened. Type 3 makes dataInit fetch that single
            // show and replace it at the returned POSITION; a missing POSITION gives -1.
            if (requestCode == 3) {
                dataInit(data.getStringExtra("ID"),"3",data.getIntExtra("POSITION",-1));
            }
            // In bind mode, success in the viewer is passed to this screen's caller and this
            // screen closes.
            if (requestCode == 500) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only the home mode writes the cache. An empty header ({}) or empty post array ([]) is
        // not written, so a failed or empty load keeps the last good cache.
        if (LAUNCHMODE == 0) {
            final String COMM_HEAD = "COMM_HEAD", COMM_POST = "COMM_POST";
            if (!data_header.toString().equals("{}")) {
                S.put(this, COMM_HEAD, data_header.toString());
            }
            if (!data_post.toString().equals("[]")) {
                S.put(this, COMM_POST, data_post.toString());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume always loads. Later resumes reload only after more than five minutes,
        // so returning after four minutes keeps the list as it is and sends no request.
        if (initStart) {
            initStart = false;
            dataInit("",null,-1);
        } else {
            if (System.currentTimeMillis() - millsStart > (60 * 5 * 1000)) {
                millsStart = System.currentTimeMillis();
                dataInit("",null,-1);
            }
        }
    }


    //社区首页按返回键时转入后台
    @Override
    public void onBackPressed() {
        // Other modes finish as usual, while the home activity stays alive with its list.
        if (LAUNCHMODE == 0) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 初始化区域
     */
    private void toolbarInit() {
        // Home mode: the first action opens the SearchView overlay, the second asks for a photo
        // source; the subtitle is hidden.
        if (LAUNCHMODE == 0) {
            title.setText("爱尚秀秀");

            subtitle.setVisibility(View.GONE);

            pos1.setVisibility(View.VISIBLE);
            pos1.setImageResource(R.drawable.search);
            pos1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchView.open(true);
                }
            });

            pos2.setVisibility(View.VISIBLE);
            pos2.setImageResource(R.drawable.camera);
            pos2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSourceAlert();
                }
            });
        }
        else if (LAUNCHMODE == 1) {
            // The staff page title uses the NAME extra set by goPostIndex; the subtitle stays
            // hidden and both actions are hidden.
            title.setText(getIntent().getStringExtra("NAME") + "的主页");

            subtitle.setVisibility(View.GONE);
            subtitle.setText("正在加载数据...");

            pos1.setVisibility(View.GONE);
            pos2.setVisibility(View.GONE);
        }
        else if (LAUNCHMODE == 200) {
            // Search mode needs a WHAT extra. An empty query shows the library title; any other
            // query is shown in quotes.
            if (getIntent().getStringExtra("WHAT").equals("")) {
                title.setText("爱尚秀秀资料库");
            } else {
                title.setText(
                        "\"" + getIntent().getStringExtra("WHAT") + "\"" + " 的搜索结果"
                );
            }
        } else {
            // Every other mode is handled as a ranking. The title follows the period, and the
            // subtitle shows the circle name set by each ranking load.
            switch (LAUNCHMODE) {
                case 101:
                    title.setText("日排名");
                    break;

                case 102:
                    title.setText("周排名");
                    break;

                case 103:
                    title.setText("月排名");
                    break;

                default:
                    break;
            }

            subtitle.setVisibility(View.VISIBLE);

            // Ranking actions: the first picks a circle through showGroupAlert, the second opens
            // the picker that matches the period.
            pos1.setVisibility(View.VISIBLE);
            pos1.setImageResource(R.drawable.viewmore);
            pos1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGroupAlert();
                }
            });

            pos2.setVisibility(View.VISIBLE);
            pos2.setImageResource(R.drawable.calendar);
            pos2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (LAUNCHMODE) {
                        case 101:
                            alert_day();
                            break;

                        case 102:
                            alert_week();
                            break;

                        case 103:
                            alert_month();
                            break;

                        default:
                            break;
                    }
                }
            });
        }

        // The back button is shown in every mode and goes through onBackPressed, so mode 0 moves
        // to the background instead of closing.
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void controllerInit() {
        searchView.setVersion(1001);
        searchView.setTheme(3000);
        searchView.setVoice(false);
        searchView.setHint("搜索搭配描述、相关商品或适合人群");

        // Submitting closes the overlay and opens the Search screen with the query. Changes to the
        // text do nothing.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.close(true);
                goSearch(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        // Pull-to-refresh reloads from the top; dataInit's onFinish stops the spinner.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                dataInit("",null,-1);
            }
        });

        postlist.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Paging starts when scrolling stops with the last row visible. It requests the
                // posts after the last loaded showid and passes the current size as the insert
                // position. Example: with 20 posts in mode 0, listInit inserts the new rows at 21,
                // after the header offset.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isScrolledToBottom()) {
                    // When data_post is empty, get(-1) throws and this empty catch swallows it, so
                    // no page request is sent.
                    try {
                        dataInit(
                                data_post.get(data_post.size()-1).getAsJsonObject().get("showid").getAsString(),
                                null,
                                data_post.size()
                        );
                    } catch (Exception e) {

                    }
                }
            }
        });


    }

    /**
     * 数据查询
     */
    private void dataInit(final String showid, final String type, final int position) {

        // showid, type and position pick the kind of load. An empty showid with null type is a
        // full reload. A non-empty showid with null type fetches the page after that show. Type
        // "3" fetches one show to replace at position.
        params = D.getCommonParams(this);
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);

        String url;


        // The feed endpoint serves home, staff pages and every single-post refresh, including one
        // started from search results. Search pages use the search endpoint and rankings the
        // ranking endpoint.
        if (LAUNCHMODE == 0 || LAUNCHMODE == 1 || (LAUNCHMODE == 200 && type != null && type.equals("3"))) {

            url = API.GET_VOGUE_SHOW;
            params.put("showid", showid);
            // A null type falls back to the TYPE extra, which goPostIndex sets to "2" for staff
            // pages. operid comes from the CODE extra.
            params.put("type", type == null ? getIntent().getStringExtra("TYPE") : type);
            params.put("operid", getIntent().getStringExtra("CODE"));
        } else {

            if (LAUNCHMODE == 200 ) {
                // A search request sends the query text and the SEARCH extra from the launching
                // intent, plus the showid to continue after, which is empty on a full reload.
                url = API.GET_VOGUE_SHOW_FIND_DETAIL;
                params.put("str", getIntent().getStringExtra("WHAT"));
                params.put("type", getIntent().getStringExtra("SEARCH"));
                params.put("showid",showid);
            } else {
                // Both ends are formatted as eight digits, year then month then day, so only the
                // date part of each Calendar is sent.
                url = API.GET_VOGUE_SHOW_RANKING;
                params.put("begdate", new SimpleDateFormat("yyyyMMdd").format(DATE_BEGIN.getTime()));
                params.put("enddate", new SimpleDateFormat("yyyyMMdd").format(DATE_END.getTime()));
                // Before any circle is known, data_grop is {} and get returns null. The exception
                // path then sends an empty circleid.
                try {
                    params.put("circleid", data_grop.get("circleid").getAsString());
                } catch (Exception e) {
                    params.put("circleid", "");
                }
            }
        }



        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // From here until onFinish, further dataInit requests are dropped; the no-data
                // text is hidden while loading.
                LOADING = true;
                nodata.setVisibility(View.GONE);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after both success and failure, so the spinner always stops and
                // LOADING always clears.
                refresh.setRefreshing(false);
                LOADING = false;
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // Ret_flag "1" means success. Anything else goes into onFailure with the decoded
                // Ret_msg, so the failure handling for the current mode runs.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    int LOAD_MODE = -1;
                    JsonObject temp = (JsonObject) new JsonParser().parse(content);
                    // A show_msg of [{}] is an empty result. List modes keep what they have, which
                    // covers both a last page and no matches. Ranking modes send it to onFailure,
                    // which shows the no-data view.
                    if (temp.get("show_msg").getAsJsonArray().toString().equals("[{}]")) {
                        if (LAUNCHMODE == 0 || LAUNCHMODE == 1 || LAUNCHMODE == 200) {

                        } else {
                            onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                        }
                    } else {

                        if (LAUNCHMODE == 0 || LAUNCHMODE == 1 || LAUNCHMODE == 200) {
                            // A full reload replaces the array, and LOAD_MODE -1 redraws
                            // everything.
                            if (showid.equals("")) {

                                LOAD_MODE = -1;
                                data_post = temp.get("show_msg").getAsJsonArray();
                            } else if (type != null && type.equals("3")) {

                                // A single-post refresh swaps the first returned object in at the
                                // post index; LOAD_MODE 1 redraws only that row.
                                LOAD_MODE = 1;
                                data_post.set(position, temp.get("show_msg").getAsJsonArray().get(0).getAsJsonObject());
                            } else {

                                // A page load appends the new posts; LOAD_MODE 0 inserts rows
                                // after the old end.
                                LOAD_MODE = 0;
                                data_post.addAll(temp.get("show_msg").getAsJsonArray());
                            }
                        } else {

                            // Ranking responses always replace the list. They also carry the
                            // circle in effect, whose name goes into the subtitle and whose
                            // circleid the next ranking load sends.
                            data_post = temp.get("show_msg").getAsJsonArray();
                            data_grop = temp.get("circle_msg").getAsJsonArray().get(0).getAsJsonObject();
                            subtitle.setText(data_grop.get("circlename").getAsString());
                        }

                        // Undoes a no-data state left by an earlier failed ranking load.
                        postlist.setVisibility(View.VISIBLE);

                        // count is the number of posts in this response, which is also the number
                        // of rows inserted in page mode.
                        listInit(LOAD_MODE,position,temp.get("show_msg").getAsJsonArray().size());

                        // Header ranks are fetched only after a full reload in modes 0 and 1, not
                        // after paging or single-post refreshes; the search and ranking lists have
                        // no header.
                        if (LAUNCHMODE == 0 || LAUNCHMODE == 1) {
                            if (type == null && position == -1) {
                                rankInit(-1,-1,-1);
                            }
                        }
                    }
                } else {
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                // Home mode shows the error, then falls back to the cached feed if both cache
                // strings are present, and redraws it fully.
                if (LAUNCHMODE == 0) {
                    final String COMM_HEAD = "COMM_HEAD", COMM_POST = "COMM_POST";
                    T.showShort(Index.this, error.getMessage());
                    String head_temp = String.valueOf(S.get(Index.this, COMM_HEAD, ""));
                    String post_temp = String.valueOf(S.get(Index.this, COMM_POST, ""));
                    if (!head_temp.equals("") && !post_temp.equals("")) {
                        data_header = (JsonObject) new JsonParser().parse(head_temp);
                        data_post = (JsonArray) new JsonParser().parse(post_temp);
                        listInit(-1,position,data_post.size());
                    }
                } else {
                    // Staff page and search show the error and keep the current list. Ranking
                    // modes hide the list and show the no-data text.
                    if (LAUNCHMODE == 1 || LAUNCHMODE == 200) {
                        T.showShort(Index.this, error.getMessage());
                    } else {
                        postlist.setVisibility(View.GONE);
                        nodata.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        // Each call creates a new client with a 20-second timeout and the socket factory from
        // D.getSSLSocketFactory.
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        // While an earlier dataInit request is still running, this request is dropped rather than
        // queued.
        if (!LOADING) {
            client.post(url, params, handler);
        }
    }

    /**
     * 排名数据查询
     */
    private void rankInit(final int loadmode, final int position, final int count) {

        // Fetches the header statistics for the operator in the CODE extra. loadmode, position and
        // count are used only on failure, to redraw the list; dataInit always passes -1 for all
        // three.
        params = D.getCommonParams(this);
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("operid", getIntent().getStringExtra("CODE"));

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonObject temp = (JsonObject) new JsonParser().parse(content);

                    // The header is adapter row 0 in modes 0 and 1, the only modes that call this,
                    // so only that row is redrawn.
                    data_header = temp.get("oper_msg").getAsJsonArray().get(0).getAsJsonObject();
                    adapter.notifyItemChanged(0);


                } else {
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                // Uses a fixed message when the error carries none.
                T.showShort(
                        Index.this,
                        error.getMessage() != null ? error.getMessage() : "The target server failed to respond"
                );
                // With the -1 arguments from dataInit, this falls to listInit's default case and
                // changes nothing.
                listInit(loadmode,position,count);
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // This request has a 60-second timeout instead of the 20 seconds used elsewhere, and
        // LOADING does not gate it.
        client.setTimeout(60000);
        client.post(API.GET_VOGUE_OPER_RANKING, params, handler);

    }

    /**
     * 数据加载
     */
    private void listInit(int loadmode, int position, int count) {
        // Turns a data change into adapter notifications. Modes 0 and 1 put a header at row 0, so
        // post index p is row p + 1; search mode has no header and uses p directly. Ranking modes
        // always redraw everything.
        if (LAUNCHMODE == 0 || LAUNCHMODE == 1 || LAUNCHMODE == 200) {
            switch (loadmode) {
                case -1:
                    adapter.notifyDataSetChanged();
                    break;

                // Example of a page append: 20 old posts plus 10 new ones in mode 0 insert rows 21
                // to 30, and the footer moves to row 31.
                case 0:

                    if (LAUNCHMODE == 200) {
                        adapter.notifyItemRangeInserted(
                                position,
                                count
                        );
                    } else {
                        adapter.notifyItemRangeInserted(
                                position + 1,
                                count
                        );
                    }

                    break;

                case 1:

                    if (LAUNCHMODE == 200) {
                        adapter.notifyItemChanged(
                                position
                        );
                    } else {
                        // A position of -1 has no row to update, so nothing is notified.
                        if (position != -1) {
                            adapter.notifyItemChanged(
                                    position + 1
                            );
                        }
                    }


                    break;

                default:
                    break;
            }
        } else {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * 弹窗区域
     */
    // 1.图片选择
    private void showSourceAlert() {
        // Item 0 launches the camera and item 1 the gallery picker; their results arrive in
        // onActivityResult under request codes 0 and 1.
        final CharSequence[] items = {"拍照", "从相册选取"};

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    goCapture();
                }
                if (which == 1) {
                    goGallery();
                }
            }
        });
        // Skips showing when the activity is finishing, since a dialog needs a live window to
        // attach to.
        if (!isFinishing()) {
            alert.show();
        }
    }
    // 2.分组选择
    private void showGroupAlert() {
        // Loads the ranking circles and lists their names in a dialog. The progress dialog covers
        // the request and cannot be cancelled by the user.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("正在获取分组列表...");


        params = D.getCommonParams(this);
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progress.show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progress.dismiss();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonObject temp = (JsonObject) new JsonParser().parse(content);
                    final JsonArray data = temp.get("oper_msg").getAsJsonArray();
                    // A result of [{}] means there are no circles, and it is reported with the
                    // server message.
                    if (data.toString().equals("[{}]")) {
                        onFailure(new Throwable(D.decode(D.getSingleKey(content,"Ret_msg"))));
                    } else {
                        // Rows keep the order of the oper_msg array, so the tapped index which
                        // selects the matching circle object.
                        ArrayList<String> itemsArray = new ArrayList<>();
                        for (JsonElement element : data) {
                            itemsArray.add(element.getAsJsonObject().get("circlename").getAsString());
                        }
                        CharSequence[] items = itemsArray.toArray(new CharSequence[itemsArray.size()]);
                        AlertDialog.Builder alert = new AlertDialog.Builder(Index.this);
                        alert.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Picking a circle stores it in data_grop and reloads the ranking,
                                // which then sends its circleid.
                                if (data_grop != data.get(which).getAsJsonObject()) {
                                    data_grop = data.get(which).getAsJsonObject();
                                    dataInit("",null,-1);
                                }
                            }
                        });
                        if (!isFinishing()) {
                            alert.show();
                        }
                    }
                } else {
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                T.showShort(Index.this,error.getMessage());
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_VOGUE_SHOW_CIRCLE, params, handler);
    }

    /**
     * 页面跳转
     */
    private void goCapture() {
        // Creates the file first, so its path is in mCurrentPhotoPath when onActivityResult
        // handles request 0.
        File photo = createImageFile();
        if (photo == null) {
            T.showShort(this, "无法创建照片文件");
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The FileProvider authority is the package name; getUriForFile throws when no provider
        // with that authority is declared.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName(), photo));
        startActivityForResult(intent, 0);
    }
    private void goGallery() {
        Intent intent = new Intent(this, PhotoPickerActivity.class);
        // max_num caps the selection at six images; the chosen paths return under picker_result
        // for request 1.
        intent.putExtra("select_mode", 1);
        intent.putExtra("max_num", 6);
        startActivityForResult(intent, 1);
    }

    private void goSearch(String what) {
        // Started without a request code, so returning from Search does not reload this list.
        Intent intent = new Intent(this, Search.class);
        intent.putExtra("WHAT",what);
        startActivity(intent);
    }

    private void goImageViewer(int position, ArrayList<String> images) {
        // Removes any "add" entry from the list passed in, in place, before handing the list to
        // the full-screen gallery.
        images.remove("add");
        Intent intent = new Intent(this, FullScreenImageGalleryActivity.class);
        intent.putExtra("position", position);
        intent.putStringArrayListExtra("images", images);
        startActivity(intent);
    }

    private void goPostCreator(ArrayList<String> paths) {
        // Passes the chosen paths with an empty ID and TYPE 0. A RESULT_OK under request 2 reloads
        // the feed from the top.
        Intent intent = new Intent(this, PostCreator.class);
        intent.putStringArrayListExtra("PATH", paths);
        intent.putExtra("ID", "");
        intent.putExtra("TYPE", 0);
        startActivityForResult(intent, 2);
    }

    private void goPostIndex(String code, String name) {
        // Opens another instance of this activity in staff mode (1) for the given operator. TYPE
        // "2" becomes the request type in dataInit and CODE its operid.
        Intent intent = new Intent(this, Index.class);
        intent.putExtra("TYPE","2");
        intent.putExtra("CODE", code);
        intent.putExtra("NAME", name);
        intent.putExtra("LAUNCHMODE",1);
        startActivity(intent);
    }

    private void goPostRank(int mode) {
        Intent intent = new Intent(this, Index.class);
        intent.putExtra("LAUNCHMODE", mode);
        // Both ends start at now. Day mode (101) keeps today for both. Week mode takes
        // D.getFirstDayOfWeek and D.getLastDayOfWeek of now. Month mode moves to the first and
        // last day of this month, e.g. 1 and 30 in a 30-day month. Time of day stays, but dataInit
        // sends only the date.
        Calendar begdate = Calendar.getInstance();
        Calendar enddate = Calendar.getInstance();
        switch (mode) {
            case 102:
                begdate.setTime(D.getFirstDayOfWeek(Calendar.getInstance().getTime()));
                enddate.setTime(D.getLastDayOfWeek(Calendar.getInstance().getTime()));
                break;

            case 103:
                begdate.set(Calendar.DAY_OF_MONTH, begdate.getActualMinimum(Calendar.DAY_OF_MONTH));
                enddate.set(Calendar.DAY_OF_MONTH, enddate.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;

            default:
                break;
        }
        intent.putExtra("BEGDATE",begdate);
        intent.putExtra("ENDDATE",enddate);
        startActivity(intent);
    }

    private void goPostViewer(String postid, int position) {
        Intent intent = new Intent(this, PostViewer.class);
        intent.putExtra("ID", postid);
        intent.putExtra("POSITION", position);
        // BINDMODE and APPID pass through from this screen's own launch. In bind mode the request
        // code is 500, so success in the viewer closes this screen too; otherwise code 3 refreshes
        // the viewed post.
        intent.putExtra("BINDMODE", getIntent().getBooleanExtra("BINDMODE",false));
        intent.putExtra("APPID",getIntent().getStringExtra("APPID"));
        if (LAUNCHMODE == 200) {
            intent.putExtra("FROMSEARCH",true);
        }
        startActivityForResult(intent, getIntent().getBooleanExtra("BINDMODE",false) ? 500 : 3);
    }

    /**
     * 日排名数据选取
     */
    public void alert_day() {
        // A picked date becomes both ends of the range before the ranking reloads. Calendar.set
        // leaves the time-of-day fields as they were, and month is zero-based as in Calendar.
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                DATE_BEGIN.set(year, month, day);
                DATE_END.set(year, month, day);

                dataInit("",null,-1);
            }
        };
        // The picker opens on the current start date.
        DatePickerDialog datePicker = new DatePickerDialog(this, listener,
                DATE_BEGIN.get(Calendar.YEAR),
                DATE_BEGIN.get(Calendar.MONTH),
                DATE_BEGIN.get(Calendar.DAY_OF_MONTH));
        if (!isFinishing()) {
            datePicker.show();
        }
    }

    /**
     * 周排名选择框
     */
    public void alert_week() {
        // current is a snapshot of the start date, so Cancel can restore the range. The year
        // buttons and row taps change DATE_BEGIN and DATE_END directly, and only OK reloads.
        final Calendar current = (Calendar) DATE_BEGIN.clone();
        final WeekAdapter weekAdapter = new WeekAdapter(current);
        // The weeks of the start year come from D.getWeeks as maps with index, begin and end
        // entries, which WeekAdapter reads.
        weekAdapter.setData(D.getWeeks(DATE_BEGIN.get(Calendar.YEAR)));

        View v = LayoutInflater.from(this).inflate(R.layout.area_week_alert,null);

        final TextView weekName = (TextView) v.findViewById(R.id.year);
        weekName.setText(DATE_BEGIN.get(Calendar.YEAR) + "年");

        TextView previousYear = (TextView) v.findViewById(R.id.previousYear);
        previousYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves both ends a year back in place and reloads the week rows for that year.
                // The highlight stays the adapter's own copy until a row is tapped.
                DATE_BEGIN.add(Calendar.YEAR,-1);
                DATE_END.add(Calendar.YEAR,-1);
                weekAdapter.setData(D.getWeeks(DATE_BEGIN.get(Calendar.YEAR)));
                weekName.setText(DATE_BEGIN.get(Calendar.YEAR) + "年");
            }
        });

        TextView nextYear = (TextView) v.findViewById(R.id.nextYear);
        nextYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DATE_BEGIN.add(Calendar.YEAR,1);
                DATE_END.add(Calendar.YEAR,1);
                weekAdapter.setData(D.getWeeks(DATE_BEGIN.get(Calendar.YEAR)));
                weekName.setText(DATE_BEGIN.get(Calendar.YEAR) + "年");
            }
        });

        RecyclerView list = (RecyclerView) v.findViewById(R.id.list);
        int currentpositon = D.getWeekOfYear(DATE_BEGIN.getTime());
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(weekAdapter);
        try {
            // Scrolls four rows above the week number from D.getWeekOfYear, so the current week
            // appears partway down the list; week 10 scrolls to row 6.
            list.scrollToPosition(currentpositon - 4);
        } catch (Exception e) {
            list.scrollToPosition(currentpositon);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(v);
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dataInit("",null,-1);
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel rebuilds the range with D.getFirstDayOfWeek and D.getLastDayOfWeek of the
                // snapshot taken when the dialog opened, which undoes year changes and row taps.
                DATE_BEGIN.setTime(D.getFirstDayOfWeek(current.getTime()));
                DATE_END.setTime(D.getLastDayOfWeek(current.getTime()));
                dialogInterface.dismiss();
            }
        });
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * 周选择适配器
     */
    private class WeekAdapter extends RecyclerView.Adapter<WeekAdapter.WeekViewHolder> {

        /**
         * Week rows: each map holds index (the week number) and begin and end Calendars.
         */
        private List<Map<String, Object>> data;
        /**
         * A cloned selected date used for highlighting. Later edits to DATE_BEGIN move the
         * highlight only after setCurrent.
         */
        private Calendar current;

        public WeekAdapter(Calendar current) {
            this.current = (Calendar) current.clone();
        }

        @Override
        public WeekViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(Index.this)
                    .inflate(R.layout.area_week_alert_item, parent, false);
            return new WeekViewHolder(view);
        }

        @Override
        public void onBindViewHolder(WeekViewHolder holder, int position) {
            Map<String, Object> temp = data.get(position);
            final int index = (Integer) temp.get("index");
            final Calendar begin = (Calendar) temp.get("begin");
            final Calendar end = (Calendar) temp.get("end");
            String text_index = "第" + index + "周";
            String text_range = getRange(begin, end);
            holder.index.setText(text_index);
            holder.range.setText(text_range);
            // A week is highlighted when the selected date lies between its begin and end, both
            // ends included.
            if (isCurrentWeek(begin, end, current)) {
                holder.index.setTextColor(getResources().getColor(R.color.colorAccent));
                holder.range.setTextColor(getResources().getColor(R.color.colorAccent));
            } else {
                holder.index.setTextColor(getResources().getColor(R.color.grey_600));
                holder.range.setTextColor(getResources().getColor(R.color.grey_600));
            }
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping a week copies its bounds into the range, moves the highlight there
                    // and redraws every row. No request is sent until OK.
                    DATE_BEGIN.setTime(begin.getTime());
                    DATE_END.setTime(end.getTime());

                    setCurrent(DATE_BEGIN);
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Replacing the list redraws everything; this happens on open and on each year change.
         */
        public void setData(List<Map<String, Object>> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        public void setCurrent(Calendar current) {
            this.current = (Calendar) current.clone();
        }

        private String getRange(Calendar begin, Calendar end) {
            // Both ends are formatted with the month-and-day pattern and joined with " - "; the
            // year is not shown.
            SimpleDateFormat format = new SimpleDateFormat("MM月dd日");
            String start = format.format(begin.getTime());
            String finish = format.format(end.getTime());

            return start + " - " + finish;
        }

        /**
         * Compares yyyyMMdd integers, so time of day is ignored and numeric order matches calendar
         * order. For begin ...0302, end ...0308 and current ...0305 of one year, the result is
         * true.
         */
        private boolean isCurrentWeek(Calendar begin, Calendar end, Calendar current) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            int l = Integer.parseInt(format.format(begin.getTime()));
            int r = Integer.parseInt(format.format(end.getTime()));
            int m = Integer.parseInt(format.format(current.getTime()));

            return l <= m && m <= r;
        }

        public class WeekViewHolder extends RecyclerView.ViewHolder {

            private LinearLayout root;
            private TextView index, range;

            public WeekViewHolder(View itemView) {
                super(itemView);
                root = (LinearLayout) itemView.findViewById(R.id.root);
                index = (TextView) itemView.findViewById(R.id.index);
                range = (TextView) itemView.findViewById(R.id.range);
            }

        }

    }

    /**
     * 月排名选择框
     */
    public void alert_month() {
        // Same flow as the week dialog, but with months in a four-column grid. A range here always
        // runs from the first to the last day of one month.
        final Calendar current = (Calendar) DATE_BEGIN.clone();
        final MonthAdapter monthAdapter = new MonthAdapter(current);
        monthAdapter.setData(D.getMonths(DATE_BEGIN.get(Calendar.YEAR)));

        View v = LayoutInflater.from(this).inflate(R.layout.area_week_alert,null);

        final TextView year = (TextView) v.findViewById(R.id.year);
        year.setText(DATE_BEGIN.get(Calendar.YEAR) + "年");

        TextView previous = (TextView) v.findViewById(R.id.previousYear);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DATE_BEGIN.add(Calendar.YEAR,-1);
                DATE_END.add(Calendar.YEAR,-1);
                monthAdapter.setData(D.getMonths(DATE_BEGIN.get(Calendar.YEAR)));
                year.setText(DATE_BEGIN.get(Calendar.YEAR) + "年");
            }
        });
        TextView next = (TextView) v.findViewById(R.id.nextYear);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DATE_BEGIN.add(Calendar.YEAR,1);
                DATE_END.add(Calendar.YEAR,1);
                monthAdapter.setData(D.getMonths(DATE_BEGIN.get(Calendar.YEAR)));
                year.setText(DATE_BEGIN.get(Calendar.YEAR) + "年");
            }
        });

        RecyclerView list = (RecyclerView) v.findViewById(R.id.list);
        list.setLayoutManager(new GridLayoutManager(this,4));
        list.setAdapter(monthAdapter);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(v);
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dataInit("",null,-1);
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel puts both ends back on the snapshot's date, then moves them to its first
                // and last day, e.g. 1 and 29 for a leap-year February.
                DATE_BEGIN.setTime(current.getTime());
                DATE_END.setTime(current.getTime());
                DATE_BEGIN.set(Calendar.DAY_OF_MONTH,current.getActualMinimum(Calendar.DAY_OF_MONTH));
                DATE_END.set(Calendar.DAY_OF_MONTH,current.getActualMaximum(Calendar.DAY_OF_MONTH));
                dialogInterface.dismiss();
            }
        });
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * 月选择适配器
     */
    private class MonthAdapter extends RecyclerView.Adapter<MonthAdapter.MonthViewHolder> {

        /**
         * One Calendar per month of the shown year, from D.getMonths. Its month gives the label
         * and its day bounds give the range on tap.
         */
        private ArrayList<Calendar> data;
        private Calendar current;

        public MonthAdapter(Calendar current) {
            this.current = (Calendar) current.clone();
        }

        @Override
        public MonthViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(Index.this)
                    .inflate(R.layout.area_month_alert_item, parent, false);
            return new MonthViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MonthViewHolder holder, int position) {
            final Calendar begin = data.get(position);
            // Calendar months are zero-based, so MONTH 0 shows 1月.
            String text_month = (begin.get(Calendar.MONTH) + 1) + "月";
            holder.month.setText(text_month);
            if (isCurrentMonth(begin, current)) {
                holder.month.setTextColor(getResources().getColor(R.color.colorAccent));
            } else {
                holder.month.setTextColor(getResources().getColor(R.color.grey_600));
            }
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping sets the range to the whole month, first day to last, then moves the
                    // highlight and redraws.
                    DATE_BEGIN.setTime(begin.getTime());
                    DATE_END.setTime(begin.getTime());
                    DATE_BEGIN.set(Calendar.DAY_OF_MONTH, begin.getActualMinimum(Calendar.DAY_OF_MONTH));
                    DATE_END.set(Calendar.DAY_OF_MONTH, begin.getActualMaximum(Calendar.DAY_OF_MONTH));

                    setCurrent(DATE_BEGIN);
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        public void setData(ArrayList<Calendar> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        public void setCurrent(Calendar current) {
            this.current = (Calendar) current.clone();
        }

        /**
         * Months match when their yyyyMM integers are equal, so day and time are ignored.
         */
        private boolean isCurrentMonth(Calendar begin, Calendar current) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
            int l = Integer.parseInt(format.format(begin.getTime()));
            int m = Integer.parseInt(format.format(current.getTime()));

            return l == m;
        }


        public class MonthViewHolder extends RecyclerView.ViewHolder {

            private LinearLayout root;
            private TextView month;

            public MonthViewHolder(View itemView) {
                super(itemView);
                root = (LinearLayout) itemView.findViewById(R.id.root);
                month = (TextView) itemView.findViewById(R.id.month);
            }

        }

    }

    /**
     * 评论/点赞数据更新
     */
    private void updateCommonState(final String type, final String showid, String comm, final int flag, final int position) {
        // Sends a like or comment change for one show. The callers in this file pass type
        // "approve" or "comment". Likes send flag 1 when approveflag was 0 and 0 otherwise;
        // comments always send 1.
        params = D.getCommonParams(this);
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("showid", showid);
        params.put("type", type);
        params.put("comment",comm);
        params.put("flag",flag + "");

        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {

                    // On success, only the affected post is fetched again with type "3" and
                    // redrawn at its post index, which updates its counts and lists too.
                    dataInit(showid,"3",position);

                } else {
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                T.showShort(Index.this,error.getMessage());
            }
        };

        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.SAV_VOGUE_SHOW, params, handler);
    }

    private void inputComment(final String showid, final int position) {
        // Shows a comment box whose input is limited to 70 characters.
        View v = LayoutInflater.from(this).inflate(R.layout.message_activity_alert, null);
        final EditText input_content = (EditText) v.findViewById(R.id.input_saysomething);
        input_content.setHint("请输入评论（最多70字）...");
        input_content.setFilters(new InputFilter[]{new InputFilter.LengthFilter(70)});

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // Tapping outside does not close it; only its buttons do.
        alert.setCancelable(false);
        alert.setView(v);
        alert.setMessage("评论");
        alert.setPositiveButton("提交", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Every space is stripped before the check. A blank entry is rejected and the
                // dialog still closes; "a b" is sent as "ab".
                String content = input_content.getText().toString().replace(" ", "");
                if (content.equals("")) {
                    T.showShort(Index.this,"评论不能为空");
                } else {
                    updateCommonState("comment",showid,content,1,position);
                }
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        if (!isFinishing()) {
            alert.show();
        }
        // Calls A.showKeyboard with the input field once 100 ms have passed after the dialog was
        // shown.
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

    //------------------
    //  额外工具类
    //------------------

    private String mCurrentPhotoPath;
    /**
     * Creates a uniquely named JPEG in the public DCIM directory, prefixed with the current time
     * as yyyyMMddHHmmss, and stores its absolute path in mCurrentPhotoPath for onActivityResult.
     * Returns null when the file cannot be created, and goCapture reports that to the user.
     */
    private File createImageFile() {
        String imageFileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File image = null;
        try {
            image = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // Here image is the file that createTempFile made.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private SpannableStringBuilder formatComment(String oper, String dept, String comm) {
        // Only the name[dept] part gets the comment colour; the span is set before the comment
        // text is appended, so the appended text stays unstyled.
        SpannableString name = new SpannableString(oper + "[" + dept + "]");
        name.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.comment))
                ,0,name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder builder = new SpannableStringBuilder().append(name).append(comm);

        return builder;
    }

    private boolean isScrolledToBottom() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) postlist.getLayoutManager();
        // True when the last visible row is the last adapter row. In modes 0 and 1 that row is the
        // footer, so paging starts once the footer is on screen.
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        int totalItemCount = layoutManager.getItemCount();

        return lastVisibleItem == totalItemCount - 1;
    }

    //------------------
    //  适配器
    //------------------
    private class IndexAdapter extends RecyclerView.Adapter {
        /**
         * Codes returned by getItemViewType; any other value inflates a post row.
         */
        private static final int TYPE_HEADER = -2;
        private static final int TYPE_POST = 0;
        private static final int TYPE_FOOTER = -1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            View v;
            if (viewType == TYPE_HEADER) {
                v = LayoutInflater.from(Index.this).inflate(R.layout.comm_index_header, parent, false);
                holder = new HeaderViewHolder(v);
            } else if (viewType == TYPE_FOOTER) {
                v = LayoutInflater.from(Index.this).inflate(R.layout.comm_index_footer, parent, false);
                holder = new FooterViewHolder(v);
            } else {
                v = LayoutInflater.from(Index.this).inflate(R.layout.comm_index_post, parent, false);
                holder = new PostViewHolder(v);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder mHolder = (HeaderViewHolder) holder;
                // The header binds only after rankInit or the cache has filled data_header; until
                // then the layout shows as inflated.
                if (!data_header.toString().equals("{}")) {
                    mHolder.viewInit_Basic(data_header);
                }
            } else if (holder instanceof FooterViewHolder) {
                FooterViewHolder holder1 = (FooterViewHolder) holder;
            } else if (holder instanceof PostViewHolder) {
                PostViewHolder mHolder = (PostViewHolder) holder;
                // In modes 0 and 1, adapter position p maps to data_post index p - 1 because of
                // the header.
                if (!data_post.toString().equals("[]")) {
                    JsonObject temp;
                    if (LAUNCHMODE == 0 || LAUNCHMODE == 1) {
                        temp = data_post.get(position - 1).getAsJsonObject();
                    } else {
                        temp = data_post.get(position).getAsJsonObject();
                    }
                    // Copies only the fields viewInit_Basic reads. Ranking modes also add pm and
                    // reward for the rank badge.
                    JsonObject info = new JsonObject();
                    info.add("operurl", temp.get("operurl"));
                    info.add("opername", temp.get("opername"));
                    info.add("operid", temp.get("operid"));
                    info.add("deptcode", temp.get("deptcode"));
                    info.add("deptname", temp.get("deptname"));
                    info.add("describe", temp.get("describe"));
                    info.add("sale", temp.get("sale"));
                    info.add("approve", temp.get("approve"));
                    info.add("comment", temp.get("comment"));
                    info.add("tread", temp.get("tread"));
                    info.add("inputdate",temp.get("inputdate"));
                    info.add("showid", temp.get("showid"));
                    info.add("approveflag", temp.get("approveflag"));

                    if (LAUNCHMODE == 0 || LAUNCHMODE == 1 || LAUNCHMODE == 200) {
                        if (LAUNCHMODE == 200) {
                            mHolder.viewInit_Basic(info,position);
                        } else {
                            // Passes the post index, not the adapter row, because the like,
                            // comment and viewer callbacks use it to replace the right entry in
                            // data_post later.
                            mHolder.viewInit_Basic(info,position - 1);
                        }
                    } else {
                        info.add("reward",temp.get("reward"));
                        info.add("pm",temp.get("pm"));
                        mHolder.viewInit_Basic(info,position);
                    }
                    // The nested arrays are passed whole. The like and comment views treat [{}] as
                    // empty.
                    mHolder.viewInit_Image(temp.get("pic_msg").getAsJsonArray());
                    mHolder.viewInit_Tagss(temp.get("ware_msg").getAsJsonArray(),temp.get("suitable_msg").getAsJsonArray());
                    mHolder.viewInit_Likes(temp.get("approve_msg").getAsJsonArray());
                    mHolder.viewInit_Comms(temp.get("comment_msg").getAsJsonArray());
                }
            }
        }

        @Override
        public int getItemCount() {
            // Modes 0 and 1 add a header and a footer, so 10 posts give 12 rows; other modes show
            // exactly the posts.
            return (LAUNCHMODE == 0 || LAUNCHMODE == 1) ? data_post.size() + 2 : data_post.size();
        }

        @Override
        public int getItemViewType(int position) {
            // In modes 0 and 1, position 0 is the header and data_post.size() + 1 the footer (11
            // with 10 posts). Every other row is a post.
            return (LAUNCHMODE == 0 || LAUNCHMODE == 1) ? position == 0 ? TYPE_HEADER : position == data_post.size() + 1 ? TYPE_FOOTER : TYPE_POST : TYPE_POST;
        }

    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder{

        private RoundedImageView avatar;
        private TextView rank_day, rank_week, rank_month;
        private LinearLayout ll_day,ll_week,ll_month;

        private HeaderViewHolder(View itemView) {
            super(itemView);

            avatar = (RoundedImageView) itemView.findViewById(R.id.avatar);
            rank_day = (TextView) itemView.findViewById(R.id.rank_day);
            rank_week = (TextView) itemView.findViewById(R.id.rank_week);
            rank_month = (TextView) itemView.findViewById(R.id.rank_month);

            ll_day = (LinearLayout) itemView.findViewById(R.id.ll_day);
            ll_week = (LinearLayout) itemView.findViewById(R.id.ll_week);
            ll_month = (LinearLayout) itemView.findViewById(R.id.ll_month);
        }

        /**
         * Fills the avatar and the three ranks. Only on the home screen do the rank cells open the
         * matching ranking view through goPostRank with 101, 102 or 103.
         */
        private void viewInit_Basic(JsonObject data) {
            Glide.with(Index.this).load(data.get("operurl").getAsString()).into(avatar);
            rank_day.setText("" + data.get("day").getAsInt());
            rank_week.setText("" + data.get("week").getAsInt());
            rank_month.setText("" + data.get("month").getAsInt());

            if (LAUNCHMODE == 0) {
                ll_day.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goPostRank(101);
                    }
                });
                ll_week.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goPostRank(102);
                    }
                });
                ll_month.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goPostRank(103);
                    }
                });
            }
        }

    }

    private class PostViewHolder extends RecyclerView.ViewHolder{

        private ImageView avatar,img_like,img_comm;
        private TextView name,time,content,num_sale,num_like,num_comm;
        private TextView viewdetail;

        private LinearLayout rank;
        private TextView ranknum,rankpoint;

        private TagContainerLayout tag_p, tag_g;

        private NineGridImageView images;

        private TextView likes;
        private RecyclerView list;

        /**
         * showid of the post currently bound. The click listeners read this field, so a reused
         * holder acts on its latest post.
         */
        private String id;

        private PostViewHolder(View itemView) {
            super(itemView);

            avatar = (ImageView) itemView.findViewById(R.id.avatar);
            img_like = (ImageView) itemView.findViewById(R.id.like_img);
            img_comm = (ImageView) itemView.findViewById(R.id.comm_img);
            name = (TextView) itemView.findViewById(R.id.name);
            time = (TextView) itemView.findViewById(R.id.time);
            content = (TextView) itemView.findViewById(R.id.content);
            num_sale = (TextView) itemView.findViewById(R.id.saled_num);
            num_like = (TextView) itemView.findViewById(R.id.like_num);
            num_comm = (TextView) itemView.findViewById(R.id.comm_num);

            viewdetail = (TextView) itemView.findViewById(R.id.viewdetail);

            rank = (LinearLayout) itemView.findViewById(R.id.rank);
            ranknum = (TextView) itemView.findViewById(R.id.ranknum);
            rankpoint = (TextView) itemView.findViewById(R.id.rankpoint);

            tag_p = (TagContainerLayout) itemView.findViewById(R.id.codes);
            tag_g = (TagContainerLayout) itemView.findViewById(R.id.tags);

            images = (NineGridImageView) itemView.findViewById(R.id.images);

            likes = (TextView) itemView.findViewById(R.id.likes);
            list = (RecyclerView) itemView.findViewById(R.id.commentlist);
        }


        /**
         * Binds the text and click actions. position is the data_post index that later single-post
         * refreshes use.
         */
        private void viewInit_Basic(final JsonObject data,final int position) {
            id = data.get("showid").getAsString();
            Glide.with(Index.this).load(data.get("operurl").getAsString()).into(avatar);
            name.setText(
                    data.get("opername").getAsString() + "[" + data.get("deptname").getAsString() + "]"
            );
            time.setText(data.get("inputdate").getAsString());
            content.setText(D.decode(data.get("describe").getAsString()));
            num_sale.setText("" + data.get("sale").getAsInt());
            num_like.setText("" + data.get("approve").getAsInt());
            num_comm.setText("" + data.get("comment").getAsInt());
            //----------
            //  排名
            //----------
            if (LAUNCHMODE == 0 || LAUNCHMODE == 1 || LAUNCHMODE == 200) {
                rank.setVisibility(View.GONE);
            } else {
                rank.setVisibility(View.VISIBLE);
                ranknum.setText("No." + data.get("pm").getAsString());
                rankpoint.setText(data.get("reward").getAsString());
            }

            viewdetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goPostViewer(id,position);
                }
            });

            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On a staff page, tapping an avatar does nothing; elsewhere it opens that
                    // operator's page.
                    if (LAUNCHMODE != 1) {
                        goPostIndex(data.get("operid").getAsString(),data.get("opername").getAsString());
                    }
                }
            });

            // approveflag 0 shows the plain thumb and a tap sends flag 1. Any other value shows
            // the filled thumb and a tap sends 0.
            final int like = data.get("approveflag").getAsInt();
            img_like.setImageResource(like == 0 ? R.drawable.thumbup : R.drawable.thumbup_true);
            img_like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        updateCommonState("approve",id,"",like == 0 ? 1 : 0,position);
                }
            });

            img_comm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inputComment(id,position);
                }
            });
        }

        /**
         * Collects the imgurl values for the nine-image grid. Tapping an image opens the
         * full-screen gallery at that index.
         */
        private void viewInit_Image(JsonArray data) {
            final List<String> ilist = new ArrayList<>();
            for (JsonElement temp : data) {
                ilist.add(temp.getAsJsonObject().get("imgurl").getAsString());
            }
            images.setAdapter(new NineGridImageViewAdapter<String>() {
                @Override
                protected void onDisplayImage(Context context, ImageView imageView, String s) {
                    Glide.with(context)
                            .load(s)
                            .into(imageView);
                }

                @Override
                protected void onItemImageClick(Context context, int index, List<String> list) {
                    super.onItemImageClick(context, index, list);
                    goImageViewer(index, (ArrayList<String>) list);
                }
            });
            images.setImagesData(ilist);
        }
        /**
         * Product tags join the specification and the decoded colour name with "/", and the empty
         * catch skips any entry that fails. Suitable-for tags use each remark. Old tags are
         * cleared first because holders are reused.
         */
        private void viewInit_Tagss(JsonArray ptags, JsonArray gtags) {
            List<String> plist = new ArrayList<>();
            for (JsonElement ptag : ptags) {
                JsonObject temp = ptag.getAsJsonObject();
                try {
                    plist.add(
                            temp.get("specification").getAsString() + "/" + D.decode(temp.get("colorname").getAsString())
                    );
                } catch (Exception e){

                }
            }
            tag_p.removeAllTags();
            tag_p.setTags(plist);

            List<String> glist = new ArrayList<>();
            for (JsonElement gtag : gtags) {
                glist.add(gtag.getAsJsonObject().get("remark").getAsString());
            }
            tag_g.removeAllTags();
            tag_g.setTags(glist);

        }
        /**
         * [{}] hides the line. Otherwise it lists up to five likers as name[dept] separated by
         * commas and, above five, adds the total; seven likes show five names then ...等7人.
         */
        private void viewInit_Likes(JsonArray data) {
            if (data.toString().equals("[{}]")) {
                likes.setVisibility(View.GONE);
            } else {
                likes.setVisibility(View.VISIBLE);
                String str = "♥ ";
                int max = data.size() <= 5 ? data.size() : 5;
                for (int i = 0; i < max; i ++) {
                    JsonObject temp = data.get(i).getAsJsonObject();
                    str = str + (temp.get("opername").getAsString() + "[" + temp.get("deptname").getAsString() + "]，");
                }
                str = D.endFix(str,"，");
                if (data.size() > 5) {
                    str = str + "...等" + data.size() + "人";
                }
                likes.setText(str);
            }
        }
        /**
         * [{}] hides the comment list. Otherwise it is shown through CommentAdapter, which caps it
         * at five rows; every bind sets a new layout manager and adapter.
         */
        private void viewInit_Comms(JsonArray data) {
            if (data.toString().equals("[{}]")) {
                list.setVisibility(View.GONE);
            } else {
                list.setVisibility(View.VISIBLE);
                list.setLayoutManager(new LinearLayoutManager(Index.this));
                list.setAdapter(new CommentAdapter(data));
            }
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout root;
        private TextView hint;

        private FooterViewHolder(View itemView) {
            super(itemView);

            root = (LinearLayout) itemView.findViewById(R.id.root);
            hint = (TextView) itemView.findViewById(R.id.hint);

        }
    }

    private class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {

        /**
         * The comment objects of one post, used as passed in.
         */
        private JsonArray data;

        private CommentAdapter(JsonArray data) {
            this.data = data;
        }

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(Index.this).inflate(R.layout.stuff_appointmentdetail_dept_item_com, parent, false);
            return new CommentViewHolder(v);
        }

        @Override
        public void onBindViewHolder(CommentViewHolder holder, int position) {
            JsonObject temp = data.get(position).getAsJsonObject();
            String name = temp.get("opername").getAsString();
            String dept = temp.get("deptname").getAsString();
            String com = D.decode(temp.get("comment").getAsString());
            // Each row reads name[dept]：comment, with the name part coloured by formatComment.
            holder.comment.setText(formatComment(name,dept,"：" + com));
        }

        @Override
        public int getItemCount() {
            // Never more than five rows, so a post with 8 comments shows the first 5.
            return data.size() <= 5 ? data.size() : 5;
        }
    }

    private class CommentViewHolder extends RecyclerView.ViewHolder {

        private TextView comment;

        public CommentViewHolder(View itemView) {
            super(itemView);

            comment = (TextView) itemView.findViewById(R.id.com);
        }
    }


}
