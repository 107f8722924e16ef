/*
 * Shows the detail of one order, identified by the "TID" intent extra, and walks it through the
 * states held in TYPE: 0 can be accepted, 1 accepted but not yet distributed, 2 fully distributed,
 * 3 shipped and 4 awaiting acceptance. dataInit fetches the order from one of two endpoints chosen
 * by ARGS, fills basicData, itemsData and exprsData, and then calls viewControll, which rebinds
 * the buttons for the current TYPE. Accepting goes through acceptThis, and scanning or typing a
 * barcode goes through acceptThat; both end in checkCanDeliver, which picks state 1 or 2 from the
 * item counts. Shipping runs checkCanCombine, then showCombineAlert, then Rush_Deliver, and an OK
 * result from that screen reloads the order as state 3. The menu icon hands the order to a
 * colleague through getGuideData, showGuideAlert and sendOrderData, and every request reuses the
 * shared params, handler and client fields.
 */
package com.lanvavex.shoppingguide.Account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.lanvavex.shoppingguide.View.LinearLayoutManager;
import com.lanvavex.shoppingguide.View.OutterScrollView;
import com.lanvavex.shoppingguide_new.activities.logisticstracking.LogisticsTrackingActivity;
import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;

/**
 * The activity registers with SysApplication in onCreate and unregisters in onDestroy, so the two
 * calls must stay paired.
 */
public class Rush_List_Detail extends AppCompatActivity {

	/**
	 * These three request fields are shared by every network method and are rebuilt on each call,
	 * so starting a new request replaces these references while any earlier request still finishes
	 * with its own handler.
	 */
	private RequestParams params;
	private AsyncHttpResponseHandler handler;
	private AsyncHttpClient client;
	private ItemAdapter adapter;
	/**
	 * Starts true and is set to false after the first successful distribution in acceptThat, which
	 * from then on hides the switch-colleague menu in state 1.
	 */
	private boolean canChangeGuide = true;
	
	/**
	 * TYPE is read from the intent and then rewritten by acceptThis, checkCanDeliver and
	 * onActivityResult. ARGS selects the detail endpoint, keeps the bottom bar hidden when it is
	 * not 0, and always hides the menu when it is 1.
	 */
	private int TYPE, ARGS;
	
	/**
	 * Read once in onCreate from the stored company selection and sent with every request this
	 * screen makes.
	 */
	private String deptcode, clientcode, clientoperaterid;
	/**
	 * Arrays from the detail response. Only element 0 of basicData and of exprsData is used, while
	 * itemsData backs the adapter and is replaced after each distribution.
	 */
	private JsonArray basicData, itemsData, exprsData;
	
	private TextView text_title, text_id, text_shopname, text_guidename,
					 text_customername, text_customerphone, text_address,
					 text_orderdate, text_guidephone, text_remark, text_track,
					 text_total, text_shopin, text_selfin, text_exprsname, text_exprscode, hint;
	
	private ImageView image_goback, image_menu, image_exprs, image_packs;
	private Button confirm, hand;
	private LinearLayout exprsp, bottom;
	private RelativeLayout exprsi;
	private RecyclerView list;
	private AVLoadingIndicatorView indicator;
	private OutterScrollView content;
	
	/**
	 * Set in basicInit from "vipphone"; viewControll masks it in state 0 and shows it in full,
	 * with a tap-to-call listener, in the later states.
	 */
	private String customerphone;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SysApplication.getInstance().removeActivity(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_rush_list_detail);
		SysApplication.getInstance().addActivity(this);

		// A missing extra defaults to 0, so the screen opens in the can-accept state and uses the
		// grab-info endpoint.
		TYPE = getIntent().getIntExtra("TYPE", 0);
		ARGS = getIntent().getIntExtra("ARGS", 0);
		text_title = (TextView) findViewById(R.id.text_title);
		image_goback = (ImageView) findViewById(R.id.action_goBack);
		image_menu = (ImageView) findViewById(R.id.action_pos1);
		text_id = (TextView) findViewById(R.id.text_id);
		text_shopname = (TextView) findViewById(R.id.text_shopname);
		text_guidename = (TextView) findViewById(R.id.text_guidename);
		text_orderdate = (TextView) findViewById(R.id.text_orderdate);
		text_guidephone = (TextView) findViewById(R.id.text_guidephone);
		text_customername = (TextView) findViewById(R.id.text_customername);
		text_customerphone = (TextView) findViewById(R.id.text_customerphone);
		text_address = (TextView) findViewById(R.id.text_address);
		text_remark = (TextView) findViewById(R.id.text_remark);
		text_total = (TextView) findViewById(R.id.text_total);
		text_shopin = (TextView) findViewById(R.id.text_shopin);
		text_selfin = (TextView) findViewById(R.id.text_selfin);
		indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
		content = (OutterScrollView) findViewById(R.id.content);
		bottom = (LinearLayout) findViewById(R.id.bottom);
		confirm = (Button) findViewById(R.id.action_confirm);
		hint = (TextView) findViewById(R.id.hint2);
		hand = (Button) findViewById(R.id.action_hand);
		
