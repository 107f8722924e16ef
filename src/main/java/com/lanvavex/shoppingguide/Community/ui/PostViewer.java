/*
 * Shows one community post, whose id comes from the "ID" intent extra, by fetching all its details
 * in one server request and filling in the author header, image grid, product and suitability
 * tags, likes line and comment list. onCreate finds the views and reads the company identifiers
 * stored under "SelectedCompanyInfo". controllerInit then wires the listeners, and dataInit posts
 * the request; its success handler passes each response array to the matching viewInit_ method.
 * Liking and commenting go through updateCommonState, which on success reloads the whole post
 * through dataInit. In bind mode a toolbar button posts the show against the appointment in
 * "APPID" and closes the screen with RESULT_OK.
 */
package com.lanvavex.shoppingguide.Community.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.lujun.androidtagview.TagContainerLayout;
import co.lujun.androidtagview.TagView;

import com.bumptech.glide.Glide;
import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.T;
import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaeger.ninegridimageview.NineGridImageView;
import com.jaeger.ninegridimageview.NineGridImageViewAdapter;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

public class PostViewer extends AppCompatActivity {
    private TextView title, name, time, content, num_sale, num_like, num_comm, viewdetail, likes;
    private TagContainerLayout tag_p, tag_g;
    private ImageView back, bind, avatar, img_like, img_comm;
    /**
     * Shared by all three request methods: each call builds new params, a new handler and a new
     * client, replacing the previous ones. A response still in flight keeps the handler object it
     * was posted with.
     */
    private RequestParams params;
    private SwipeRefreshLayout refresh;
    private AsyncHttpResponseHandler handler;
    private AsyncHttpClient client;
    private AVLoadingIndicatorView indicator;

    private NineGridImageView images;

    private RecyclerView list;

    private RelativeLayout isend;
    private CheckBox send;

    /**
     * Read once in onCreate and sent with every request this screen makes. If the stored company
     * values change later, this screen keeps using the old ones.
     */
    private String showid, deptcode, clientcode, clientoperaterid;

