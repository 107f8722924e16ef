/*
 * Shows one member's detail screen and lets staff act on that member. onCreate reads the member
 * code from the launching intent and looks up the card id locally, then asks
 * CustomerDetailsRequest to load the details; the request reports back through the
 * CustomerDetailsCallback methods implemented here. The first success stores the entity in
 * mRetdataEntity, which later click handlers and callbacks read, so those actions depend on the
 * load having finished. Clicks either open other screens carrying the member code, or start
 * requests (star, assign guide, sync chats, set phone or birthday) whose start, success and
 * failure callbacks drive the shared progress dialog and update the views and the entity.
 */
package com.lanvavex.shoppingguide.Customer.main.detail;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.bumptech.glide.Glide;
import com.lanvavex.shoppingguide.Account.SaleOrder;
import com.lanvavex.shoppingguide.Community.customer.ResponseRetData;
import com.lanvavex.shoppingguide.Community.customer.detail.DetailsRetdataEntity;
import com.lanvavex.shoppingguide.Customer.Consume;
import com.lanvavex.shoppingguide.Customer.CustomerGallery;
import com.lanvavex.shoppingguide.Customer.CustomerImpression;
import com.lanvavex.shoppingguide.Customer.Remark;
import com.lanvavex.shoppingguide.Customer.Wardrobe;
import com.lanvavex.shoppingguide.Customer.main.detail.request.CustomerDetailsCallback;
import com.lanvavex.shoppingguide.Customer.main.detail.request.CustomerDetailsRequest;
import com.lanvavex.shoppingguide.Customer.main.experience.CustomerExperience;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Stuff.AppointmentRecords;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.T;
import com.lanvavex.shoppingguide.Utils.U;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.makeramen.roundedimageview.RoundedImageView;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 客户详细信息
 */
