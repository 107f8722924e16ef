/*
 * Shows a list of members to book appointments with for one date, lets the user tick some of them,
 * and sends the ticked members to the server with an optional note. onCreate reads the department,
 * the client codes and the date, then dataInit posts the list request. A successful reply goes
 * through makeData and listInit into the RecyclerView. Each member's row keeps its tick state as
 * "0" or "1" in its map, and the vipcodes list tracks the ticked codes. The filter screen sends
 * its choices back through onActivityResult, which reloads the list with those conditions. The OK
 * button opens showUpdateAlert, which passes the joined codes and note to updateRemote.
 */
package com.lanvavex.shoppingguide.Stuff;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.Customer.main.dynamic.CustomerDynamic;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.lanvavex.shoppingguide.Utils.T;
import com.lanvavex.shoppingguide.View.OutterScrollView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppointmentCreator extends AppCompatActivity{
	
	/**
	 * Comes from the launching intent's "DEPT" extra and is sent as "deptcode" with both requests.
	 */
	private String deptcode;
	/**
	 * This value and clientoperaterid come from the "SelectedCompanyInfo" store and are sent with
	 * every request this screen makes.
	 */
	private String clientcode;
	private String clientoperaterid;
	/**
	 * The appointment day, taken from the "date" extra and sent as "day". toolbarInit reads the
	 * month from characters 4–5 and the day from characters 6–7, so it must have at least 8
	 * characters.
	 */
	private String date;
	
	/**
	 * dataInit and updateRemote both reassign these three request fields, so after any call they
	 * belong to the most recent request.
	 */
	private RequestParams params;
	private AsyncHttpClient client;
	private AsyncHttpResponseHandler handler;
	
	private TextView text_title;
	private ImageView image_goback;
	private ImageView image_filter;
	private AVLoadingIndicatorView indicator;
	private OutterScrollView layout_content;
	private RecyclerView list;
	private RelativeLayout layout_selectall;
	private CheckBox check_selectall;
	private TextView hint_nodata;
	private Button button_ok;
	private ListAdapter adapter;
	
	/**
	 * One map per member row, built by makeData. The "selected" key holds "0" or "1" and is what
	 * the adapter reads when it binds a row.
	 */
	private List<Map<String, String>> data;
	/**
	 * Codes of the ticked members, in the order they were ticked. The row check listener adds and
	 * removes codes, and listInit and the select-all box reset the list.
	 */
	private List<String> vipcodes = new ArrayList<>();
	
	/**
	 * Filter state passed to the filter screen and refreshed from its result. The three strings
	 * default to 30, 1 and 365 and are sent as saledays, saleamouat and birthday once a filter has
	 * been applied.
	 */
	private int filter_template = 0;
	private String filter_last = "30";
	private String filter_num = "1";
	private String filter_birth = "365";
	/**
	 * Each name, code and check array stays null until the filter screen returns a result. Only
	 * the code arrays are sent to the server.
	 */
	private CharSequence[] filter_levels_names;
	private CharSequence[] filter_levels_codes;
	private boolean[] filter_levels_check;
	private CharSequence[] filter_brands_names;
	private CharSequence[] filter_brands_codes;
	private boolean[] filter_brands_check;
	private CharSequence[] filter_season_names;
	private CharSequence[] filter_season_codes;
	private boolean[] filter_season_check;
	private CharSequence[] filter_myears_names;
	private CharSequence[] filter_myears_codes;
	private boolean[] filter_myears_check;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SysApplication.getInstance().removeActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views must be looked up before toolbarInit and dataInit run, because both of them
		// use these fields.
		setContentView(R.layout.stuff_appointmentcreator);
		SysApplication.getInstance().addActivity(this);
		
		text_title = (TextView) findViewById(R.id.text_title);
		image_goback = (ImageView) findViewById(R.id.action_goBack);
		image_filter = (ImageView) findViewById(R.id.action_pos1);
		indicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);
		layout_content = (OutterScrollView) findViewById(R.id.layout_content);
		layout_selectall = (RelativeLayout) findViewById(R.id.layout_selectall);
		check_selectall = (CheckBox) findViewById(R.id.check_selectall);
		button_ok = (Button) findViewById(R.id.button_ok);
		hint_nodata = (TextView) findViewById(R.id.hint_nodata);
		list = (RecyclerView) findViewById(R.id.list);
		
		list.setLayoutManager(new LinearLayoutManager(this));
		list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
	    .colorResId(R.color.dividercolor)
	    .sizeResId(R.dimen.dividersize)
	    .build());
		
		deptcode = getIntent().getStringExtra("DEPT");
		clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
		clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
		date = getIntent().getStringExtra("date");
	
		toolbarInit();
		// The first load passes isDefault true, so the still-null filter codes are turned into
		// strings but never sent.
		dataInit(true, filter_last, filter_num, filter_birth, filter_levels_codes, filter_brands_codes, filter_season_codes, filter_myears_codes);
		controllerInit();
	}

	private void toolbarInit() {
		// The title is built from substrings of the date string, so a date with fewer than 8
		// characters throws here.
		String month = date.substring(4, 6);
		String day = date.substring(6, 8);
		text_title.setText(month + "月" + day + "日会员预约");
		image_goback.setVisibility(View.VISIBLE);
		image_goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		image_filter.setVisibility(View.VISIBLE);
		image_filter.setImageResource(R.drawable.setlevel);
		image_filter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goAppointmentFilter();
			}
		});
	}

	/**
	 * Posts the list request. The varargs must hold four arrays in the order levels, brands,
	 * seasons, years, because they are read by index 0 to 3.
	 */
	private void dataInit(boolean isDefault, String day, String amount, String birth, CharSequence[]... codesAll) {
		CharSequence[] levelscode = codesAll[0];
		CharSequence[] brandscode = codesAll[1];
		CharSequence[] seasoncode = codesAll[2];
		CharSequence[] myearscode = codesAll[3];

		// Arrays.toString gives "[A, B]", and stripping the brackets and spaces leaves "A,B". A
		// null array gives "null", and an empty one gives "".
		String levelsstr = Arrays.toString(levelscode).replace("[", "").replace("]", "").replace(" ", "");
		String brandsstr = Arrays.toString(brandscode).replace("[", "").replace("]", "").replace(" ", "");
		String seasonstr = Arrays.toString(seasoncode).replace("[", "").replace("]", "").replace(" ", "");
		String myearsstr = Arrays.toString(myearscode).replace("[", "").replace("]", "").replace(" ", "");

		// Filter conditions joined with the "{|}" separator
		String condition = "";
		// For example, with the defaults and brands A,B this builds
		// "saledays:30{|}saleamouat:1{|}trade:A,B{|}season:…{|}birthday:365".
		condition += ("saledays:" + day);
		condition += ("{|}saleamouat:" + amount);
		condition += ("{|}trade:" + brandsstr);
		condition += ("{|}season:" + seasonstr);
		condition += ("{|}date1:" + myearsstr);
		condition += ("{|}grade:" + levelsstr);
		condition += ("{|}birthday:" + birth);

		params = D.getCommonParams(getApplicationContext());
		params.put("deptcode", deptcode);
		params.put("clientcode", clientcode);
		params.put("clientoperaterid", clientoperaterid);
		params.put("day", date);
		// The condition string is sent only on reloads after a filter result, where isDefault is
		// false.
		if(!isDefault) {
			params.put("str", condition);
		}
		
		handler = new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				indicator.setVisibility(View.VISIBLE);
				layout_content.setVisibility(View.GONE);
				button_ok.setVisibility(View.GONE);
				hint_nodata.setVisibility(View.GONE);
			}
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				// Ret_flag is read from the raw response, but the list body is parsed only after
				// D.decode.
				if(D.getSingleKey(content, "Ret_flag").equals("1")) {
					layout_content.setVisibility(View.VISIBLE);
					button_ok.setVisibility(View.VISIBLE);
					hint_nodata.setVisibility(View.GONE);
					JsonParser parser = new JsonParser();
					JsonObject object = (JsonObject) parser.parse(D.decode(content));
					makeData(object.get("BespeakInfo_msg").getAsJsonArray());
				}
				else {
					// Any reply whose Ret_flag is not "1" is handled like a network failure, so
					// the "no data" hint is shown instead of the list.
					onFailure(null);
				}
			}
			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);
				layout_content.setVisibility(View.GONE);
				button_ok.setVisibility(View.GONE);
				hint_nodata.setVisibility(View.VISIBLE);
			}
			@Override
			public void onFinish() {
				super.onFinish();
				indicator.setVisibility(View.GONE);
			}
		};
		client = new AsyncHttpClient();
		client.setSSLSocketFactory(D.getSSLSocketFactory());
		// The timeout is 20000, so the request is given up after about 20 seconds.
		client.setTimeout(20000);
		client.post(API.GET_VIP_BESPEAKLIST, params, handler);
	}

	private void controllerInit() {
		button_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUpdateAlert();
			}
		});
		layout_selectall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the select-all row toggles the box, and that runs the checked-change
				// listener below.
				check_selectall.setChecked(!check_selectall.isChecked());
			}
		});
		check_selectall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking the box clears vipcodes and then marks every row "1". When the rows are
				// bound again, any box whose state changes runs the row listener, which is how the
				// ticked codes are collected.
				if(isChecked) {
					vipcodes = new ArrayList<String>();
					selectAll("1");
				}
				else {
					// Unchecking marks every row "0", empties the code list and disables OK.
					selectAll("0");
					vipcodes = new ArrayList<String>();
					button_ok.setEnabled(false);
				}
			}
		});
	}

	/**
	 * Asks for an optional note and then submits the ticked members. Confirm sends the note, skip
	 * sends an empty note, and cancel just closes the dialog.
	 */
	private void showUpdateAlert() {
		View view = LayoutInflater.from(this).inflate(R.layout.message_activity_alert, null);
		final EditText input_saysomething = (EditText) view.findViewById(R.id.input_saysomething);
		input_saysomething.setHint("请输入备注...");
		// The length filter already stops typing past 70 characters. The check in the confirm
		// handler is a second guard that warns and reopens this dialog.
		input_saysomething.setFilters(new InputFilter[] {new InputFilter.LengthFilter(70)});
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		alert.setView(view);
		alert.setMessage("请输入预约备注");
		alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (input_saysomething.getText().toString().length() > 70) {
					AlertDialog.Builder alert = new AlertDialog.Builder(AppointmentCreator.this);
					alert.setCancelable(false);
					alert.setMessage("预约备注不能超过70字！");
					alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							showUpdateAlert();
						}
					});
					if (!isFinishing()) {
						alert.show();
					}
				} else {
					// vipcodes.toString() gives "[a, b]", which is joined into "a,b" before it is
					// sent as "vipcode".
					updateRemote(vipcodes.toString().replace("[", "").replace("]", "").replace(" ", ""), input_saysomething.getText().toString());
				}
			}
		});
		alert.setNeutralButton("跳过", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateRemote(vipcodes.toString().replace("[", "").replace("]", "").replace(" ", ""), "");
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
		// Open the keyboard shortly after the dialog is shown
		new CountDownTimer(100, 100) {
			@Override
			public void onTick(long millisUntilFinished) {}
			@Override
			public void onFinish() {
				A.showKeyboard(input_saysomething);
			}
		}.start();
	}

	/**
	 * Every field is read with getAsString, so each element must carry all thirteen keys. Every
	 * row starts unticked.
	 */
	private void makeData(JsonArray array) {
		data = new ArrayList<>();
		for(JsonElement element : array) {
			Map<String, String> map = new HashMap<>();
			JsonObject object = element.getAsJsonObject();
			
			map.put("selected", "0");
			map.put("vipcode", object.get("vipcode").getAsString());
			map.put("avatar", object.get("vipimg").getAsString());
			map.put("name", object.get("vipname").getAsString());
			map.put("level", object.get("gradename").getAsString());
			map.put("buycount", object.get("probability").getAsString());
			map.put("age", object.get("vipage").getAsString());
			map.put("remark", object.get("vipmark").getAsString());
			map.put("consume", object.get("meansale").getAsString());
			map.put("onsale", object.get("meandis").getAsString());
			map.put("topup", object.get("ssmoney").getAsString());
			map.put("point", object.get("point").getAsString());
			map.put("profit", object.get("nsmoney").getAsString());
			map.put("card", object.get("poscount").getAsString());
			
			data.add(map);
		}
		// listInit runs only after all rows are built, so the adapter never sees a partly filled
		// list.
		listInit();
	}

	/**
	 * Replaces the adapter and clears all selection state, so a reload never keeps ticks from the
	 * previous list.
	 */
	private void listInit() {
		list.setVisibility(View.GONE);
		adapter = new ListAdapter();
		list.setAdapter(adapter);
		vipcodes = new ArrayList<String>();
		check_selectall.setChecked(false);
		button_ok.setEnabled(false);
		// Scroll back to the top before the list is shown again
		new CountDownTimer(50, 50) {
			@Override
			public void onTick(long millisUntilFinished) {}
			@Override
			public void onFinish() {
				layout_content.scrollTo(0, 0);
				list.setVisibility(View.VISIBLE);
			}
		}.start();
	}

	/**
	 * Only the "selected" values in the maps are changed here. The boxes change when
	 * notifyDataSetChanged makes the rows bind again.
	 */
	private void selectAll(String selected) {
		for(int i = 0; i < data.size(); i++) {
			Map<String, String> map = data.get(i);
			map.put("selected", selected);
			data.set(i, map);
		}
		adapter.notifyDataSetChanged();
	}

	private void goVipDynamic(String vipcode) {
		Intent intent = new Intent();
		intent.setClass(this, CustomerDynamic.class);
		intent.putExtra("VIPCODE", vipcode);
		startActivity(intent);
	}

	/**
	 * Sends the whole current filter state so the filter screen can show it as it was. Any result
	 * comes back in onActivityResult.
	 */
	private void goAppointmentFilter() {
		Intent intent = new Intent(this, AppointmentFilter.class);
		intent.putExtra("filter_template", filter_template);
		intent.putExtra("filter_last", filter_last);
		intent.putExtra("filter_num", filter_num);
		intent.putExtra("filter_birth", filter_birth);
		intent.putExtra("filter_levels_names", filter_levels_names);
		intent.putExtra("filter_levels_codes", filter_levels_codes);
		intent.putExtra("filter_levels_check", filter_levels_check);
		intent.putExtra("filter_brands_names", filter_brands_names);
		intent.putExtra("filter_brands_codes", filter_brands_codes);
		intent.putExtra("filter_brands_check", filter_brands_check);
		intent.putExtra("filter_season_names", filter_season_names);
		intent.putExtra("filter_season_codes", filter_season_codes);
		intent.putExtra("filter_season_check", filter_season_check);
		intent.putExtra("filter_myears_names", filter_myears_names);
		intent.putExtra("filter_myears_codes", filter_myears_codes);
		intent.putExtra("filter_myears_check", filter_myears_check);
		startActivityForResult(intent, 0);
	}

	/**
	 * Posts the joined member codes and the note for the date. A Ret_flag of "1" closes this
	 * screen, and otherwise the decoded Ret_msg is shown as a toast.
	 */
	private void updateRemote(String vipcodes, String memo) {
		final ProgressDialog dialog = new ProgressDialog(this);
		// The progress dialog cannot be cancelled by the user. It is shown in onStart and
		// dismissed in onFinish.
		dialog.setCancelable(false);
		dialog.setMessage("正在提交数据...");

		params = D.getCommonParams(getApplicationContext());
		params.put("deptcode", deptcode);
		params.put("clientcode", clientcode);
		params.put("clientoperaterid", clientoperaterid);
		params.put("day", date);
		params.put("vipcode", vipcodes);
		params.put("memomsg", memo);

		handler = new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				dialog.show();
			}
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				if(D.getSingleKey(content, "Ret_flag").equals("1")) {
					finish();
				}
				else {
					T.showShort(getApplicationContext(), D.getSingleKey(D.decode(content), "Ret_msg"));
				}
			}
			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);
				T.showShort(getApplicationContext(), "提交失败，请检查网络后重试");
			}
			@Override
			public void onFinish() {
				super.onFinish();
				dialog.dismiss();
			}
		};
		client = new AsyncHttpClient();
		client.setSSLSocketFactory(D.getSSLSocketFactory());
		client.setTimeout(20000);
		client.post(API.SAV_VIP_BESPEAK, params, handler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			filter_template = data.getIntExtra("filter_template", 0);
			filter_last = data.getStringExtra("filter_last");
			filter_num = data.getStringExtra("filter_num");
			filter_birth = data.getStringExtra("filter_birth");
			filter_levels_names = data.getCharSequenceArrayExtra("filter_levels_names");
			filter_levels_codes = data.getCharSequenceArrayExtra("filter_levels_codes");
			filter_levels_check = data.getBooleanArrayExtra("filter_levels_check");
			filter_brands_names = data.getCharSequenceArrayExtra("filter_brands_names");
			filter_brands_codes = data.getCharSequenceArrayExtra("filter_brands_codes");
			filter_brands_check = data.getBooleanArrayExtra("filter_brands_check");
			filter_season_names = data.getCharSequenceArrayExtra("filter_season_names");
			filter_season_codes = data.getCharSequenceArrayExtra("filter_season_codes");
			filter_season_check = data.getBooleanArrayExtra("filter_season_check");
			filter_myears_names = data.getCharSequenceArrayExtra("filter_myears_names");
			filter_myears_codes = data.getCharSequenceArrayExtra("filter_myears_codes");
			filter_myears_check = data.getBooleanArrayExtra("filter_myears_check");

			// If the result has no codes array under the usual key, the "CODES0" to "CODES3"
			// extras are read instead, in the same level, brand, season and year order.
			if(filter_levels_codes == null) {
				filter_levels_codes = data.getCharSequenceArrayExtra("CODES0");
			}
			if(filter_brands_codes == null) {
				filter_brands_codes = data.getCharSequenceArrayExtra("CODES1");
			}
			if(filter_season_codes == null) {
				filter_season_codes = data.getCharSequenceArrayExtra("CODES2");
			}
			if(filter_myears_codes == null) {
				filter_myears_codes = data.getCharSequenceArrayExtra("CODES3");
			}

			// Reloads with isDefault false, so the filter condition string is sent this time.
			dataInit(false, filter_last, filter_num, filter_birth, filter_levels_codes, filter_brands_codes, filter_season_codes, filter_myears_codes);
		}
	}

	private class ListViewHolder extends RecyclerView.ViewHolder {
		private CheckBox check_select;
		private ImageView image_avatar;
		private TextView text_name;
		private TextView text_level;
		private TextView text_buycount;
		private TextView text_age;
		private TextView text_remark;
		private TextView text_consume;
		private TextView text_onsale;
		private TextView text_topup;
		private TextView text_point;
		private TextView text_profit;
		private TextView text_card;
		private RelativeLayout layout_root;
		public ListViewHolder(View itemView) {
			super(itemView);
			check_select = (CheckBox) itemView.findViewById(R.id.check_select);
			image_avatar = (ImageView) itemView.findViewById(R.id.image_avatar);
			text_name = (TextView) itemView.findViewById(R.id.text_name);
			text_level = (TextView) itemView.findViewById(R.id.text_level);
			text_buycount = (TextView) itemView.findViewById(R.id.text_buycount);
			text_age = (TextView) itemView.findViewById(R.id.text_age);
			text_remark = (TextView) itemView.findViewById(R.id.text_remark);
			text_consume = (TextView) itemView.findViewById(R.id.text_consume);
			text_onsale = (TextView) itemView.findViewById(R.id.text_onsale);
			text_topup = (TextView) itemView.findViewById(R.id.text_topup);
			text_point = (TextView) itemView.findViewById(R.id.text_point);
			text_profit = (TextView) itemView.findViewById(R.id.text_profit);
			text_card = (TextView) itemView.findViewById(R.id.text_card);
			layout_root = (RelativeLayout) itemView.findViewById(R.id.layout_root);
			// With recycling turned off, each holder is used for only one bind, so a listener set
			// for one row is not carried over to another row.
			setIsRecyclable(false);
		}
	}

	private class ListAdapter extends RecyclerView.Adapter<ListViewHolder> {
		@Override
		public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.stuff_appointmentcreator_item, parent, false);
			return new ListViewHolder(view);
		}
		@Override
		public void onBindViewHolder(final ListViewHolder holder, final int position) {
			// The listeners capture this map, position and vipcode, so ticking a row updates this
			// entry and the shared code list.
			final Map<String, String> temp = data.get(position);
			final String selected = temp.get("selected");
			final String vipcode = temp.get("vipcode");
			String avatar = temp.get("avatar");
			// name, age and remark go through D.decode. The other fields are shown as
			// received.
			String name = D.decode(temp.get("name"));
			String level = temp.get("level");
			String buycount = temp.get("buycount");
			String age = D.decode(temp.get("age"));
			String remark = D.decode(temp.get("remark"));
			String consume = temp.get("consume");
			String onsale = temp.get("onsale");
			String topup = temp.get("topup");
			String point = temp.get("point");
			String profit = temp.get("profit");
			String card = temp.get("card");
			
			holder.image_avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goVipDynamic(vipcode);
				}
			});
			
			holder.layout_root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping anywhere on the row toggles the box and runs the listener below.
					// Tapping the avatar opens the member's details page instead.
					holder.check_select.setChecked(!holder.check_select.isChecked());
				}
			});

			// The listener is attached before the box is set from "selected" below. Setting the
			// box to a new state therefore runs it, which keeps vipcodes in step with the maps.
			holder.check_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked) {
						temp.put("selected", "1");
						data.set(position, temp);
						vipcodes.add(vipcode);
					}
					else {
						temp.put("selected", "0");
						data.set(position, temp);
						vipcodes.remove(vipcodes.indexOf(vipcode));
					}
					// OK is enabled only while at least one member is ticked.
					if(vipcodes.size() != 0) {
						button_ok.setEnabled(true);
					}
					else {
						button_ok.setEnabled(false);
					}
				}
			});

			// Only "0" and "1" change the box. Any other value leaves it as the new holder created
			// it.
			if(selected.equals("0")) {
				holder.check_select.setChecked(false);
			}
			if(selected.equals("1")) {
				holder.check_select.setChecked(true);
			}
			U.displayAvatar(holder.image_avatar, avatar);
			holder.text_name.setText(name);
			holder.text_level.setText(level);
			holder.text_buycount.setText("购买几率：" + buycount);
			holder.text_age.setText("会员会龄：" + age);
			holder.text_remark.setText("会员标注：" + remark);
			holder.text_consume.setText("平均消费：" + consume);
			holder.text_onsale.setText("平均折扣：" + onsale);
			holder.text_topup.setText("储值：" + topup);
			holder.text_point.setText("积分：" + point);
			holder.text_profit.setText("返利：" + profit);
			holder.text_card.setText("卡券：" + card);
		}
		@Override
		public int getItemCount() {
			// The count comes from data, which makeData sets before listInit attaches this
			// adapter.
			return data.size();
		}
	}
	
}