    /**
     * Removes this activity from the SysApplication registry that onCreate added it to, so the two
     * calls stay paired.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SysApplication.getInstance().removeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comm_postviewer);

        SysApplication.getInstance().addActivity(this);

        title = (TextView) findViewById(R.id.text_title);
        back = (ImageView) findViewById(R.id.action_goBack);
        bind = (ImageView) findViewById(R.id.action_pos1);
        refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);

        deptcode = DB_Get.getValue("SelectedCompanyInfo","DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo","ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo","ClientOperaterID");
        showid = getIntent().getStringExtra("ID");

        avatar = (ImageView) findViewById(R.id.avatar);
        img_like = (ImageView) findViewById(R.id.like_img);
        img_comm = (ImageView) findViewById(R.id.comm_img);
        name = (TextView) findViewById(R.id.name);
        time = (TextView) findViewById(R.id.time);
        content = (TextView) findViewById(R.id.content);
        num_sale = (TextView) findViewById(R.id.saled_num);
        num_like = (TextView) findViewById(R.id.like_num);
        num_comm = (TextView) findViewById(R.id.comm_num);
        viewdetail = (TextView) findViewById(R.id.viewdetail);

        tag_p = (TagContainerLayout) findViewById(R.id.codes);
        tag_g = (TagContainerLayout) findViewById(R.id.tags);

        images = (NineGridImageView) findViewById(R.id.images);
        likes = (TextView) findViewById(R.id.likes);
        list = (RecyclerView) findViewById(R.id.commentlist);

        isend = (RelativeLayout) findViewById(R.id.isend);
        send = (CheckBox) findViewById(R.id.send);

        // The order matters: dataInit's handler touches indicator and refresh, so every view must
        // be found before the first request starts.
        controllerInit();
        dataInit();
    }

    @Override
    public void onBackPressed() {
        // When opened from search, back behaves normally. Otherwise the screen returns RESULT_OK
        // with the launching intent as data, so extras such as ID and APPID reach the caller
        // again.
        if (getIntent().getBooleanExtra("FROMSEARCH", false)) {
            super.onBackPressed();
        } else {
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    private void controllerInit() {
        title.setText("搭配详情");
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The bind button and the send-checkbox row (set further down) are shown only when the
        // BINDMODE extra is true.
        bind.setVisibility(getIntent().getBooleanExtra("BINDMODE",false)?View.VISIBLE:View.GONE);
        bind.setImageResource(R.drawable.finish);
        bind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindWithAppointment(showid, getIntent().getStringExtra("APPID"));
            }
        });

        // Pull-to-refresh reruns the full load. The handler's onFinish clears the refreshing state
        // whether the request succeeds or fails.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                dataInit();
            }
        });

        // Tapping anywhere on the row toggles the checkbox. Its state is read only when
        // bindWithAppointment builds sendflag.
        isend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send.setChecked(!send.isChecked());
            }
        });

        isend.setVisibility(getIntent().getBooleanExtra("BINDMODE",false)?View.VISIBLE:View.GONE);
    }


    /**
     * Fetches the full post detail. bespeakid carries the APPID extra, which is present in bind
     * mode.
     */
    private void dataInit() {
        params = D.getCommonParams(this);
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("showid", showid);
        params.put("bespeakid", getIntent().getStringExtra("APPID"));
        handler = new AsyncHttpResponseHandler() {
            // During a load the whole content area is hidden behind the indicator, pull-to-refresh
            // included, until onFinish restores it.
            @Override
            public void onStart() {
                super.onStart();
                indicator.setVisibility(View.VISIBLE);
                refresh.setVisibility(View.GONE);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                indicator.setVisibility(View.GONE);
                refresh.setVisibility(View.VISIBLE);
                refresh.setRefreshing(false);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // A Ret_flag of "1" means success. Any other value is turned into a failure
                // carrying the decoded Ret_msg, so server-side errors and network errors both end
                // in the same retry dialog.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    // The response can arrive after the activity is destroyed; binding is skipped
                    // then so no views or Glide loads are touched.
                    if(!isDestroyed()) {
                        // The response must contain all five keys as arrays. show_msg holds the
                        // post itself as its first element; the other arrays feed the image, tag,
                        // like and comment sections.
                        JsonObject temp = (JsonObject) new JsonParser().parse(content);
                        viewInit_Basic(temp.get("show_msg").getAsJsonArray().get(0).getAsJsonObject());
                        viewInit_Image(temp.get("pic_msg").getAsJsonArray());
                        viewInit_Tagss(temp.get("ware_msg").getAsJsonArray(), temp.get("suitable_msg").getAsJsonArray());
                        viewInit_Likes(temp.get("approve_msg").getAsJsonArray());
                        viewInit_Comms(temp.get("comment_msg").getAsJsonArray());
                    }
                } else {
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                // Non-cancelable dialog: "retry" reruns dataInit and "exit" finishes the screen.
                // It is not shown while the activity is finishing, because a dialog cannot attach
                // to a closing window.
                AlertDialog.Builder alert = new AlertDialog.Builder(PostViewer.this);
                alert.setCancelable(false);
                alert.setMessage(error.getMessage());
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dataInit();
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                if(!isFinishing()) {
                    alert.show();
                }
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_VOGUE_SHOW_DETAILED, params, handler);
    }

    /**
     * Posts a like or a comment. type is "approve" or "comment". For approve, flag 1 adds the like
     * and 0 removes it; inputComment always sends 1. On success the whole post is reloaded so
     * counts, the like icon and the comment list show the server's state; failures only show a
     * toast.
     */
    private void updateCommonState(String type, String comm, int flag) {
        params = D.getCommonParams(this);
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("showid", showid);
        params.put("type", type);
        params.put("comment", comm);
        params.put("flag", flag + "");
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    dataInit();
                } else {
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                T.showShort(PostViewer.this,error.getMessage());
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.SAV_VOGUE_SHOW, params, handler);
    }