		exprsi = (RelativeLayout) findViewById(R.id.exprsi);
		exprsp = (LinearLayout) findViewById(R.id.exprsp);
		text_exprsname = (TextView) findViewById(R.id.text_exprsname);
		text_exprscode = (TextView) findViewById(R.id.text_exprscode);
		text_track = (TextView) findViewById(R.id.text_track);
		image_exprs = (ImageView) findViewById(R.id.image_exprs);
		image_packs = (ImageView) findViewById(R.id.image_packs);
		
		adapter = new ItemAdapter();
		list = (RecyclerView) findViewById(R.id.iteminfo);
		// The list uses the project's own LinearLayoutManager and a divider decoration sized and
		// coloured from resources.
		list.setLayoutManager(new LinearLayoutManager(Rush_List_Detail.this));
		list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(Rush_List_Detail.this)
																	.colorResId(R.color.dividercolor)
																	.sizeResId(R.dimen.dividersize)
																	.build());
		list.setAdapter(adapter);
		
		// These codes must be loaded before toolbarInit and dataInit, because every request
		// builder reads them.
		deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
		clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
		clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
		
		toolbarInit();
		// States 3 and 4 load without the bottom action bar; the other states ask for it, and
		// onFinish still shows it only when ARGS is 0.
		if(TYPE == 3 || TYPE == 4){
			dataInit(true, false);
		} else {
			dataInit(true, true);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK){
			// Request code 0 comes from goScanActivity; the scanned barcode arrives in the "DATA"
			// extra and is sent to acceptThat.
			if(requestCode == 0){ //扫码配货
				acceptThat(data.getStringExtra("DATA"));
			}
			// Request code 1 comes from goDeliverActivity. After shipping, the state becomes 3
			// before the reload, and refresh=false keeps the existing basicData and itemsData
			// while the item rows and express details are redrawn.
			if(requestCode == 1){
				TYPE = 3;
				// Calling viewControll before the reload hides the bottom bar and the menu
				// straight away instead of waiting for the network reply.
				viewControll();
				dataInit(false, true); //执行成功刷新
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Only state 1 reports RESULT_OK to the caller when leaving; every other state leaves with
		// the default result.
		if(TYPE == 1){
			setResult(Activity.RESULT_OK);
		}
		finish();
	}
	
	private void toolbarInit(){
		text_title.setText("订单详情");
		image_goback.setVisibility(View.VISIBLE);
		image_goback.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(TYPE == 1){
					setResult(Activity.RESULT_OK);
				}
				finish();
			}
		});
		image_menu.setImageResource(R.drawable.account_switch);
		// The switch icon starts the colleague lookup, and viewControll decides when the icon is
		// visible.
		image_menu.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				getGuideData();
			}
		});
	}
	
	/**
	 * With refresh true the basic fields and item list are parsed again; with refresh false only
	 * the express block is replaced and the items are redrawn from the current itemsData. showbtm
	 * only decides whether onFinish may show the bottom bar.
	 */
	private void dataInit(final boolean refresh, final boolean showbtm){
		String url;
		if(ARGS == 0) url = API.GET_GRAB_INFO_DETAILED;
		else url = API.GET_MY_RELEASE_SSP_DETAILED;
		
		// Each call starts from a fresh common parameter set, so earlier requests leave no keys
		// behind.
		params = D.getCommonParams(getApplicationContext());
		params.put("deptcode", deptcode);
		params.put("clientcode", clientcode);
		params.put("clientoperaterid", clientoperaterid);
		params.put("tid", getIntent().getStringExtra("TID"));
		
		handler = new AsyncHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
				indicator.setVisibility(View.VISIBLE);
				// The onSuccess parameter named content shadows the field, so the scroll view has
				// to be reached through Rush_List_Detail.this.
				Rush_List_Detail.this.content.setVisibility(View.GONE);
				bottom.setVisibility(View.GONE);
			}
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				// A Ret_flag of "1" means success; any other value sends the decoded Ret_msg to
				// onFailure with a null error, so server errors get the same retry or exit dialog
				// as network errors.
				if(D.getSingleKey(content, "Ret_flag").equals("1")){
					JsonParser parser = new JsonParser();
					JsonObject object = (JsonObject) parser.parse(content);
					// When refresh is false itemsData is not replaced, so itemsInit only redraws
					// the rows already held.
					if(refresh){
						basicData = object.get("grab_msg").getAsJsonArray();
						itemsData = object.get("ware_msg").getAsJsonArray();
						basicInit();
					}
					itemsInit();
					exprsData = object.get("express_msg").getAsJsonArray();
					exprsInit();
				} else {
					onFailure(null, D.decode(D.getSingleKey(content, "Ret_msg")));
				}
				// viewControll runs on both the success path and the server-error path, so the
				// buttons and the express panels always match TYPE after a reply.
				viewControll();
			}
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				AlertDialog.Builder alert = new AlertDialog.Builder(Rush_List_Detail.this);
				alert.setCancelable(false);
				// The error is null only when onFailure is called from onSuccess above, and the
				// server message is shown in that case.
				alert.setMessage(error != null ? error.getLocalizedMessage() : content);
				alert.setPositiveButton("重试", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retrying repeats the load with the same refresh and showbtm flags.
						dataInit(refresh, showbtm);
					}
				});
				alert.setNegativeButton("退出", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				// Showing a dialog while the activity is finishing can throw on Android, so the
				// alert is skipped in that case.
				if(!isFinishing()) alert.show();
			}
			@Override
			public void onFinish() {
				super.onFinish();
				indicator.setVisibility(View.GONE);
				Rush_List_Detail.this.content.setVisibility(View.VISIBLE);
				// The bottom bar returns only after a full refresh with showbtm set on the grab
				// endpoint (ARGS 0); otherwise it stays hidden from onStart.
				if(refresh && showbtm && ARGS == 0){
					bottom.setVisibility(View.VISIBLE);
				}
			}
		};
		client = new AsyncHttpClient();
		// Timeout in milliseconds, so each request gives up after 20 seconds; the same value is
		// used by every request method here.
		client.setTimeout(20000);
		client.setSSLSocketFactory(D.getSSLSocketFactory());
		client.post(url, params, handler);
	}
	
	private void basicInit(){
		// Only the first entry of grab_msg is read; an empty array makes get(0) throw.
		final JsonObject basic = basicData.get(0).getAsJsonObject();

		customerphone = basic.get("vipphone").getAsString();
		
		text_id.setText(basic.get("tid").getAsString());
		text_shopname.setText(D.decode(basic.get("deprtmentname").getAsString()));
		text_guidename.setText(D.decode(basic.get("opername").getAsString()));
		// An empty operphone shows a waiting-for-acceptance placeholder; the tap-to-call listener
		// below is attached only when the number is present.
		text_guidephone.setText(basic.get("operphone").getAsString().equals("") ? "等待接单" : basic.get("operphone").getAsString());
		text_orderdate.setText(basic.get("releasedate").getAsString());
		text_customername.setText(D.decode(basic.get("vipname").getAsString()));
		text_address.setText(D.decode(basic.get("shipaddress").getAsString()));
		text_remark.setText(D.decode(basic.get("remark").getAsString()));
		// Amounts are shown through Double's default formatting, so 12.5 shows as "¥ 12.5" and 12
		// shows as "¥ 12.0".
		text_total.setText("¥ " + basic.get("money").getAsDouble());
		text_shopin.setText("¥ " + basic.get("deptmoney").getAsDouble());
		text_selfin.setText("¥ " + basic.get("opermoney").getAsDouble());

		if(!basic.get("operphone").getAsString().equals("")){
			text_guidephone.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					AlertDialog.Builder alert = new AlertDialog.Builder(Rush_List_Detail.this);
					alert.setMessage("是否拨打 " + basic.get("operphone").getAsString() + " ？");
					alert.setPositiveButton("拨打", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// ACTION_CALL dials at once without the dialer screen and needs the
							// CALL_PHONE permission on Android.
							Intent intent = new Intent("android.intent.action.CALL",
									 Uri.parse("tel:" + basic.get("operphone").getAsString()));  
							startActivity(intent);
						}
					});
					alert.setNegativeButton("取消", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					if(!isFinishing()) alert.show();
				}
			});
		}
	}
	
	private void itemsInit(){
		// The adapter is refreshed first and the list is revealed about 200 ms later through the
		// timer's onFinish.
		adapter.notifyDataSetChanged();
		// The tick interval equals the total time, so onFinish runs once and nothing happens in
		// onTick.
		new CountDownTimer(200, 200) {
			@Override
			public void onTick(long millisUntilFinished) {
			}
			@Override
			public void onFinish() {
				list.setVisibility(View.VISIBLE);
			}
		}.start();
	}

	private void exprsInit(){
		// A response of "[{}]", a single empty object, is treated as no express record, and the
		// panel fields and listeners are then left untouched.
		if(exprsData != null && !exprsData.toString().equals("[{}]")){
			final JsonObject data = exprsData.get(0).getAsJsonObject();
			text_exprsname.setText(D.decode(data.get("name").getAsString()));
			text_exprscode.setText(data.get("code").getAsString());
			// Ion loads the two image URLs straight into the waybill and package image views.
			Ion.with(image_exprs).load(data.get("img1").getAsString());
			Ion.with(image_packs).load(data.get("img2").getAsString());
			text_track.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String com = data.get("companycode").getAsString();
					String num = data.get("code").getAsString();
					String name = D.decode(data.get("name").getAsString());
					// Tracking needs the company code, the waybill number and the decoded name; if
					// any of them is empty, a toast is shown instead of opening
					// LogisticsTrackingActivity.
					if (TextUtils.isEmpty(num) || TextUtils.isEmpty(com) || TextUtils.isEmpty(name)) {
						Toast.makeText(Rush_List_Detail.this, "快递单号有误", Toast.LENGTH_SHORT).show();
					} else {
						LogisticsTrackingActivity.startActivity(Rush_List_Detail.this, com, num, name);
					}
				}
			});
			// The list order img1 then img2 matches gallery positions 0 and 1 used by the two
			// click listeners below.
			final ArrayList<String> images = new ArrayList<>();
			images.add(data.get("img1").getAsString());
			images.add(data.get("img2").getAsString());
			image_exprs.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goGalleryActivity(0, images);
				}
			});
			image_packs.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goGalleryActivity(1, images);
				}
			});
		}
	}
	
