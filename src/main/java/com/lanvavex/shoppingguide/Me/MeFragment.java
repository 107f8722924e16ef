/*
 * Runs the user's "Me" page: it fills the profile labels from locally stored account and company
 * values, requests level, wage and balance data, and sends each tap to another screen.
 * onCreateView takes the context from the container. onActivityCreated binds the views, reads the
 * stored codes, builds the date ranges and posts the first range request through dataInit. Each
 * onResume with a non-empty UserInfo store posts checkCertification and loadBasic and refills the
 * labels. The fields isRequestSuccess, auto, what, deptRangeJson and guideRangeJson are written by
 * server responses and read by goMyShopActivity, so a shop tap waits behind a progress dialog
 * until dataInit's request has finished.
 */
package com.lanvavex.shoppingguide.Me;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.view.MaterialIntroView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.Account.CodeScanner;
import com.lanvavex.shoppingguide.Area.AreaDetail;
import com.lanvavex.shoppingguide.Main.LoginActivity;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.DB_Update;
import com.lanvavex.shoppingguide.Utils.I;
import com.lanvavex.shoppingguide.Utils.S;
import com.lanvavex.shoppingguide.Utils.T;
import com.lanvavex.shoppingguide.Utils.U;
import com.lanvavex.shoppingguide_new.bean.ShiMingBean;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Handles its own menu clicks through onClick; the scan icon, the avatar and the two balance cards
 * get their own anonymous listeners instead.
 */
public class MeFragment extends Fragment implements View.OnClickListener {

    /**
     * Starts at MODE_DAY and is assigned nowhere else in this class, so getCurrentCalendar takes
     * the day branch and AreaDetail receives 0 as DATE_MODE.
     */
    private int MODE_CURRENT = 0;
    /**
     * Codes 0 to 4 pick a date range in getCurrentCalendar; 5 and 6 are passed to AreaDetail as
     * TYPE to choose a department view or a single-guide view.
     */
    private static final int MODE_DAY = 0x000000;
    private static final int MODE_WEEK = 0x000001;
    private static final int MODE_MONTH = 0x000002;
    private static final int MODE_YEAR = 0x000003;
    private static final int MODE_CUSTOMIZE = 0x000004;
    private static final int MODE_BYDEPT = 0x000005;
    private static final int MODE_BYGUIDE = 0x000006;