public class CustomerInfoActivity extends AppCompatActivity implements View.OnClickListener, CustomerDetailsCallback {
    /**
     * Result extra key; syncChatMessageHint puts true under it as soon as the sync dialog is
     * built, whether or not the user goes on to confirm.
     */
    public static final String RESULT_SHOULD_UPDATE_CHAT = "SHOULD_UPDATE";//执行了同步操作
    /**
     * Holds the same key string as RESULT_SHOULD_UPDATE_CHAT, so both results are read by a caller
     * through one extra.
     */
    public static final String RESULT_FINISH = "SHOULD_UPDATE";
    /**
     * Member code from the "vipcode" extra; it is passed to every request made here and to most of
     * the screens opened from here.
     */
    private String mVipcode;//用户的编码
    /**
     * Card id read from the local CustomerInfo table by member code; used as the search key for
     * the sale order screen and passed to the gallery screen.
     */
    private String mVipcardId;
    private String mDeptcode;
    /**
     * First element of the load result; null until onCallbackSuccess runs, and the star, name and
     * permission logic all read it.
     */
    private DetailsRetdataEntity mRetdataEntity;
    private ImageView image_appointment;
    private TextView tv_layout_phone;
    private TextView tv_layout_birthday;
    private RelativeLayout layoutCustomerInfo;
    private RoundedImageView imageAvatar;
    private TextView textName;
    private TextView textCustomerPhoneNumber;
    private TextView textCustomerBirthday;
    private TextView tvShop;
    private TextView textManagedname;
    private TextView hintSetFav;
    private ImageView imageFav;
    private ScrollView layoutContent;
    private TextView hintNodata;
    private AVLoadingIndicatorView indicator;
    private TextView text_title;
    private ImageView image_goBack;
    private CustomerDetailsRequest mRequest;
    /**
     * One dialog shared by every request: most start callbacks set its message and show it, and
     * every success or failure dismisses it only if it is showing.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Index picked in the guide chooser; -1 means nothing has been picked yet.
     */
    private int guideposition = -1;
    /**
     * Filled together with guideIds from the same array, so index i in both lists refers to the
     * same guide.
     */
    private ArrayList<String> guideNames = new ArrayList<>();
    private ArrayList<String> guideIds = new ArrayList<>();
    /**
     * Cached guide array; null until the first fetch succeeds, so only the first tap on the assign
     * entry goes to the network.
     */
    private JsonArray guideDataList;
    private LinearLayout ll_edit_info;
    private ImageView img1;
    private ImageView img2;
    private ImageView img3;
    private LinearLayout llImgWrap;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The order matters: views are bound before initUi touches them, and requestData runs last
        // because its callbacks write to those views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_customerinfo);
        getIntenData();
        initView();
        initUi();
        requestData();
    }

    /**
     * Reads the member and department codes from the intent, then resolves the card id locally
     * with the member code as the query argument.
     */
    private void getIntenData() {
        Intent i = getIntent();
        mVipcode = i.getStringExtra("vipcode");
        mDeptcode = i.getStringExtra("deptcode");
        mVipcardId = DB_Get.getValue("CustomerInfo", "VipCardID", "vipcode = ?", new String[]{mVipcode});
    }

    private void initUi() {
        // Fills the shared title bar and turns on its back and appointment buttons, which are
        // hidden by default in that layout.
        text_title.setText("会员信息");
        image_goBack.setVisibility(View.VISIBLE);
        image_appointment.setVisibility(View.VISIBLE);
        image_appointment.setImageResource(R.drawable.stuff_appointment_white);
    }

    private void initView() {
        // Binds every view used later and routes all tappable rows to onClick; the progress dialog
        // is also created here, before any request can use it.
        ll_edit_info = (LinearLayout) findViewById(R.id.ll_edit_info);
        tv_layout_phone = (TextView) findViewById(R.id.tv_layout_phone);
        tv_layout_birthday = (TextView) findViewById(R.id.tv_layout_birthday);
        image_goBack = (ImageView) findViewById(R.id.action_goBack);
        text_title = (TextView) findViewById(R.id.text_title);
        image_appointment = (ImageView) findViewById(R.id.action_pos1);
        indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
        hintNodata = (TextView) findViewById(R.id.hint_nodata);
        layoutContent = (ScrollView) findViewById(R.id.layout_content);
        layoutCustomerInfo = (RelativeLayout) findViewById(R.id.layout_customerInfo);
        imageAvatar = (RoundedImageView) findViewById(R.id.image_avatar);
        textName = (TextView) findViewById(R.id.text_name);
        textCustomerPhoneNumber = (TextView) findViewById(R.id.text_customerPhoneNumber);
        textCustomerBirthday = (TextView) findViewById(R.id.text_customerBirthday);
        tvShop = (TextView) findViewById(R.id.tv_shop);
        textManagedname = (TextView) findViewById(R.id.text_managedname);
        imageFav = (ImageView) findViewById(R.id.image_fav);
        hintSetFav = (TextView) findViewById(R.id.hint_setFav);
        llImgWrap = (LinearLayout) findViewById(R.id.ll_img_wrap);
        img1 = (ImageView) findViewById(R.id.img1);
        img2 = (ImageView) findViewById(R.id.img2);
        img3 = (ImageView) findViewById(R.id.img3);
        mProgressDialog = new ProgressDialog(this);

        image_goBack.setOnClickListener(this);
        image_appointment.setOnClickListener(this);
        tv_layout_birthday.setOnClickListener(this);
        tv_layout_phone.setOnClickListener(this);
        findViewById(R.id.layout_fav).setOnClickListener(this);
        findViewById(R.id.layout_remarkgroup).setOnClickListener(this);
        findViewById(R.id.layout_manage).setOnClickListener(this);
        findViewById(R.id.layout_consumerecords).setOnClickListener(this);
        findViewById(R.id.layout_wardrobe).setOnClickListener(this);
        findViewById(R.id.layout_onlineorder).setOnClickListener(this);
        findViewById(R.id.layout_sync).setOnClickListener(this);
        findViewById(R.id.layout_experience).setOnClickListener(this);
        findViewById(R.id.layout_impression).setOnClickListener(this);
        findViewById(R.id.layout_customergallery).setOnClickListener(this);
    }

    /**
     * 请求会员的详细信息
     */
    private void requestData() {
        // The callback is registered before dataInit so that the start callback already reaches
        // this screen and swaps the content for the loading indicator.
        mRequest = new CustomerDetailsRequest(this);
        mRequest.setCustomerDetailsCallback(this);
        mRequest.dataInit(mVipcode);
    }

    /**
     * 跳转到预约记录界面
     */
    private void goAppointmentRecords() {
        Intent i = new Intent(this, AppointmentRecords.class);
        i.putExtra("name", mRetdataEntity.getName());
        i.putExtra("vipcode", mVipcode);
        // The add option is enabled only when the logged-in operator id equals the member's
        // assigned operator id; this reads mRetdataEntity, so it assumes the details have loaded.
        i.putExtra("showadd", DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID").equals(mRetdataEntity.getFenguanOperaterId()));
        startActivity(i);
    }

    /**
     * 跳转到备注分组
     */
    private void goRemark() {
        Intent i = new Intent(this, Remark.class);
        i.putExtra("vipcode", mVipcode);
        i.putExtra("img", mRetdataEntity.getVipimg());
        // Passes the current star flag along with the avatar so the remark screen can show them.
        i.putExtra("startag", mRetdataEntity.getStar());
        startActivity(i);
    }

    /**
     * 跳转到消费记录界面
     */
    private void goCustomerConsumeActivity() {
        Intent i = new Intent(this, Consume.class);
        i.putExtra("vipcode", mVipcode);
        startActivity(i);
    }

    /**
     * 跳转到衣橱界面
     */
    private void goWardrobeActivity() {
        Intent i = new Intent(this, Wardrobe.class);
        i.putExtra("VIPID", mVipcode);
        startActivity(i);
    }

    /**
     * 跳转到销售订单界面
     */
    private void goSaleOrderActivity() {
        // Both calendars start at now and the begin date is moved back three years, so the order
        // search covers the last three years up to this moment.
        Calendar begindate = Calendar.getInstance();
        Calendar enddate = Calendar.getInstance();
        begindate.add(Calendar.YEAR, -3);
        Intent i = new Intent(this, SaleOrder.class);
        // Orders are looked up by card id rather than by member code.
        i.putExtra("findkeys", mVipcardId);
        i.putExtra("begindate", begindate);
        i.putExtra("enddate", enddate);
        i.putExtra("can", false);
        startActivity(i);
    }

    /**
     * 跳转到客户相册界面
     */
    private void goCustomerGalleryActivity() {
        Intent i = new Intent(this, CustomerGallery.class);
        i.putExtra("vipcode", mVipcode);
        i.putExtra("vipcardid", mVipcardId);
        startActivity(i);
    }

    /**
     * 客户体验单
     */
    private void goCustomerExperienceActivity() {
        Intent i = new Intent(this, CustomerExperience.class);
        i.putExtra("vipcode", mVipcode);
        startActivity(i);
    }

    /**
     * 跳转到印象界面
     */
    private void goImpression() {
        Intent i = new Intent(this, CustomerImpression.class);
        i.putExtra("vipcode", mVipcode);
        // Opens the impression screen with editing switched on.
        i.putExtra("editable",true);
        startActivity(i);
    }


    /**
     * 同步此客户的聊天记录
     */
    private void syncChatMessageHint() {
        // Warns that the sync may take long; only the confirm button starts getChatMessage, and
        // its progress and result come back through the chat message callbacks.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("同步注意事项：");
        alert.setMessage("1、该操作可能需要较长时间；\n2、务必保持您的网络畅通；\n3、同步期间请勿进行任何操作；\n4、尽量将屏幕保持在唤醒状态。\n\n您确定要开始同步吗？");
        alert.setPositiveButton("开始同步", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mRequest.getChatMessage(mVipcode);
            }
        });
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The result is set before the user chooses, so the caller receives it even if the dialog
        // is cancelled.
        Intent i = new Intent();
        i.putExtra(RESULT_SHOULD_UPDATE_CHAT, true);
        setResult(RESULT_OK, i);
        // The dialog is shown only while the activity is not finishing, because showing a dialog
        // on a finishing window fails.
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * 初始化照片
     */
    private void initGaller(DetailsRetdataEntity retdataEntity) {
        // Shows up to three thumbnails in slot order; e.g. with 2 images img1 and img2 are loaded
        // and img3 is hidden, and with 0 the whole strip is hidden. Images after the third are not
        // shown.
        int size = retdataEntity.getImg().size();
        if (size == 0) {
            llImgWrap.setVisibility(View.GONE);
        } else {
            llImgWrap.setVisibility(View.VISIBLE);
            if (size >= 1) {
                Glide.with(this).load(retdataEntity.getImg().get(0)).centerCrop().into(img1);
                img1.setVisibility(View.VISIBLE);
                if (size >= 2) {
                    Glide.with(this).load(retdataEntity.getImg().get(1)).centerCrop().into(img2);
                    img2.setVisibility(View.VISIBLE);
                    if (size >= 3) {
                        Glide.with(this).load(retdataEntity.getImg().get(2)).centerCrop().into(img3);
                        img3.setVisibility(View.VISIBLE);
                    } else {
                        img3.setVisibility(View.GONE);
                    }
                } else {
                    img2.setVisibility(View.GONE);
                }
            } else {
                img1.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 初始化数据值
     */
    private void initData(DetailsRetdataEntity retdataEntity) {
        // Copies the loaded fields into the header views and decides which edit rows appear.
        textName.setText(retdataEntity.getName());
        String phoneNum = retdataEntity.getPhoneNum();
        String birthday = retdataEntity.getBirthday();
        textCustomerPhoneNumber.setText("电话：" + phoneNum);
        textCustomerBirthday.setText("生日：" + birthday);
        tvShop.setText("店铺：" + retdataEntity.getFgDeptName());
        String vipimg = retdataEntity.getVipimg();
        // An empty avatar url uses the default picture directly; a url that fails to load falls
        // back to the same picture through Glide's error image.
        if (!TextUtils.isEmpty(vipimg)) {
            Glide.with(this).load(vipimg).error(R.drawable.defavatar).centerCrop().into(imageAvatar);
        } else {
            imageAvatar.setImageResource(R.drawable.defavatar);
        }
        String star = retdataEntity.getStar();

        // Star is expected as "0" or "1"; any other value leaves the star row with its layout
        // defaults.
        if (star.equals("0")) {
            hintSetFav.setText("设为星标");
            imageFav.setImageResource(R.drawable.customer_fav_false);
        } else if (star.equals("1")) {
            hintSetFav.setText("取消星标");
            imageFav.setImageResource(R.drawable.customer_fav_true);
        }
        String operaterName = retdataEntity.getOperaterName();
        // An empty operator name means the member has no assigned guide.
        if (TextUtils.isEmpty(operaterName)) {
            textManagedname.setText("未分管");
        } else {
            textManagedname.setText("该会员目前由" + operaterName + "分管");
        }

        // The birthday edit row appears only when the birthday is empty or the placeholder text;
        // the picker is created only on this path, and the birthday row that opens it is visible
        // only on this path too.
        if(TextUtils.isEmpty(birthday)||birthday.equals("未填写")){
            //修改生日
            ll_edit_info.setVisibility(View.VISIBLE);
            tv_layout_birthday.setVisibility(View.VISIBLE);
            initTimeView();
        }
        // The phone edit row appears under the same rule; if either field is missing, the shared
        // edit container becomes visible.
        if(TextUtils.isEmpty(phoneNum)||phoneNum.equals("未填写")){
            //修改电话号码
            ll_edit_info.setVisibility(View.VISIBLE);
            tv_layout_phone.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 根据权限判断是否有分管、设为标星、同步聊天记录功能
     */
    private void permissionSetting(String operaterid) {
        // A non-null operaterid replaces the member's stored assigned id, so after a reassignment
        // the rows are recomputed against the new guide.
        String id = mRetdataEntity.getFenguanOperaterId();
        if (operaterid != null) {
            id = operaterid;
        }
        // Star, remark and sync rows are visible only to the operator the member is assigned to;
        // for everyone else they are hidden.
        if (!DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID").equals(id)) {
            findViewById(R.id.layout_fav).setVisibility(View.GONE);
            findViewById(R.id.layout_remarkgroup).setVisibility(View.GONE);
            findViewById(R.id.layout_sync).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layout_fav).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_remarkgroup).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_sync).setVisibility(View.VISIBLE);
        }

        // The assign row is shown only to a department manager whose own department code equals
        // the member's assigned department code.
        Boolean isManager = U.isDeptManager() && DB_Get.getValue("SelectedCompanyInfo", "DeptCode").equals(mRetdataEntity.getFgDeptCode());
        if (isManager) {
            findViewById(R.id.layout_manage).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_manage).setVisibility(View.GONE);
        }

    }

    /**
     * 设为星标会员或取消星表
     */
    private void setIsStar() {
        // Both the question and the value sent depend on the current flag: "1" sends "0" to remove
        // the star, anything else sends "1" to set it.
        new AlertDialog.Builder(this).setMessage(mRetdataEntity.getStar().equals("1") ? "是否取消会员" + mRetdataEntity.getName() + "的星标？" : "是否将会员" + mRetdataEntity.getName() + "设为星标？").
                setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mRequest.updateFavInfo(mRetdataEntity.getStar().equals("1") ? "0" : "1", mVipcode);
            }
        }).setNegativeButton("取消", null).create().show();
    }

    /**
     * 分管
     */
    private void showGuideALert(JsonArray array) {
        // The name and id lists are filled from the array only when both are empty, so later calls
        // reuse them and ignore the array passed in.
        if (guideNames.size() == 0 && guideIds.size() == 0) {
            for (JsonElement jsonElement : array) {
                guideNames.add(jsonElement.getAsJsonObject().get("Name").getAsString());
                guideIds.add(jsonElement.getAsJsonObject().get("OperaterID").getAsString());
            }
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        String[] items = guideNames.toArray(new String[guideNames.size()]);
        // Cleared before each showing so a pick from an earlier dialog cannot be submitted;
        // confirming with nothing picked sends nothing.
        guideposition = -1;
        alert.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                guideposition = which;
            }
        });
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (guideposition != -1) {
                    // Sends the id and name at the same index, which stay paired because both
                    // lists were filled in one loop.
                    mRequest.updateManage(guideIds.get(guideposition), guideNames.get(guideposition), mVipcode);
                }
                guideposition = -1;
            }
        });
        alert.setNegativeButton("取消", null);
        alert.show();
    }

    @Override
    public void onClick(View v) {
        // Dispatches every click registered in initView by view id.
        switch (v.getId()) {
            case R.id.action_goBack://退出
                finish();
                break;
            case R.id.tv_layout_phone:
                showEditAlert();
                break;
            case R.id.tv_layout_birthday:
                selectBirthDay();
                break;
            case R.id.layout_fav://星标设置
                setIsStar();
                break;
            case R.id.layout_remarkgroup://备注分组设置
                goRemark();
                break;
            case R.id.layout_manage://分管
                // The first tap fetches the guides, and onGuideDataSuccess caches them and opens
                // the chooser; later taps open the chooser straight away.
                if (guideDataList == null) {
                    mRequest.getGuideData();
                } else {
                    showGuideALert(guideDataList);
                }
                break;
            case R.id.layout_consumerecords://消费记录
                goCustomerConsumeActivity();
                break;
            case R.id.layout_wardrobe://衣橱
                goWardrobeActivity();
                break;
            case R.id.layout_onlineorder://网上订单
                goSaleOrderActivity();
                break;
            case R.id.layout_sync://同步聊天记录
                syncChatMessageHint();
                break;
            case R.id.layout_experience://客户体验表
                goCustomerExperienceActivity();
                break;
            case R.id.layout_impression://印象
                goImpression();
                break;
            case R.id.layout_customergallery://客户相册
                goCustomerGalleryActivity();
                break;
            case R.id.action_pos1://预约记录
                goAppointmentRecords();
                break;
        }
    }

    /**
     * Calendar type picked in selectBirthDay; sent with the date and shown in the birthday text
     * after a successful save.
     */
    private String birthtype;

    private void selectBirthDay() {
        // The chosen type is stored before the picker opens, so the time select listener always
        // has it when it builds the value to send.
        final CharSequence items[] = new CharSequence[]{"阳历", "农历"};
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                birthtype = (String) items[which];
                mTimePickerView.setTitle("选择生日(" + birthtype + ")");
                mTimePickerView.show();
            }
        });
        alert.show();
    }

    //===========================pickerview===========
    private TimePickerView mTimePickerView;
    /**
     * Captured when the activity is created; its year is the top of the picker range.
     */
    private Calendar mCalendar = Calendar.getInstance();
    private String mSelectDate;

    private void initTimeView() {
        // Date-only picker limited to the last 90 years: if the current year is Y, years Y-90
        // through Y can be chosen, with no wrap-around scrolling.
        mTimePickerView = new TimePickerView(this, TimePickerView.Type.YEAR_MONTH_DAY, mCalendar.get(Calendar.YEAR) - 90, mCalendar.get(Calendar.YEAR));
        mTimePickerView.setCyclic(false);
        mTimePickerView.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                // The display form is kept for onCallBackBirthDaySuccess, while the server gets
                // the date as yyyy-MM-dd followed by "{|}" and the calendar type.
                mSelectDate = D.parseDateFormat(date, "yyyy年MM月dd");
                mRequest.updateRemote(mVipcode, "birthday", D.parseDateFormat(date, "yyyy-MM-dd") + "{|}" + birthtype);
            }
        });
    }

    /**
     * 显示修改电话号码的dialog
     */
    private void showEditAlert() {
        // Builds a custom non-cancelable dialog, so it closes only through its own cancel button
        // or a valid confirm.
        View v = LayoutInflater.from(this).inflate(R.layout.customer_info_editphone_alert, null);
        final EditText input = (EditText) v.findViewById(R.id.ed_input);
        final AlertDialog show = new AlertDialog.Builder(this).setCancelable(false).setView(v).show();
        v.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show.dismiss();
            }
        });
        v.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String number = input.getText().toString();
                // An empty or invalid number shows a toast and keeps the dialog open; only a valid
                // number closes it and sends the update.
                if (TextUtils.isEmpty(number) || !U.isPhoneNumber(number)) {
                    T.showShort(CustomerInfoActivity.this, "请输入正确的电话号码！");
                } else {
                    show.dismiss();
                    mRequest.setPhoneNumber(mVipcode, number);
                }
            }
        });
    }

    /**
     * =========================回调================
     */
    @Override
    public void onCallbackSuccess(ResponseRetData<List<DetailsRetdataEntity>> responseRetData) {
        // A null response is ignored, leaving the indicator showing and the content hidden.
        if (responseRetData != null) {
            layoutContent.setVisibility(View.VISIBLE);
            indicator.setVisibility(View.GONE);
            // Only the first record of the returned list is used.
            mRetdataEntity = responseRetData.getRetdata().get(0);
            // Permissions are computed before filling the views; both read mRetdataEntity, so it
            // must be assigned first.
            permissionSetting(null);
            initData(mRetdataEntity);
            initGaller(mRetdataEntity);
        }
    }

    @Override
    public void onCallbackStart() {
        // Hides the content and shows the indicator while the details load.
        layoutContent.setVisibility(View.GONE);
        indicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCallbackFaiule() {
        // Hides both content and indicator, then offers a retry that repeats the same load for
        // this member.
        layoutContent.setVisibility(View.GONE);
        indicator.setVisibility(View.GONE);
        T.showDialog(this, "数据获取失败").setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mRequest.dataInit(mVipcode);
            }
        }).setNegativeButton("取消", null).show();
    }

    @Override
    public void onGuideDataSuccess(JsonArray resultData) {
        // Closes the "loading guides" dialog, then caches the array so the next tap skips the
        // request.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        guideDataList = resultData;
        showGuideALert(resultData);
    }

    @Override
    public void onGuideDataStart() {
        // Shows the shared dialog while the guide list loads.
        mProgressDialog.setMessage("正在获取导购列表...");
        mProgressDialog.show();
    }

    @Override
    public void onGuideDataFaiule() {
        // Closes the dialog; the cache stays null, so the next tap fetches again.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onIsSetStarStart() {
        // Shows the shared dialog while the star change is sent.
        mProgressDialog.setMessage("正在请求数据...");
        mProgressDialog.show();
    }

    @Override
    public void onIsSetStarSuccess() {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Flips the local flag and the row together without reloading, so setIsStar sends the
        // opposite value next time.
        if (mRetdataEntity.getStar().equals("1")) {
            mRetdataEntity.setStar("0");
            hintSetFav.setText("设为星标");
            imageFav.setImageResource(R.drawable.customer_fav_false);
        } else {
            imageFav.setImageResource(R.drawable.customer_fav_true);
            hintSetFav.setText("取消星标");
            mRetdataEntity.setStar("1");
        }
    }

    @Override
    public void onIsSetStarFaiule() {
        // Closes the dialog and leaves the star flag and row unchanged.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onCallbackManageSuccess(String name, String operaterid) {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Shows the new guide's name right away and passes the new operator id so the visible rows
        // follow the new assignment.
        textManagedname.setText("该会员目前由" + name + "分管");
        permissionSetting(operaterid);
        Intent i = new Intent();
        // Tells the caller that the assignment changed.
        i.putExtra(RESULT_FINISH, true);
        setResult(RESULT_OK, i);
        setResult(RESULT_OK, i);
    }

    @Override
    public void onCallbackManageStart() {
        // Shows the shared dialog while the assignment is sent.
        mProgressDialog.setMessage("正在分管...");
        mProgressDialog.show();
    }

    @Override
    public void onCallbackManageFaiule() {
        // Closes the dialog and leaves the shown guide and rows unchanged.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onCallBackChatMsgStart() {
        // Shows the shared dialog while chat records sync.
        mProgressDialog.setMessage("正在同步...");
        mProgressDialog.show();
    }

    @Override
    public void onCallBackChatMsgSuccess(int isHaveMsg) {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        String s;
        // A value of 1 means records were found and synced; any other value is reported as no
        // records yet.
        if (isHaveMsg == 1) {
            s = "与 " + mRetdataEntity.getName() + " 的聊天记录同步成功！";
        } else {
            s = "暂时没有与 " + mRetdataEntity.getName() + " 的聊天记录。";
        }
        T.showDialog(this, s).setPositiveButton("确定", null).show();
    }

    @Override
    public void onCallBackChatMsgFaiule() {
        // Closes the dialog without any message.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onCallBackBirthDayStart() {
        // Only sets the message; the dialog is not shown here, which is why success and failure
        // dismiss it only if it is showing.
        mProgressDialog.setMessage("正在保存修改...");
    }

    @Override
    public void onCallBackBirthDaySuccess(String birthday) {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        tv_layout_birthday.setVisibility(View.GONE);
        // Builds the text from the picker's display date and the chosen calendar type rather than
        // from the callback's argument, and hides the edit row.
        textCustomerBirthday.setText("生日：" + mSelectDate + "(" + birthtype + ")");
        T.showShort(this,"修改成功！");
    }

    @Override
    public void onCallBackBIrthDayFaiule(final String type, final String data) {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // The retry resends the same field name and value that the request reported back.
        T.showDialog(this, "保存失败啦~").setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mRequest.updateRemote(mVipcode, type, data);
            }
        }).setNegativeButton("取消", null).show();
    }

    @Override
    public void onCallBackPhoneStart() {
        // Only sets the message, as with the birthday save.
        mProgressDialog.setMessage("正在保存修改...");
    }

    @Override
    public void onCallBackPhoneSuccess(String phoneNum) {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        tv_layout_phone.setVisibility(View.GONE);
        // Shows the number reported by the request and hides the phone edit row.
        textCustomerPhoneNumber.setText("电话："+phoneNum);
        T.showShort(this, "修改成功！");
    }

    @Override
    public void onCallBackPhoneFaiule(final String number) {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // The retry resends the number the request reported back for this member.
        T.showDialog(this, "保存失败啦~").setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mRequest.setPhoneNumber(mVipcode, number);
            }
        }).setNegativeButton("取消", null).show();
    }
}