//获取同事列表
	private void getGuideData(){
		// The dialog cannot be cancelled; it is shown in onStart and dismissed in onFinish, so it
		// stays up for the whole request.
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setCancelable(false);
		progress.setMessage("正在获取同事列表...");

		// No tid is sent, because the colleague list is fetched for the department and not for the
		// order.
		params = D.getCommonParams(getApplicationContext());
		params.put("deptcode", deptcode);
		params.put("clientcode", clientcode);
		params.put("clientoperaterid", clientoperaterid);
		
		handler = new AsyncHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
				progress.show();
			}
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				if(D.getSingleKey(content, "Ret_flag").equals("1")){
					JsonParser parser = new JsonParser();
					JsonObject object = (JsonObject) parser.parse(content);
					// The name_msg array goes to showGuideAlert, where picking a name sends the
					// order.
					showGuideAlert(object.get("name_msg").getAsJsonArray());
				} else {
					onFailure(null, D.decode(D.getSingleKey(content, "Ret_msg")));
				}
			}
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				AlertDialog.Builder alert = new AlertDialog.Builder(Rush_List_Detail.this);
				alert.setCancelable(false);
				alert.setMessage(error != null ? error.getLocalizedMessage() : content);
				alert.setPositiveButton("重试", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retrying calls the whole method again, so a new progress dialog and a
						// new client are built.
						getGuideData();
					}
				});
				alert.setNegativeButton("取消", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				if(!isFinishing()) alert.show();
			}
			@Override
			public void onFinish() {
				super.onFinish();
				progress.dismiss();
			}
		};
		client = new AsyncHttpClient();
		client.setTimeout(20000);
		client.setSSLSocketFactory(D.getSSLSocketFactory());
		client.post(API.GET_DEPT_SHIFT_OPER, params, handler);
	}