    private android.app.ProgressDialog mProgressDialog;
    private AlertDialog.Builder alert;
    private Context mContext;
    private AsyncHttpClient client;
    /**
     * Filled from dcdept_msg and dcoper_msg when a dataInit request succeeds, and null before
     * that; goAreaDetail forwards both as JSON text.
     */
    private JsonArray deptRangeJson, guideRangeJson;
    private AsyncHttpResponseHandler handler;
    private String clientcode, clientoperaterid, avatarPath, deptcode;
    private FrameLayout goEdb, goMyPayroll;
    private RelativeLayout goMyInfo;
    private TextView action_logOut,// 注销按钮
            text_edb, text_userName, text_company, text_job, text_shop, // 编导币、用户名、公司、岗位、店铺
            goMyShop, goMyRecommendCode, goXCXCode, goChangePassword, goChangeCompany, goHelp, // 菜单栏
            text_progress_val, text_progress_left, text_payroll,
            text_p0, text_p1, hint_p0, hint_p1; // 底部两张卡的数值与提示文字
    private ImageView image_scan, image_avatar, // 扫描按钮 右上角 头像
            image_medal, img_shiming; // 奖牌, 实名认证图标
    private NumberProgressBar progress;
    private RequestParams params;
    /**
     * auto and what come from the mydept value in showBasic; isRequestSuccess is set in dataInit's
     * onFinish and decides whether a shop tap waits or navigates.
     */
    private boolean auto = false, what = false, isRequestSuccess;
    private LinearLayout layout_p0, layout_p1;
    private Calendar date_day,
            date_week_begin,
            date_week_end,
            date_month_begin,
            date_month_end,
            date_year_begin,
            date_year_end,
            date_customize_begin,
            date_customize_end;
    /**
     * Points at the most recently created instance, because onActivityCreated overwrites it each
     * time.
     */
    public static MeFragment INSTANCE;
    private MaterialIntroView.Builder intro;
    private TextView text_title;
    /**
     * Set by showBasic from moneyname and goldname, the labels of the two balance cards.
     */
    public String NAME1, NAME2;
    private String mXcxCodeUrl;
    /**
     * Filled by bindShiMinInfo and passed whole to BalanceInfo as the "shiminginfo" extra; until
     * loadBasic succeeds it is the freshly constructed bean.
     */
    private ShiMingBean mShiMingBean = new ShiMingBean();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Relies on a non-null container; if it were null, getContext would throw before the
        // layout is inflated.
        mContext = container.getContext();
        return inflater.inflate(R.layout.me_fragment_me, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set before any view lookup, so INSTANCE refers to this fragment even when a later step
        // fails.
        INSTANCE = this;
        mProgressDialog = new android.app.ProgressDialog(getContext());
        text_title = (TextView) getView().findViewById(R.id.text_title);
        image_scan = (ImageView) getView().findViewById(R.id.action_goBack);
        goMyInfo = (RelativeLayout) getView().findViewById(R.id.layout_myInfo);
        goEdb = (FrameLayout) getView().findViewById(R.id.go_edb);
        goMyPayroll = (FrameLayout) getView().findViewById(R.id.go_myparoll);
        text_edb = (TextView) getView().findViewById(R.id.text_edb);
        goMyShop = (TextView) getView().findViewById(R.id.go_myshop);
        goMyRecommendCode = (TextView) getView().findViewById(R.id.go_myRecommendCode);
        goXCXCode = (TextView) getView().findViewById(R.id.go_xcxCode);
        goChangePassword = (TextView) getView().findViewById(R.id.go_changePassword);
        goChangeCompany = (TextView) getView().findViewById(R.id.go_changeCompany);
        goHelp = (TextView) getView().findViewById(R.id.go_help);
        action_logOut = (TextView) getView().findViewById(R.id.go_logout);
        text_userName = (TextView) getView().findViewById(R.id.text_name);
        text_job = (TextView) getView().findViewById(R.id.text_job);
        text_company = (TextView) getView().findViewById(R.id.text_company);
        text_shop = (TextView) getView().findViewById(R.id.text_shop);
        image_avatar = (ImageView) getView().findViewById(R.id.image_avatar);
        img_shiming = (ImageView) getView().findViewById(R.id.img_shiming);
        goMyInfo.setOnClickListener(this);
        goEdb.setOnClickListener(this);
        goMyShop.setOnClickListener(this);
        goMyPayroll.setOnClickListener(this);
        goMyRecommendCode.setOnClickListener(this);
        goXCXCode.setOnClickListener(this);
        goChangePassword.setOnClickListener(this);
        goChangeCompany.setOnClickListener(this);
        goHelp.setOnClickListener(this);
        action_logOut.setOnClickListener(this);
        // These four values are read only once, here; avatarPath alone is read again after
        // checkCertification succeeds, so the other codes keep their old values until the view is
        // recreated.
        avatarPath = DB_Get.getValue("UserInfo", "OperaterUrl");
        deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
        clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
        clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
        image_medal = (ImageView) getView().findViewById(R.id.image_medal);
        text_progress_val = (TextView) getView().findViewById(R.id.text_progress_val);
        text_progress_left = (TextView) getView().findViewById(R.id.text_progress_left);
        text_payroll = (TextView) getView().findViewById(R.id.text_payroll);
        progress = (NumberProgressBar) getView().findViewById(R.id.progressbar);
        layout_p0 = (LinearLayout) getView().findViewById(R.id.layout_p0);
        hint_p0 = (TextView) getView().findViewById(R.id.hint_p0);
        text_p0 = (TextView) getView().findViewById(R.id.text_p0);
        layout_p1 = (LinearLayout) getView().findViewById(R.id.layout_p1);
        hint_p1 = (TextView) getView().findViewById(R.id.hint_p1);
        text_p1 = (TextView) getView().findViewById(R.id.text_p1);
        // Each range is its own Calendar set from the current time, and only the date field is
        // moved, so the time of day stays as it was at creation.
        date_day = Calendar.getInstance();
        date_week_begin = Calendar.getInstance();
        date_week_end = Calendar.getInstance();
        // The week bounds come from D.getFirstDayOfWeek and D.getLastDayOfWeek, each applied to a
        // fresh current time.
        date_week_begin.setTime(D.getFirstDayOfWeek(Calendar.getInstance().getTime()));
        date_week_end.setTime(D.getLastDayOfWeek(Calendar.getInstance().getTime()));
        date_month_begin = Calendar.getInstance();
        date_month_end = Calendar.getInstance();
        // Uses the month's actual minimum and maximum days, so in a 30-day month the range runs
        // from day 1 to day 30, and in a 31-day month to day 31.
        date_month_begin.set(Calendar.DAY_OF_MONTH, date_month_begin.getActualMinimum(Calendar.DAY_OF_MONTH));
        date_month_end.set(Calendar.DAY_OF_MONTH, date_month_end.getActualMaximum(Calendar.DAY_OF_MONTH));
        date_year_begin = Calendar.getInstance();
        date_year_end = Calendar.getInstance();
        // DAY_OF_YEAR runs from 1 to 365, or to 366 in a leap year, so the range covers the whole
        // current year.
        date_year_begin.set(Calendar.DAY_OF_YEAR, date_year_begin.getActualMinimum(Calendar.DAY_OF_YEAR));
        date_year_end.set(Calendar.DAY_OF_YEAR, date_year_end.getActualMaximum(Calendar.DAY_OF_YEAR));
        date_customize_begin = Calendar.getInstance();
        date_customize_end = Calendar.getInstance();
        // The custom range starts on the first of the current month and ends at the moment the
        // fragment was set up.
        date_customize_begin.set(Calendar.DAY_OF_MONTH, 1);
        initToolbar();
        // Passes the same Calendar as both bounds, so begdate and enddate are the same eight-digit
        // string and type is "1".
        dataInit(date_day, date_day, 1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both requests and the label refresh are skipped when no user record is stored, for
        // example after logging out.
        if (!DB_Get.isEmpty("UserInfo")) {
            // checkCertification and loadBasic only start asynchronous requests; init runs at once
            // with the stored values, and checkCertification runs init again one second after it
            // succeeds.
            checkCertification();
            loadBasic();
            init();
        }
    }

    /**
     * 初始化标题栏
     */
    private void initToolbar() {
        text_title.setText("我");
        // The toolbar's back-button view is reused as the scan button: it is made visible, given
        // the scan icon and sent to the scanner.
        image_scan.setVisibility(View.VISIBLE);
        image_scan.setImageResource(R.drawable.index_scan);
        image_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goScanActivity();
            }
        });
    }

    /**
     * 跳转到扫码页
     */
    private void goScanActivity() {
        Intent intent = new Intent(getActivity(), CodeScanner.class);
        // CodeScanner receives TYPE 2 for scans started from this page.
        intent.putExtra("TYPE", 2);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        // Ids with no case, including the avatar and the balance cards, fall to the default branch
        // and do nothing here.
        switch (view.getId()) {
            case R.id.layout_myInfo:
                goMyInfoActivity();
                break;
            case R.id.go_myparoll:
                goMyPayrollActivity();
                break;
            case R.id.go_edb:
                goEDBDetailActivity();
                break;
            case R.id.go_myshop:
                goMyShopActivity();
                break;
            case R.id.go_myRecommendCode:
                goMyRecommendCodeActivity();
                break;
            case R.id.go_xcxCode:
                goXCXCodeActivity();
                break;
            case R.id.go_changeCompany:
                goChangeCompanyActivity("ChangeCompany");
                break;
            case R.id.go_changePassword:
                goChangePasswordActivity();
                break;
            case R.id.go_logout:
                // The builder is kept in the alert field and rebuilt on each logout tap.
                alert = new AlertDialog.Builder(mContext);
                alert.setMessage("您确定要注销当前账号吗？");
                alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button calls U.logOut(0) and then opens LoginActivity; the
                        // hosting activity is not finished here.
                        U.logOut(0);
                        goLoginActivity();
                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Showing a dialog on an activity that is finishing can raise a window token
                // error, so the dialog is skipped then.
                if (!getActivity().isFinishing())
                    alert.show();
                break;
            case R.id.go_help:
                goHelpActivity();
                break;
            default:
                break;
        }
    }

    /**
     * 初始化页面数据
     */
    private void init() {
        // Every label is read from local storage, so calling init again after the stores change is
        // how the page is refreshed.
        setUserName();
        setCompanyName();
        setEDBValue();
        setJob();
        setShopName();
        U.displayAvatar(image_avatar, avatarPath);
        // The listener reads avatarPath when tapped, so after checkCertification reloads the path
        // the gallery opens the newer image.
        image_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> images = new ArrayList<>();
                images.add(avatarPath);
                // Opens the gallery on a one-image list at position 0.
                goGalleryActivity(0, images);
            }
        });
    }

    /**
     * The extra keys "position" and "images" are the ones the gallery activity is started with
     * here.
     */
    private void goGalleryActivity(int position, ArrayList<String> images) {
        Intent intent = new Intent(getContext(), FullScreenImageGalleryActivity.class);
        intent.putExtra("position", position);
        intent.putStringArrayListExtra("images", images);
        startActivity(intent);
    }

    private void goHelpActivity() {
        Intent intent = new Intent(getContext(), HelpActivity.class);
        startActivity(intent);
    }

    private void goChangePasswordActivity() {
        Intent intent = new Intent(getContext(), ChangePasswordActivity.class);
        startActivity(intent);
    }

    private void goMyRecommendCodeActivity() {
        Intent intent = new Intent(getContext(), MyRecommendCodeActivity.class);
        startActivity(intent);
    }

    private void goXCXCodeActivity() {
        // mXcxCodeUrl is set only by showBasic, so it can still be null if the item is tapped
        // before loadBasic succeeds.
        XcxCodeActivity.startActivity(getActivity(), mXcxCodeUrl, avatarPath);
    }

    private void goMyPayrollActivity() {
        Intent intent = new Intent(getContext(), MyPayrollActivity.class);
        startActivity(intent);
    }

    private void goEDBDetailActivity() {
        // Dismisses the intro if one was built, and stores "1" under EDB_ABOUT, the same key
        // introInit passes to I.makeIntro.
        if (null != intro) intro.dismiss();
        S.put(getContext(), "EDB_ABOUT", "1");
        Intent intent = new Intent(getContext(), EDBDetailActivity.class);
        startActivity(intent);
    }

    /**
     * beg, end and type are final because the retry button in onFailure calls dataInit again with
     * the same arguments.
     */
    private void dataInit(final Calendar beg, final Calendar end, final int type) {
        ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setCancelable(false);
        progress.setMessage("正在加载数据...");
        // The request joins the common parameters with the department, company and client operator
        // codes read in onActivityCreated.
        params = D.getCommonParams(getActivity().getApplicationContext());
        params.put("deptcode", deptcode);
        params.put("clientcode", clientcode);
        params.put("clientoperaterid", clientoperaterid);
        params.put("type", "" + type);
        // yyyyMMdd gives a four-digit year, then a two-digit month and day with leading zeros,
        // eight characters in all.
        params.put("begdate", new SimpleDateFormat("yyyyMMdd").format(beg.getTime()));
        params.put("enddate", new SimpleDateFormat("yyyyMMdd").format(end.getTime()));
        // The handler is kept in a field and replaced on every call, so a retry overwrites the
        // previous one.
        handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // The two arrays are read only when Ret_flag is "1"; a missing or non-array
                // dcdept_msg or dcoper_msg makes getAsJsonArray throw inside this callback.
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(content);
                    deptRangeJson = object.get("dcdept_msg").getAsJsonArray();
                    guideRangeJson = object.get("dcoper_msg").getAsJsonArray();
                } else {
                    // Any other flag is turned into onFailure with the decoded Ret_msg as the
                    // message, but that dialog shows the fixed network failure string, not the
                    // message.
                    onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                // Retry posts the same range again; the exit button finishes the hosting activity,
                // not just the dialog.
                T.showDialog(mContext, R.string.networkfailure).setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dataInit(beg, end, type);
                    }
                }).setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                }).create().show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // The flag is set in onFinish rather than onSuccess, so it marks the end of the
                // request; a shop tap that was waiting behind mProgressDialog is then replayed.
                isRequestSuccess = true;
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    goMyShopActivity();
                }
            }
        };
        client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        // The timeout is 20000 milliseconds, the same value the other three requests here use.
        client.setTimeout(20000);
        client.post(API.GET_DCHOME, params, handler);
    }

    /**
     * With mydept 1 (auto and what true), a tap opens the first department entry as MODE_BYDEPT;
     * with mydept 0 it opens the user's own guide entry as MODE_BYGUIDE; any other mydept value
     * opens MyShopActivity.
     */
    private void goMyShopActivity() {
        if (!isRequestSuccess) {
            mProgressDialog.setMessage("正在加载店铺数据请稍等...");
            mProgressDialog.show();
        } else {
            if (auto) { // 跳转到专柜详情
                if (what) { // 跳转到上柜详情
                    // When the department array is null or empty, the tap does nothing.
                    if (deptRangeJson != null && deptRangeJson.size() > 0 && deptRangeJson.get(0) != null)
                        goAreaDetail(deptRangeJson.get(0).getAsJsonObject(), MODE_BYDEPT);
                } else {
                    // Builds the guide entry from the client operator id, the stored nickname and
                    // the department code, using the keys code, name and dept.
                    JsonObject temp = new JsonObject();
                    temp.addProperty("code", clientoperaterid);
                    temp.addProperty("name", DB_Get.getValue("UserInfo", "NikeName"));
                    temp.addProperty("dept", deptcode);
                    goAreaDetail(temp, MODE_BYGUIDE);
                }
            } else {
                Intent intent = new Intent(getContext(), MyShopActivity.class);
                startActivity(intent);
            }
        }
    }

    private void goAreaDetail(JsonObject data, int type) {
        // A null data object ends the call without starting anything.
        if (data == null) return;
        Calendar[] calendars = getCurrentCalendar();
        Intent intent = new Intent(getActivity(), AreaDetail.class);
        intent.putExtra("DATE_MODE", MODE_CURRENT);
        intent.putExtra("DATE_BEGIN", calendars[0]);
        intent.putExtra("DATE_END", calendars[1]);
        intent.putExtra("TYPE", type);
        // String.valueOf turns each JsonElement into its JSON text; an array still null becomes
        // the four-letter text "null".
        intent.putExtra("DATA", String.valueOf(data));
        intent.putExtra("DATA_DEPT", String.valueOf(deptRangeJson));
        intent.putExtra("DATA_GUID", String.valueOf(guideRangeJson));
        startActivity(intent);
    }

    /**
     * Returns clones, so AreaDetail and any later change to the array leave the stored ranges
     * untouched; the day and default branches give the same date as both bounds.
     */
    private Calendar[] getCurrentCalendar() {
        Calendar[] calendars = new Calendar[2];
        switch (MODE_CURRENT) {
            case MODE_DAY:
                calendars[0] = (Calendar) date_day.clone();
                calendars[1] = (Calendar) date_day.clone();
                return calendars;
            case MODE_WEEK:
                calendars[0] = (Calendar) date_week_begin.clone();
                calendars[1] = (Calendar) date_week_end.clone();
                return calendars;
            case MODE_MONTH:
                calendars[0] = (Calendar) date_month_begin.clone();
                calendars[1] = (Calendar) date_month_end.clone();
                return calendars;
            case MODE_YEAR:
                calendars[0] = (Calendar) date_year_begin.clone();
                calendars[1] = (Calendar) date_year_end.clone();
                return calendars;
            case MODE_CUSTOMIZE:
                calendars[0] = (Calendar) date_customize_begin.clone();
                calendars[1] = (Calendar) date_customize_end.clone();
                return calendars;
            default:
                calendars[0] = (Calendar) date_day.clone();
                calendars[1] = (Calendar) date_day.clone();
                return calendars;
        }
    }

    private void goMyInfoActivity() {
        Intent intent = new Intent(getContext(), MyInfoActivity.class);
        startActivity(intent);
    }


    /**
     * action is "ChangeCompany" from the menu or "ChangeCompanyNoBack" from the checkCertification
     * failure dialog, and reaches ChangeCompanyActivity as the ACTION extra.
     */
    private void goChangeCompanyActivity(final String action) {
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setMessage("正在更新公司列表...");
        progress.setCancelable(false);
        RequestParams params = D.getCommonParams(getContext());
        params.put("operaterid", DB_Get.getValue("UserInfo", "OperaterID"));
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // The dialog is shown when the request starts and closed either by the timer after
                // success or in onFailure.
                if (!getActivity().isFinishing())
                    progress.show();
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    // Unlike dataInit and loadBasic, this handler parses the content after
                    // D.decode.
                    JsonObject object = (JsonObject) parser.parse(D.decode(content));
                    JsonArray bindedArray = object.getAsJsonArray("UseClient_msg");
                    JsonArray bindlessArray = object.getAsJsonArray("UnUseClient_msg");
                    // Each store is updated only when the first entry has a non-empty ClienCode;
                    // an empty array would make get(0) throw here.
                    if (!D.getSingleKey(bindedArray.get(0).toString(), "ClienCode").equals(""))
                        DB_Update.updateBindedCompanyInfo(bindedArray);
                    if (!D.getSingleKey(bindlessArray.get(0).toString(), "ClienCode").equals(""))
                        DB_Update.updateBindlessCompanyInfo(bindlessArray);
                    // The timer fires onFinish once, after one second, and serves only as a delay
                    // before the dialog closes and the next screen opens; onTick does nothing.
                    new CountDownTimer(1000, 1000) {
                        @Override
                        public void onTick(long l) {

                        }

                        @Override
                        public void onFinish() {
                            if (progress.isShowing())
                                progress.dismiss();
                            Intent intent = new Intent(getContext(), ChangeCompanyActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("ACTION", action);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }.start();
                } else {
                    // Calls onFailure with a null error, so the dialog shows the decoded Ret_msg
                    // as content.
                    onFailure(null, D.getSingleKey(D.decode(content), "Ret_msg"));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                if (progress.isShowing())
                    progress.dismiss();
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                // A thrown error's localized message takes precedence; otherwise the server text
                // passed as content is shown.
                if (error != null)
                    alert.setMessage(error.getLocalizedMessage());
                else
                    alert.setMessage(content);
                alert.setCancelable(false);
                alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry runs the whole request again with the same action; the exit button
                        // only closes the dialog.
                        goChangeCompanyActivity(action);
                    }
                });
                alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Also checks getActivity for null, since the fragment may have been detached by
                // the time the response arrives.
                if (getActivity() != null && !getActivity().isFinishing())
                    alert.show();
            }
        };
        AsyncHttpClient client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_PERSON_CLIENTINFO, params, handler);
    }

    private void goLoginActivity() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    private void setUserName() {
        text_userName.setText(DB_Get.getValue("UserInfo", "NikeName"));
    }

    private void setCompanyName() {
        text_company.setText(DB_Get.getValue("SelectedCompanyInfo", "ClientName"));
    }

    private void setJob() {
        // Wraps the stored class in brackets, so a value of A is shown as [A].
        text_job.setText("[" + DB_Get.getValue("UserInfo", "dgClass") + "]");
    }

    private void setEDBValue() {
        // Shows the surplus that checkCertification last saved as value in the Certification
        // store.
        text_edb.setText(DB_Get.getValue("Certification", "value"));
    }

    private void setShopName() {
        text_shop.setText(DB_Get.getValue("SelectedCompanyInfo", "deptname"));
    }

    /**
     * Ret_flag "1" fills the real-name bean and the level card; "2" forces a logout through a
     * dialog that cannot be cancelled; any other flag is ignored.
     */
    private void loadBasic() {
        RequestParams params = D.getCommonParams(getContext());
        params.put("operaterid", DB_Get.getValue("SelectedCompanyInfo", "OperaterID"));
        params.put("clientcode", DB_Get.getValue("SelectedCompanyInfo", "ClienCode"));
        params.put("clientoperaterid", DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID"));
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                Log.i("asd", "Ret_flag: " + D.getSingleKey(content, "Ret_flag"));
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject) parser.parse(content);
                    // Only the first element of OperaterInfo_msg and of wage_msg is used; an empty
                    // array makes get(0) throw.
                    JsonObject operaterInfo_msg = object.getAsJsonArray("OperaterInfo_msg").get(0).getAsJsonObject();
                    bindShiMinInfo(operaterInfo_msg);
                    showBasic(object.get("wage_msg").getAsJsonArray().get(0).getAsJsonObject());
                } else if (D.getSingleKey(content, "Ret_flag").equals("2")) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                    alert.setCancelable(false);
                    alert.setMessage(D.decode(D.getSingleKey(content, "Ret_msg")));
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            U.logOut(0);
                            goLoginActivity();
                        }
                    });
                    if (getActivity() != null && !getActivity().isFinishing())
                        alert.show();
                }
            }
        };
        AsyncHttpClient client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.GET_OPERATER_INFO, params, handler);
    }

    private void bindShiMinInfo(JsonObject operaterInfo_msg) {
        // JsonObject.get returns null for a missing key, so any absent field here throws on
        // getAsString before the icon is set.
        mShiMingBean.setMini_program_key(operaterInfo_msg.get("mini_program_key").getAsString());
        mShiMingBean.setWxAppID(operaterInfo_msg.get("WxAppID").getAsString());
        mShiMingBean.setWxOpenid(operaterInfo_msg.get("WxOpenid").getAsString());
        mShiMingBean.setExplainUrl(operaterInfo_msg.get("ExplainUrl").getAsString());
        mShiMingBean.setId(operaterInfo_msg.get("ID").getAsString());
        mShiMingBean.setRealName(operaterInfo_msg.get("Name").getAsString());
        mShiMingBean.setWithdrawflag(operaterInfo_msg.get("withdrawflag").getAsString());
        // The certified icon depends only on whether ID is empty.
        if (TextUtils.isEmpty(mShiMingBean.getId())) {
            img_shiming.setImageResource(R.drawable.shiming_cer_not);
        } else {
            img_shiming.setImageResource(R.drawable.shiming_cer_already);
        }
    }

    /**
     * Values are read straight from the first wage_msg entry; a grade outside the four cases keeps
     * the defaults, level_1 with silver as the next level.
     */
    private void showBasic(final JsonObject data) {
        String nextlevel = "银牌";
        int medal = R.drawable.level_1;
        switch (data.get("grade").getAsString()) {
            case "copper":
                nextlevel = "银牌";
                medal = R.drawable.level_1;
                break;
            case "silver":
                nextlevel = "金牌";
                medal = R.drawable.level_2;
                break;
            case "gold":
                nextlevel = "钻石";
                medal = R.drawable.level_3;
                break;
            // Diamond has no higher level, so its next level is also diamond.
            case "diamond":
                nextlevel = "钻石";
                medal = R.drawable.level_4;
                break;
        }
        int progress_all = data.get("experience").getAsInt();
        int progress_cur = data.get("yetexper").getAsInt();
        // For experience 500 and yetexper 320, the label reads 320/500, the text says 180 points
        // are left, and the bar gets max 500 and progress 320.
        int progress_lft = progress_all - progress_cur;
        double payroll = data.get("wage").getAsDouble();
        image_medal.setImageResource(medal);
        text_progress_val.setText("经验值：" + progress_cur + "/" + progress_all);
        text_progress_left.setText("距" + nextlevel + "导购还差" + progress_lft + "经验");
        // The wage is joined as a double, so 1234.5 appears as ¥ 1234.5 and a whole number such as
        // 100 appears as 100.0.
        text_payroll.setText("¥ " + payroll);
        progress.setMax(progress_all);
        progress.setProgress(progress_cur);
        // mydept 0 sets auto only, mydept 1 sets auto and what, and any other value clears both,
        // which routes shop taps to MyShopActivity.
        auto = data.get("mydept").getAsInt() == 0 || data.get("mydept").getAsInt() == 1;
        what = data.get("mydept").getAsInt() == 1;
        NAME1 = data.get("moneyname").getAsString();
        hint_p0.setText(NAME1);
        text_p0.setText(data.get("money").getAsString());
        layout_p0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both cards pass both names and differ only in type, 0 for the money card and 1
                // for the gold card, which picks BalanceInfo's title.
                goBalanceInfo(data.get("moneyname").getAsString(), data.get("goldname").getAsString(), 0);
            }
        });


        NAME2 = data.get("goldname").getAsString();
        hint_p1.setText(NAME2);
        text_p1.setText(data.get("gold").getAsString());
        layout_p1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBalanceInfo(data.get("moneyname").getAsString(), data.get("goldname").getAsString(), 1);
            }
        });


        // xcxtjm is optional; when it is absent, mXcxCodeUrl keeps its previous value and
        // visibility follows that value.
        JsonElement jsonElement = data.get("xcxtjm");
        if (null != jsonElement) {
            mXcxCodeUrl = jsonElement.getAsString();
        }

        goXCXCode.setVisibility(TextUtils.isEmpty(mXcxCodeUrl) ? View.GONE : View.VISIBLE);


    }

    /**
     * On Ret_flag "1" it stores a hashed arg and the surplus in the Certification store, then
     * refreshes the page after one second; any other flag shows the server message and leads to
     * the company picker.
     */
    private void checkCertification() {
        RequestParams params = D.getCommonParams(getContext());
        params.put("operaterid", DB_Get.getValue("SelectedCompanyInfo", "OperaterID"));
        params.put("clientcode", DB_Get.getValue("SelectedCompanyInfo", "ClienCode"));
        params.put("clientoperaterid", DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID"));
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                if (D.getSingleKey(content, "Ret_flag").equals("1")) {
                    JsonParser parser = new JsonParser();
                    JsonObject object = parser.parse(D.decode(content)).getAsJsonObject();
                    JsonObject temp = object.get("surplus_msg").getAsJsonArray().get(0).getAsJsonObject();
                    ContentValues values = new ContentValues();
                    // The arg string, with each "-" replaced by the fixed string shown, is passed
                    // through D.md5 before it is stored.
                    values.put("arg", D.md5(temp.get("arg").getAsString().replace("-", "+_)(*&^%")));
                    values.put("value", temp.get("surplus").getAsString());
                    DB_Update.updateValue("Certification", values);
                    new CountDownTimer(1000, 1000) {
                        @Override
                        public void onTick(long l) {

                        }

                        @Override
                        public void onFinish() {
                            // Rereads the avatar path before init so the new image and the gallery
                            // tap use it; any exception here is caught and dropped, so the timer
                            // callback does not crash.
                            try {
                                avatarPath = DB_Get.getValue("UserInfo", "OperaterUrl");
                                init();
                            } catch (Exception e) {

                            }
                        }
                    }.start();
                } else {
                    // The dialog cannot be cancelled, so its only way out is the company picker
                    // opened with "ChangeCompanyNoBack".
                    final AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                    alert.setMessage(D.getSingleKey(D.decode(content), "Ret_msg"));
                    alert.setCancelable(false);
                    alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            goChangeCompanyActivity("ChangeCompanyNoBack");
                        }
                    });
                    if (!getActivity().isFinishing())
                        alert.show();
                }
            }
        };
        AsyncHttpClient client = new AsyncHttpClient();
        client.setSSLSocketFactory(D.getSSLSocketFactory());
        client.setTimeout(20000);
        client.post(API.Check_Toll_Case, params, handler);
    }

    private void goBalanceInfo(String title1, String title2, int type) {
        Intent intent = new Intent(getContext(), BalanceInfo.class);
        intent.putExtra("TYPE", type);
        // TITLE is title1 when type is 0 and title2 for any other type, while both names are
        // always sent.
        intent.putExtra("TITLE", type == 0 ? title1 : title2);
        intent.putExtra("NAME1", title1);
        intent.putExtra("NAME2", title2);
        intent.putExtra("shiminginfo", mShiMingBean);
        startActivity(intent);
    }

    /**
     * Exactly one branch runs: becoming visible shows the intro, and becoming hidden reloads the
     * level and wage data.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden)
            introInit();
        if (hidden)
            loadBasic();
    }

    private void introInit() {
        // The result is kept so goEDBDetailActivity can dismiss it; a null result means nothing is
        // shown.
        intro = I.makeIntro(getActivity(), goEdb, R.string.intro_edb_about, "EDB_ABOUT", true, true);
        if (null != intro) intro.show();
    }

}