    /**
     * Links this show to the appointment. sendflag mirrors the checkbox ("1" checked, "0" not) and
     * type is fixed at "1". A non-cancelable progress dialog blocks input from onStart to
     * onFinish. On success the screen finishes with RESULT_OK but, unlike onBackPressed, passes no
     * intent data back.
     */
    private void bindWithAppointment(String showid, String appid) {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("正在提交数据...");
        params = D.getCommonParams(this);
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("showid", showid);
        params.put("bespeakid", appid);
        params.put("sendflag", send.isChecked() ? "1" : "0");
        params.put("type", "1");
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
                    setResult(RESULT_OK);
                    finish();
                } else {
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                T.showShort(PostViewer.this,error.getMessage());
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.SAV_VOGUE_SHOW_BESPEAK, params, handler);
    }

    private void inputComment() {
        View view = LayoutInflater.from(this).inflate(R.layout.message_activity_alert, null);
        final EditText input_content = (EditText) view.findViewById(R.id.input_saysomething);
        input_content.setHint("请输入评论（最多70字）...");
        // The 70-character cap enforced here matches the limit stated in the hint.
        input_content.setFilters(new InputFilter[]{new InputFilter.LengthFilter(70)});
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setView(view);
        alert.setMessage("评论");
        alert.setPositiveButton("提交", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Every space is removed, not only leading and trailing ones, so "nice look" is
                // sent as "nicelook". Input of only spaces becomes empty and is rejected with a
                // toast instead of being posted.
                String content = input_content.getText().toString().replace(" ", "");
                if (content.equals("")) {
                    T.showShort(PostViewer.this,"评论不能为空");
                } else {
                    updateCommonState("comment", content, 1);
                }
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        if(!isFinishing()) {
            alert.show();
        }
        // A single 100 ms countdown delays the keyboard request until after the dialog has been
        // shown; onTick does nothing.
        CountDownTimer timer = new CountDownTimer(100, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                A.showKeyboard(input_content);
            }
        };
        timer.start();
    }

    /**
     * Drops an "add" entry if the list has one, then opens the full-screen gallery at position
     * with the remaining URLs.
     */
    private void goGallery(int position, ArrayList<String> images) {
        images.remove("add");
        Intent intent = new Intent(this, FullScreenImageGalleryActivity.class);
        intent.putExtra("position",position);
        intent.putStringArrayListExtra("images",images);
        startActivity(intent);
    }

    /**
     * Fills the post header. The author shows as "name[dept]", and only describe passes through
     * D.decode. The three counters are read as ints and shown as text.
     */
    private void viewInit_Basic(JsonObject data) {
        Glide.with(PostViewer.this).load(data.get("operurl").getAsString()).into(avatar);
        name.setText(data.get("opername").getAsString() + "[" + data.get("deptname").getAsString() + "]");
        time.setText(data.get("inputdate").getAsString());
        content.setText(D.decode(data.get("describe").getAsString()));
        num_sale.setText(data.get("sale").getAsInt() + "");
        num_like.setText(data.get("approve").getAsInt() + "");
        num_comm.setText(data.get("comment").getAsInt() + "");
        // Captured per bind: with approveflag 0 a tap sends flag 1 (like), and with any other
        // value it sends 0 (unlike). Each successful toggle reloads the post, which rebinds this
        // listener with the new flag.
        final int like = data.get("approveflag").getAsInt();
        img_like.setImageResource(like == 0 ? R.drawable.thumbup : R.drawable.thumbup_true);
        img_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateCommonState("approve", "", like == 0 ? 1 : 0);
            }
        });
        img_comm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputComment();
            }
        });
        viewdetail.setVisibility(View.GONE);
    }

    /**
     * Collects each entry's imgurl in server order. The grid loads them with Glide, and a tap
     * opens the gallery at the tapped index.
     */
    private void viewInit_Image(JsonArray data) {
        List<String> ilist = new ArrayList<>();
        for (JsonElement temp : data) {
            ilist.add(temp.getAsJsonObject().get("imgurl").getAsString());
        }
        images.setAdapter(new NineGridImageViewAdapter<String>() {
            @Override
            protected void onDisplayImage(Context context, ImageView imageView, String s) {
                Glide.with(context).load(s).into(imageView);
            }

            @Override
            protected void onItemImageClick(Context context, int index, List<String> list) {
                super.onItemImageClick(context, index, list);
                goGallery(index,(ArrayList<String>) list);
            }
        });
        images.setImagesData(ilist);
    }

    /**
     * Product tags read "specification/colorname", with the colour decoded. For example,
     * specification "170" and colour "Red" give "170/Red".
     */
    private void viewInit_Tagss(JsonArray ptags, JsonArray gtags) {
        List<String> plist = new ArrayList<>();
        for (JsonElement ptag : ptags) {
            JsonObject temp = ptag.getAsJsonObject();
            plist.add(temp.get("specification").getAsString()
                    + "/"
                    + D.decode(temp.get("colorname").getAsString()));
        }
        tag_p.setTags(plist);
        // Tags whose amount is nonzero get a red border and red text. This relies on child i of
        // tag_p being the tag for ptags element i, which holds because setTags just received them
        // in the same order.
        for(int i=0;i<ptags.size();i++) {
            if(ptags.get(i).getAsJsonObject().get("amount").getAsInt()!=0) {
                TagView tag = (TagView) tag_p.getChildAt(i);
                tag.setTagBorderColor(getResources().getColor(R.color.red_400));
                tag.setTagTextColor(getResources().getColor(R.color.red_400));
            }
        }
        // Suitability tags are the plain remark strings of gtags, without decoding.
        List<String> glist = new ArrayList<>();
        for (JsonElement gtag : gtags) {
            glist.add(gtag.getAsJsonObject().get("remark").getAsString());
        }
        tag_g.setTags(glist);
    }

    /**
     * The server marks "no likes" with a single empty object, so the check compares the array's
     * JSON text with "[{}]". An empty array "[]" does not match and would show the line with only
     * the heart.
     */
    private void viewInit_Likes(JsonArray data) {
        if (data.toString().equals("[{}]")) {
            likes.setVisibility(View.GONE);
        } else {
            likes.setVisibility(View.VISIBLE);
            // For two likers this builds "♥ Ann[Sales]，Bo[HR]，" before D.endFix is applied with
            // the full-width comma separator.
            String str = "♥ ";
            for (int i = 0; i < data.size(); i++) {
                JsonObject temp = data.get(i).getAsJsonObject();
                str = str + temp.get("opername").getAsString() + "[" + temp.get("deptname").getAsString() + "]" + "，";
            }
            str = D.endFix(str, "，");
            likes.setText(str);
        }
    }

    /**
     * Uses the same "[{}]" empty marker as the likes line. Each reload installs a new layout
     * manager and a new adapter built on the latest array.
     */
    private void viewInit_Comms(JsonArray data) {
        if (data.toString().equals("[{}]")) {
            list.setVisibility(View.GONE);
        } else {
            list.setVisibility(View.VISIBLE);
            list.setLayoutManager(new LinearLayoutManager(this));
            list.setAdapter(new CommentAdapter(data));
        }
    }
    /**
     * Only the "oper[dept]" prefix gets the comment colour; comm is appended uncoloured. With the
     * caller's full-width colon this gives "Ann[Sales]：hello", where only "Ann[Sales]" is
     * coloured.
     */
    private SpannableStringBuilder formatComment(String oper, String dept, String comm) {
        SpannableString name = new SpannableString(oper+"["+dept+"]");
        name.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.comment)), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder().append(name).append(comm);
        return stringBuilder;
    }

    private class CommentViewHolder extends RecyclerView.ViewHolder {
        private TextView comment;
        public CommentViewHolder(View itemView) {
            super(itemView);
            this.comment = (TextView) itemView.findViewById(R.id.com);
        }
    }

    /**
     * Holds the comment_msg array as received and makes one row per element. Each row decodes the
     * comment text and formats it through formatComment.
     */
    private class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {

        private JsonArray data;

        private CommentAdapter(JsonArray data) {
            this.data = data;
        }

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(PostViewer.this).inflate(R.layout.stuff_appointmentdetail_dept_item_com,parent,false);
            return new CommentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CommentViewHolder holder, int position) {
            JsonObject temp = data.get(position).getAsJsonObject();
            String name = temp.get("opername").getAsString();
            String dept = temp.get("deptname").getAsString();
            String com = D.decode(temp.get("comment").getAsString());
            holder.comment.setText(formatComment(name,dept,"："+com));
        }

        @Override
        public int getItemCount() {
            // Counts every element; the "[{}]" case never reaches this adapter because
            // viewInit_Comms hides the list instead.
            return data.size();
        }
    }
}