//转给同事
	private void sendOrderData(final String operid){
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setCancelable(false);
		progress.setMessage("正在将订单转给同事...");

		params = D.getCommonParams(getApplicationContext());
		params.put("deptcode", deptcode);
		params.put("clientcode", clientcode);
		params.put("clientoperaterid", clientoperaterid);
		params.put("tid", getIntent().getStringExtra("TID"));
		params.put("operid", operid);
		
		handler = new AsyncHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
				progress.show();
			}
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				if(D.getSingleKey(content, "Ret_flag").equals("1")){
					AlertDialog.Builder alert = new AlertDialog.Builder(Rush_List_Detail.this);
					alert.setCancelable(false);
					alert.setMessage("订单已成功转给同事！");
					alert.setPositiveButton("确定", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// After a successful hand-over the screen returns RESULT_OK and closes
							// instead of staying on this order.
							setResult(RESULT_OK);
							finish();
						}
					});
					if(!isFinishing()) alert.show();
				} else {
					onFailure(null, D.decode(D.getSingleKey(content, "Ret_msg")));
				}
			}
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				AlertDialog.Builder alert = new AlertDialog.Builder(Rush_List_Detail.this);
				alert.setCancelable(false);
				alert.setMessage(error != null ? error.getLocalizedMessage() : content);
				alert.setPositiveButton("重试", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The retry keeps the same operid that was picked.
						sendOrderData(operid);
					}
				});
				alert.setNegativeButton("取消", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				if(!isFinishing()) alert.show();
			}
			@Override
			public void onFinish() {
				super.onFinish();
				progress.dismiss();
			}
		};
		client = new AsyncHttpClient();
		client.setTimeout(20000);
		client.setSSLSocketFactory(D.getSSLSocketFactory());
		client.post(API.SAV_DEPT_SHIFT, params, handler);
	}
	
	private void showInputAlert(){
		// The input view comes from the message layout; its field holds the barcode typed by hand.
		View view = LayoutInflater.from(Rush_List_Detail.this).inflate(R.layout.message_activity_alert, null, false);
		final EditText input = (EditText) view.findViewById(R.id.input_saysomething);
		input.setHint("请输入条码...");
		AlertDialog.Builder alert = new AlertDialog.Builder(Rush_List_Detail.this);
		alert.setCancelable(false);
		alert.setView(view);
		alert.setMessage("手工配货");
		alert.setPositiveButton("确定", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// All spaces are removed before sending, so " 6901 234 " becomes "6901234"; an
				// entry made only of spaces turns into an empty string, which acceptThat rejects.
				acceptThat(input.getText().toString().replace(" ", ""));
			}
		});
		alert.setNegativeButton("取消", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		if(!isFinishing())alert.show();
	}
	
	private void showGuideAlert(JsonArray data){
		// The names and codes are parallel lists filled in the same order, so the index of the
		// tapped name selects its operid.
		final ArrayList<String> guide_names = new ArrayList<String>();
		final ArrayList<String> guide_codes = new ArrayList<String>();
		for (JsonElement element : data) {
			guide_names.add(D.decode(element.getAsJsonObject().get("name").getAsString()));
			guide_codes.add(element.getAsJsonObject().get("operid").getAsString());
		}
		final String[] items = guide_names.toArray(new String[guide_names.size()]);
		AlertDialog.Builder alert = new AlertDialog.Builder(Rush_List_Detail.this);
		alert.setItems(items, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendOrderData(guide_codes.get(which));
			}
		});
		if(!isFinishing()) alert.show();
	}
	
//合单提示
	private void showCombineAlert(JsonArray data){
		// tids holds the mergeable order ids and tids_temp their display labels at the same
		// indexes; tids_ok is the selection and always starts with this screen's TID.
		final ArrayList<String> tids = new ArrayList<String>();
		final ArrayList<String> tids_temp = new ArrayList<String>();
		final ArrayList<String> tids_ok = new ArrayList<String>();
		tids_ok.add(getIntent().getStringExtra("TID"));
		for (JsonElement element : data) {
			tids.add(element.getAsJsonObject().get("tid").getAsString());
			tids_temp.add(element.getAsJsonObject().get("tid").getAsString() + 
					"\n" + D.decode(element.getAsJsonObject().get("address").getAsString()));
		}
		// Each label is the order id, a line break and the decoded address; the checked array
		// starts all false, so only the current order is selected at first.
		final CharSequence[] items = tids_temp.toArray(new CharSequence[tids.size()]);
		final boolean[] checked = new boolean[tids.size()];
		AlertDialog.Builder alert = new AlertDialog.Builder(Rush_List_Detail.this);
		alert.setTitle("请选择合并发运的订单...");
		alert.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				if(isChecked) tids_ok.add(tids.get(which));
				// remove(Object) drops the first equal id, which undoes an earlier add for the
				// same row.
				if(!isChecked) tids_ok.remove(tids.get(which));
			}
		});
		alert.setPositiveButton("确定", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The list's toString is turned into a comma list, so ["A", "B", "C"] prints as
				// "[A, B, C]" and becomes "A,B,C"; spaces inside the ids are removed as well.
				goDeliverActivity(tids_ok.toString().replace("[", "").replace("]", "").replace(" ", ""));
			}
		});
		alert.setNegativeButton("跳过", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Skipping throws away any ticked orders and ships only the current TID.
				tids_ok.clear();
				tids_ok.add(getIntent().getStringExtra("TID"));
				goDeliverActivity(tids_ok.toString().replace("[", "").replace("]", "").replace(" ", ""));
			}
		});
		if(!isFinishing()) alert.show();
	}
	
	private void checkCanDeliver(){
		// Sums "amount" and "checkamount" over every item, so itemsData must be set before this
		// runs.
		int total = 0, check = 0;
		for (JsonElement element : itemsData) {
			total += element.getAsJsonObject().get("amount").getAsInt();
			check += element.getAsJsonObject().get("checkamount").getAsInt();
		}
		// For example, items (amount 2, checked 2) and (amount 3, checked 1) give total 5 and
		// check 3, so the state is 1. An empty item list gives 0 and 0 and moves to state 2.
		if(check < total){
			TYPE = 1;
		} else {
			TYPE = 2;
		}
		viewControll();
	}
	
	private void checkCanCombine(){
		// On success this shows the merge chooser; on a server error or a network failure it ships
		// only this order.
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setCancelable(false);
		progress.setMessage("正在获取可合并订单...");

		params = D.getCommonParams(getApplicationContext());
		params.put("deptcode", deptcode);
		params.put("clientcode", clientcode);
		params.put("clientoperaterid", clientoperaterid);
		params.put("tid", getIntent().getStringExtra("TID"));
		
		handler = new AsyncHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
				progress.show();
			}
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				if(D.getSingleKey(content, "Ret_flag").equals("1")){
					JsonParser parser = new JsonParser();
					// merge_msg holds the other orders that can be shipped together with this one.
					JsonArray data = ((JsonObject) parser.parse(content)).get("merge_msg").getAsJsonArray();
					showCombineAlert(data);
				} else {
					// A non-"1" flag goes to the single-argument onFailure, which falls back to
					// shipping only this order with no error dialog.
					onFailure(null);
				}
			}
			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);
				goDeliverActivity(getIntent().getStringExtra("TID"));
			}
			@Override
			public void onFinish() {
				super.onFinish();
				progress.dismiss();
			}
		};
		client = new AsyncHttpClient();
		client.setTimeout(20000);
		client.setSSLSocketFactory(D.getSSLSocketFactory());
		client.post(API.GET_CAN_MERGE_GRAB, params, handler);
	}
	
	/**
	 * Each call replaces the visibility and click listeners for the current TYPE; the two checks
	 * after the switch then override the per-case settings to hide the express panels when there
	 * is no express data and the menu when ARGS is 1.
	 */
	private void viewControll(){
		switch(TYPE){
		case 0: //可以抢单
			image_menu.setVisibility(View.GONE);
			hint.setVisibility(View.GONE);
			hand.setVisibility(View.GONE);
			confirm.setVisibility(View.VISIBLE); //接单
			confirm.setText("接单");
			confirm.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					acceptThis();
				}
			});
			try {
				// Characters 3 to 6 become asterisks, so 13812345678 shows as 138****5678.
				// A null number or one shorter than 7 characters throws here, and the
				// view then keeps whatever text it already had.
				text_customerphone.setText(customerphone.substring(0, 3) + "****" + customerphone.substring(7));
			} catch (Exception e) {
				//号码过短时不打码
			}
			// The call listener is removed so a masked number cannot be dialled before the order
			// is accepted.
			text_customerphone.setOnClickListener(null);
			break;
		case 1: //已抢单，未配货
			// The colleague switch is offered only until the first successful distribution clears
			// canChangeGuide.
			image_menu.setVisibility(canChangeGuide ? View.VISIBLE : View.GONE);
			hint.setVisibility(View.VISIBLE);
			hand.setVisibility(View.VISIBLE);
			confirm.setVisibility(View.VISIBLE); //扫码配货
			confirm.setText("扫码配货");
			confirm.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					goScanActivity();
				}
			});
			hand.setText("手工配货");
			hand.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					showInputAlert();
				}
			});
			// Once accepted, the full number is shown and tapping it asks whether to call.
			text_customerphone.setText(customerphone);
			text_customerphone.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					AlertDialog.Builder alert = new AlertDialog.Builder(Rush_List_Detail.this);
					alert.setMessage("是否拨打 " + customerphone + " ？");
					alert.setPositiveButton("拨打", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent("android.intent.action.CALL",
									 Uri.parse("tel:" + customerphone));  
							startActivity(intent);
						}
					});
					alert.setNegativeButton("取消", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					if(!isFinishing()) alert.show();
				}
			});
			break;
		case 2: //已经配货完毕
			image_menu.setVisibility(View.GONE);
			hint.setVisibility(View.GONE);
			// In state 2 the secondary button becomes the ship action and the scan button is
			// hidden.
			hand.setVisibility(View.VISIBLE);
			confirm.setVisibility(View.GONE);
			hand.setText("发运");
			hand.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Shipping first asks the server for orders that can be merged before opening
					// Rush_Deliver.
					checkCanCombine();
				}
			});
			text_customerphone.setText(customerphone);
			text_customerphone.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					AlertDialog.Builder alert = new AlertDialog.Builder(Rush_List_Detail.this);
					alert.setMessage("是否拨打 " + customerphone + " ？");
					alert.setPositiveButton("拨打", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent("android.intent.action.CALL",
									 Uri.parse("tel:" + customerphone));  
							startActivity(intent);
						}
					});
					alert.setNegativeButton("取消", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					if(!isFinishing()) alert.show();
				}
			});
			break;
		case 3: //已发运
		case 4: //待接单
			// States 3 and 4 hide every action and show the express panels, which the check after
			// the switch hides again when exprsData is empty or "[{}]".
			image_menu.setVisibility(View.GONE);
			bottom.setVisibility(View.GONE);
			exprsi.setVisibility(View.VISIBLE);
			exprsp.setVisibility(View.VISIBLE);
			text_customerphone.setText(customerphone);
			text_customerphone.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					AlertDialog.Builder alert = new AlertDialog.Builder(Rush_List_Detail.this);
					alert.setMessage("是否拨打 " + customerphone + " ？");
					alert.setPositiveButton("拨打", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent("android.intent.action.CALL",
									 Uri.parse("tel:" + customerphone));  
							startActivity(intent);
						}
					});
					alert.setNegativeButton("取消", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					if(!isFinishing()) alert.show();
				}
			});
			break;
		}
		// The same "[{}]" test as in exprsInit and getItemCount, so a single empty express object
		// counts as no express record.
		if(exprsData == null || exprsData.toString().equals("[{}]")){
			exprsi.setVisibility(View.GONE);
			exprsp.setVisibility(View.GONE);
		}
		// ARGS 1 always hides the colleague switch, whatever the state.
		if(ARGS == 1){
			image_menu.setVisibility(View.GONE);
		}
	}
	
//接单
	private void acceptThis(){
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setCancelable(false);
		progress.setMessage("正在接单...");

		params = D.getCommonParams(getApplicationContext());
		params.put("deptcode", deptcode);					
		params.put("clientcode", clientcode);					
		params.put("clientoperaterid", clientoperaterid);
		params.put("tid", getIntent().getStringExtra("TID"));
		
		handler = new AsyncHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
				progress.show();
			}
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				if(D.getSingleKey(content, "Ret_flag").equals("1")){
					TYPE = 1;
					// The adapter hides the badges in state 0, so the rows must be rebound after
					// TYPE changes.
					itemsInit();
					checkCanDeliver();
				} else {
					onFailure(null, D.decode(D.getSingleKey(content, "Ret_msg")));
				}
			}
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				AlertDialog.Builder alert = new AlertDialog.Builder(Rush_List_Detail.this);
				alert.setCancelable(false);
				alert.setMessage(error != null ? error.getLocalizedMessage() : content);
				alert.setPositiveButton("重试", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						acceptThis();
					}
				});
				alert.setNegativeButton("退出", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				if(!isFinishing()) alert.show();
			}
			@Override
			public void onFinish() {
				super.onFinish();
				progress.dismiss();
			}
		};
		client = new AsyncHttpClient();
		client.setTimeout(20000);
		client.setSSLSocketFactory(D.getSSLSocketFactory());
		client.post(API.SAV_ACCEPT, params, handler);
	}
	
//抢单配货
	private void acceptThat(final String str){
		// A null or empty barcode is rejected locally with a dialog, and no request is made.
		if(str == null || str.equals("")){
			AlertDialog.Builder alert = new AlertDialog.Builder(Rush_List_Detail.this);
			alert.setMessage("条码无效");
			alert.setPositiveButton("确定", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			if(!isFinishing()) alert.show();
			return;
		}
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setCancelable(false);
		progress.setMessage("正在配货...");

		params = D.getCommonParams(getApplicationContext());
		params.put("deptcode", deptcode);					
		params.put("clientcode", clientcode);					
		params.put("clientoperaterid", clientoperaterid);
		params.put("tid", getIntent().getStringExtra("TID"));
		params.put("str", str);
		
		handler = new AsyncHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
				progress.show();
			}
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				if(D.getSingleKey(content, "Ret_flag").equals("1")){
					// The first successful distribution turns off the colleague switch for the
					// rest of this screen's life.
					canChangeGuide = false;
					JsonParser parser = new JsonParser();
					JsonObject object = (JsonObject) parser.parse(content);
					// The server returns the updated item list with new checkamount values, which
					// replaces itemsData before the state is checked again.
					itemsData = object.get("ware_msg").getAsJsonArray();
					itemsInit();
					checkCanDeliver();
				} else {
					onFailure(null, D.decode(D.getSingleKey(content, "Ret_msg")));
				}
			}
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				AlertDialog.Builder alert = new AlertDialog.Builder(Rush_List_Detail.this);
				alert.setCancelable(false);
				alert.setMessage(error != null ? error.getLocalizedMessage() : content);
				alert.setPositiveButton("重试", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						acceptThat(str);
					}
				});
				alert.setNegativeButton("取消", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				if(!isFinishing()) alert.show();
			}
			@Override
			public void onFinish() {
				super.onFinish();
				progress.dismiss();
			}
		};
		client = new AsyncHttpClient();
		client.setTimeout(20000);
		client.setSSLSocketFactory(D.getSSLSocketFactory());
		client.post(API.SCAN_DISTRIBUTION, params, handler);
	}
	
	private void goScanActivity(){
		Intent intent = new Intent(Rush_List_Detail.this, CodeScanner.class);
		// The scanner is started with TYPE 1 and request code 0, and its result is handled in
		// onActivityResult.
		intent.putExtra("TYPE", 1);
		startActivityForResult(intent, 0);
	}
	
	private void goRushOrderActivity(){
		Intent intent = new Intent(Rush_List_Detail.this, Rush_Mine.class);
		startActivity(intent);
	}
	
	/**
	 * tid may be a single id or a comma list from showCombineAlert; request code 1 brings the
	 * result back to onActivityResult.
	 */
	private void goDeliverActivity(String tid){
		Intent intent = new Intent(Rush_List_Detail.this, Rush_Deliver.class);
		intent.putExtra("TID", tid);
		intent.putExtra("TYPE", 0);
		intent.putExtra("CALL", 0);
		startActivityForResult(intent, 1); //发运后返回详情页回调
	}
	
	private void goGalleryActivity(int position, ArrayList<String> images) {
		Intent intent = new Intent(Rush_List_Detail.this, FullScreenImageGalleryActivity.class);
		// position picks which image in the list the gallery opens first.
		intent.putExtra("position", position);
		intent.putStringArrayListExtra("images", images);
		startActivity(intent);
	}
	
	/**
	 * The adapter keeps no copy of the data; it reads the activity's itemsData and TYPE at bind
	 * time, so notifyDataSetChanged must follow any change to either.
	 */
	private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder>{
		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.account_rush_list_detail_item, parent, false);
			return new ItemViewHolder(view);
		}
		@Override
		public void onBindViewHolder(ItemViewHolder holder, int position) {
			// Each row reads specification, amount, checkamount, price, colorname, size and
			// imgurl, and the spaces in the image URL are removed.
			final JsonObject temp = itemsData.get(position).getAsJsonObject();
			String code = temp.get("specification").getAsString();
			int amount = temp.get("amount").getAsInt();
			int checked = temp.get("checkamount").getAsInt();
			double price = temp.get("price").getAsDouble();
			String color = D.decode(temp.get("colorname").getAsString()) + "/" + temp.get("size").getAsString();
			final String pic = temp.get("imgurl").getAsString().replace(" ", "");
			String state;
			int colorRes; Drawable drawableRes;
			// The badge depends on the checked count: 0 shows not distributed in grey, equal to
			// amount shows distributed in green, and any other count shows blue with the number,
			// so amount 3 with checked 1 shows the one-piece partial label.
			if(checked == 0){ //未配货
				colorRes = getResources().getColor(R.color.grey_600);
				drawableRes = getResources().getDrawable(R.drawable.left_time_border_offline);
				state = "未配货";
			} else if(checked == amount) { //已配货
				colorRes = getResources().getColor(R.color.green_600);
				drawableRes = getResources().getDrawable(R.drawable.left_time_border_online);
				state = "已配货";
			} else { //配部分件货
				colorRes = getResources().getColor(R.color.light_blue_600);
				drawableRes = getResources().getDrawable(R.drawable.left_time_border_once);
				state = "已配货" + checked + "件";
			}
			// States 3 and 4 replace the count-based badge with shipped or awaiting labels,
			// whatever the counts are.
			if(TYPE == 3){
				colorRes = getResources().getColor(R.color.grey_600);
				drawableRes = getResources().getDrawable(R.drawable.left_time_border_offline);
				state = "已发运";
			} else if(TYPE == 4) {
				colorRes = getResources().getColor(R.color.light_blue_600);
				drawableRes = getResources().getDrawable(R.drawable.left_time_border_once);
				state = "待接单";
			}
			holder.code.setText("款号：" + code);
			holder.amount.setText("数量：" +amount);
			holder.price.setText("价格：¥ " + price);
			holder.color.setText("颜色/尺码：" + color);
			// An empty image URL skips loading; tapping the picture still opens the gallery with
			// that one URL.
			if(!pic.equals("")) U.displayActivityImage(holder.pic, pic);
			holder.state.setText(state);
			holder.state.setTextColor(colorRes);
			holder.state.setBackgroundDrawable(drawableRes);
			// Badges are hidden in state 0, before the order is accepted.
			holder.state.setVisibility(TYPE == 0 ? View.GONE : View.VISIBLE);
			holder.pic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<String> images = new ArrayList<String>();
					images.add(pic);
					goGalleryActivity(0, images);
				}
			});
		}
		@Override
		public int getItemCount() {
			// A null list or the "[{}]" single empty object gives zero rows; otherwise the row
			// count is the array size.
			return (itemsData != null && !itemsData.toString().equals("[{}]")) ?
			itemsData.size() : 0;
		}
	}
	
	/**
	 * Caches the row's views once per inflated row so onBindViewHolder does no lookups.
	 */
	private class ItemViewHolder extends RecyclerView.ViewHolder{
		private TextView code, amount, price, color, state;
		private ImageView pic;
		public ItemViewHolder(View itemView) {
			super(itemView);
			code = (TextView) itemView.findViewById(R.id.code);
			amount = (TextView) itemView.findViewById(R.id.amount);
			price = (TextView) itemView.findViewById(R.id.price);
			color = (TextView) itemView.findViewById(R.id.color);
			state = (TextView) itemView.findViewById(R.id.stat);
			pic = (ImageView) itemView.findViewById(R.id.image);
		}
	}
	
}
