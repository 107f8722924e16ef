/*
 * Shows one month's shift schedule as a grid with one row per shift name and one column per day,
 * and lets a permitted user change the people on a shift for today or a later day. onCreate reads
 * the shift list, month and permission from the intent and calls addViewItem, which builds the
 * grid cells and the header rows and then calls getData. getData posts the company ids and month,
 * stores the reply in arrangeData and timesData, and fillData writes the names into the cells
 * found by tag. A cell click opens SelectGuide, and its RESULT_OK rebuilds the grid and sets
 * REFRESH so the back action returns RESULT_OK.
 */
package com.lanvavex.shoppingguide.Stuff;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import co.mobiwise.materialintro.view.MaterialIntroView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.I;
import com.lanvavex.shoppingguide.Utils.S;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.T;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ArrangeDetail extends AppCompatActivity implements View.OnClickListener
{
	private Random random = new Random();
	private static final String[] DAY_OF_WEEK = { "周一", "周二", "周三", "周四", "周五", "周六", "周日", };
	/**
	 * Static, so onCreate sets it back to 0 and each instance returns RESULT_OK only after its own
	 * save.
	 */
	private static int REFRESH = 0;

	private TextView text_title;
	private ImageView image_goback;

	private LinearLayout layout_column;
	private TableLayout layout_table;
	private HorizontalScrollView layout_row;

	/**
	 * Shift names from the intent; the index of each name is its grid row and its WORKPOS tag.
	 */
	private List<String> classData;
	/**
	 * Month being shown; its day is also used by fillData to choose the initial horizontal scroll.
	 */
	private CalendarDay date;
	/**
	 * Number of days in the shown month, which is also the number of cells in each row and in each
	 * header row.
	 */
	private int maximum;

	private String deptcode;
	private String clientcode;
	private String clientoperaterid;
	/**
	 * Raw UserStat_msg array from the last successful fetch.
	 */
	private JsonArray timesData;
	/**
	 * One JSON array string per UserInfo_msg entry. selectGuide reads it by a cell's DATEPOS, so
	 * entry j stands for day j + 1.
	 */
	private List<String> arrangeData;
	/**
	 * Read after addViewItem has run, which is fine because only onClick reads it.
	 */
	private boolean permission;

	private RequestParams params;
	private AsyncHttpClient client;
	private AsyncHttpResponseHandler handler;

	private MaterialIntroView.Builder intro;

	private TableRow row_week;
	private TableRow row_date;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stuff_arrangedetail);
		// Registered here and removed in onDestroy, so the two calls stay paired.
		SysApplication.getInstance().addActivity(this);
		REFRESH = 0;

		text_title = (TextView) findViewById(R.id.text_title);
		image_goback = (ImageView) findViewById(R.id.action_goBack);
		layout_column = (LinearLayout) findViewById(R.id.layout_column);
		layout_table = (TableLayout) findViewById(R.id.layout_table);
		layout_row = (HorizontalScrollView) findViewById(R.id.layout_row);

		row_week = (TableRow) findViewById(R.id.row_week);
		row_date = (TableRow) findViewById(R.id.row_date);

		classData = (List<String>) getIntent().getSerializableExtra("CLASSDATA");
		date = getIntent().getParcelableExtra("DATEDATA");

		deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
		clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
		clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

		// The day is set to 1 before the year and month. If today were the 31st and the target
		// month February, the lenient Calendar would roll into March and return the wrong maximum.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DATE, 1);
		calendar.set(Calendar.YEAR, date.getYear());
		calendar.set(Calendar.MONTH, date.getMonth());
		maximum = calendar.getActualMaximum(Calendar.DATE);

		toolbarInit();
		addViewItem();

		permission = getIntent().getBooleanExtra("PERMISSION", false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		SysApplication.getInstance().removeActivity(this);
	}

	private void toolbarInit()
	{
		text_title.setText(date.getYear() + "年" + (date.getMonth() + 1) + "月排班");
		image_goback.setVisibility(View.VISIBLE);
		image_goback.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				beforeFinish();
			}
		});
	}

	private void beforeFinish()
	{
		// Only returns RESULT_OK once a save in this instance has set REFRESH.
		if (REFRESH == 0) finish();	else
		{
			setResult(RESULT_OK, new Intent());
			finish();
		}
	}

	@Override
	public void onBackPressed()
	{
		beforeFinish();
	}

	private void addViewItem()
	{
		// Without shift names there are no rows to draw, so the hint is hidden and a dialog that
		// cannot be cancelled closes the activity.
		if (classData == null)
		{
			findViewById(R.id.hint_workname).setVisibility(View.GONE);

			AlertDialog.Builder alert = new AlertDialog.Builder(ArrangeDetail.this);
			alert.setCancelable(false);
			alert.setMessage("暂未设置班次，请联系公司管理人员。");
			alert.setPositiveButton("确定", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			});
			if (!isFinishing()) alert.show();
		} else
		{
			// On a rebuild, keeps child 0 and removes the old shift labels. This relies on
			// classData still having the same size as when the labels were added.
			if (layout_column.getChildCount() > 1)
				layout_column.removeViews(1, classData.size());
			for (int i = 0; i < classData.size(); i++)
			{
				// Each channel is at least 30, so no label gets a near-black background. The
				// colours change on every rebuild.
				int red= random.nextInt(200) + 30;
				int green = random.nextInt(210) + 30;
				int blue = random.nextInt(220) + 30;
				View item_work = LayoutInflater.from(ArrangeDetail.this).inflate(R.layout.stuff_arrange_workname_item, layout_column, false);
				final TextView work = (TextView) item_work.findViewById(R.id.work);
				work.setText(classData.get(i));
				work.setBackgroundColor(Color.argb(255, red, green, blue));
				layout_column.addView(item_work);

				// Each row is found by its Integer tag i, so a rebuild replaces the old row rather
				// than adding a second one.
				View old_table = layout_table.findViewWithTag(i);
				if (old_table != null) layout_table.removeView(old_table);
				View item_table = LayoutInflater.from(ArrangeDetail.this).inflate(R.layout.stuff_arrange_table_item, layout_table, false);
				item_table.setTag(i);
				layout_table.addView(item_table);

				final TableRow row = (TableRow) layout_table.findViewWithTag(i);
				row.removeAllViews();
				// Dates are compared as yyyyMMdd integers. The digits have fixed width with the
				// year first, so integer order matches calendar order.
				int l = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
				for (int j = 0; j < maximum; j++)
				{
					View item_name = LayoutInflater.from(ArrangeDetail.this).inflate(R.layout.stuff_arrange_guidename_item, row, false);
					TextView name = (TextView) item_name.findViewById(R.id.name);

					Calendar calendar = Calendar.getInstance();
					calendar.set(date.getYear(), date.getMonth(), j + 1);
					// The plain tag is the day's yyyyMMdd followed by the shift name. fillData
					// finds a cell by this tag, and onClick reads the date from its first 8
					// characters. The keyed tags store the day and shift indices without changing
					// the plain tag.
					name.setTag(new SimpleDateFormat("yyyyMMdd").format(calendar.getTime()) + classData.get(i));
					name.setTag(R.id.DATEPOS, j);
					name.setTag(R.id.WORKPOS, i);
					name.setOnClickListener(this);
					int k = Integer.parseInt(name.getTag().toString().substring(0, 8));
					// Days before today get the grey background before any data arrives.
					if (k < l) name.setBackgroundColor(getResources().getColor(R.color.grey_100));
					row.addView(item_name);
				}
			}
			row_date.removeAllViews();
			row_week.removeAllViews();
			for (int i = 0; i < maximum; i++)
			{
				View item_week = LayoutInflater.from(ArrangeDetail.this).inflate(R.layout.stuff_arrange_week_item, row_week, false);
				TextView week = (TextView) item_week.findViewById(R.id.week);
				Calendar calendar = Calendar.getInstance();
				// Uses day i, which is the day before column i's date (day 0 is the last day of
				// the previous month). This offset lines Calendar's Sunday-first numbering up with
				// the Monday-first array. For example, if day i + 1 is a Monday, then day i is a
				// Sunday, Calendar returns 1, and index 0 gives 周一.
				calendar.set(date.getYear(), date.getMonth(), i);
				week.setText(DAY_OF_WEEK[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
				row_week.addView(item_week);

				View item_date = LayoutInflater.from(ArrangeDetail.this).inflate(R.layout.stuff_arrange_date_item, row_date, false);
				TextView date = (TextView) item_date.findViewById(R.id.date);
				date.setText("" + (i + 1));
				row_date.addView(item_date);
			}
			// The cells are freshly inflated and empty at this point, so fillData can append names
			// without clearing them first.
			getData();
		}
	}

	private void getData()
	{
		final ProgressDialog dialog = ProgressDialog.show(ArrangeDetail.this, null, "正在获数据...");

		params = D.getCommonParams(getApplicationContext());
		params.put("deptcode", deptcode);
		params.put("clientcode", clientcode);
		params.put("clientoperaterid", clientoperaterid);
		// The month is sent as yyyyMM under the key "morth", as written.
		params.put("morth", new SimpleDateFormat("yyyyMM").format(date.getDate()));

		handler = new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(String content)
			{
				super.onSuccess(content);

				// Only a Ret_flag of "1" fills the grid. Any other value just dismisses the
				// progress dialog without showing a message.
				if (D.getSingleKey(content, "Ret_flag").equals("1"))
				{
					JsonParser parser = new JsonParser();
					JsonObject object = (JsonObject) parser.parse(D.decode(content));
					JsonArray array = object.get("UserInfo_msg").getAsJsonArray();
					ArrangeDetail.this.timesData = object.getAsJsonArray("UserStat_msg").getAsJsonArray();
					ArrangeDetail.this.arrangeData = new ArrayList<>();
					for (int i = 0; i < array.size(); i++)
					{
						// Each entry's pbmx array is kept as a JSON string and parsed again later
						// by fillData and selectGuide.
						ArrangeDetail.this.arrangeData.add(array.get(i).getAsJsonObject().get("pbmx").getAsJsonArray().toString());
					}
					ArrangeDetail.this.fillData();
					dialog.dismiss();
				} else dialog.dismiss();
			}

			@Override
			public void onFailure(Throwable error)
			{
				super.onFailure(error);
				dialog.dismiss();

				AlertDialog.Builder alert = new AlertDialog.Builder(ArrangeDetail.this);
				alert.setCancelable(false);
				alert.setMessage(R.string.networkfailure);
				// Retry calls getData again, which shows a new progress dialog and sends a new
				// request. Cancel closes the activity.
				alert.setPositiveButton("重试", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						ArrangeDetail.this.getData();
					}
				});
				alert.setNegativeButton("取消", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						ArrangeDetail.this.finish();
					}
				});
				if (!ArrangeDetail.this.isFinishing()) alert.show();
			}
		};
		client = new AsyncHttpClient();
		client.setSSLSocketFactory(D.getSSLSocketFactory());
		// The request times out after 20 seconds.
		client.setTimeout(1000 * 20);
		client.post(API.GET_CLASSDETAIL, params, handler);
	}

	/**
	 * Any exception while reading the data, such as a missing field or a wrong JSON type, lands in
	 * the catch and shows the same no-shift dialog used in addViewItem.
	 */
	private void fillData()
	{
		try
		{
			JsonParser parser = new JsonParser();
			for (int i = 0; i < arrangeData.size(); i++)
			{
				JsonArray array = (JsonArray) parser.parse(arrangeData.get(i));
				for (int j = 0; j < array.size(); j++)
				{
					JsonObject object = array.get(j).getAsJsonObject();
					// The days value followed by ClassName rebuilds the cell tag set in
					// addViewItem, so a record whose day or shift has no cell is skipped.
					String tag = object.get("days").getAsString() + object.get("ClassName").getAsString();
					final TextView names = (TextView) layout_table.findViewWithTag(tag);
					if (object.get("stat").getAsString().equals("1") && names != null)
					{
						// A cell can hold several people, and each name is put on its own line.
						names.setText(names.getText().toString() + object.get("Name").getAsString() + "\n");
						names.setBackgroundColor(getResources().getColor(R.color.grey_100));

						// Names on days before today get darker grey text, on top of the grey
						// background.
						if (Integer.parseInt(object.get("days").getAsString()) < Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date())))
							names.setTextColor(getResources().getColor(R.color.grey_600));
					}
				}
			}

			final List<Map<String, String>> temp = new ArrayList<>();
			for (int i = 0; i < timesData.size(); i++)
			{
				JsonObject current = timesData.get(i).getAsJsonObject();
				String info = current.get("Name").getAsString() + " : 本月";
				String id = current.get("OperID").getAsString();
				String name = current.get("Name").getAsString();
				for (int j = 0; j < timesData.size(); j++)
				{
					JsonObject other = timesData.get(j).getAsJsonObject();
					if (current.get("Name").getAsString().equals(other.get("Name").getAsString()))
						info = info + other.get("ClassName").getAsString() + other.get("num").getAsString() + "次; ";
				}
				Map<String, String> map = new HashMap<>();
				map.put("info", info);
				map.put("id", id);
				map.put("name", name);
				if (!temp.contains(map)) temp.add(map);
			}
			// Treats each day column as 65dp wide and scrolls by (day - 2) columns, so the column
			// before the given day is at the left edge. For example, day 10 scrolls 8 × 65dp.
			layout_row.smoothScrollTo(D.dp2px(this, 65f) * (date.getDay() - 2), 0);
			introInit();
		} catch (Exception e)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(ArrangeDetail.this);
			alert.setCancelable(false);
			alert.setMessage("暂未设置班次，请联系公司管理人员。");
			alert.setPositiveButton("确定", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			});
			if (!isFinishing()) alert.show();
		}
	}

	private void introInit()
	{
		// Targets today's cell in the first shift's row. If the shown month is not the current
		// one, no cell matches and target is null.
		View target = layout_row.findViewWithTag(new SimpleDateFormat("yyyyMMdd")
				.format(Calendar.getInstance().getTime()) + classData.get(0));
		// The "ARRANGE_SELECTGUIDE" key passed here is the same key onActivityResult writes after
		// a save.
		intro = I.makeIntro(this, target, R.string.intro_arrange_selectguide, "ARRANGE_SELECTGUIDE", false, true);
		if (intro != null) intro.show();
	}

	private void selectGuide(String tag, int datepos, int workpos)
	{
		JsonParser parser = new JsonParser();
		// Picks the day's entry by the cell's day position, then keeps only the records whose
		// ClassName matches the cell's shift.
		JsonArray array = (JsonArray) parser.parse(arrangeData.get(datepos));
		ObjectMapper mapper = new ObjectMapper();
		List<Map<String, Object>> data = new ArrayList<>();
		try
		{
			List<Map<String, Object>> temp = mapper.readValue(array.toString(), List.class);
			for (int i = 0; i < temp.size(); i++)
			{
				Map<String, Object> map = temp.get(i);
				if (map.get("ClassName").equals(classData.get(workpos))) data.add(map);
			}
			Intent intent = new Intent(ArrangeDetail.this, SelectGuide.class);
			intent.putExtra("DATA", (Serializable) data);
			intent.putExtra("TAG", tag);
			// Request code 0; onActivityResult checks only the result code.
			startActivityForResult(intent, 0);
		} catch (IOException e)
		{
			// A Jackson read failure is only logged, and SelectGuide is not opened.
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v)
	{
		if (permission)
		{
			int tagDate = Integer.parseInt(v.getTag().toString().substring(0, 8));
			int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
			// Today counts as editable because the check uses >=. The cell's tag carries its date,
			// and the DATEPOS and WORKPOS tags carry its indices.
			if (tagDate >= today) selectGuide((String) v.getTag(), (int) v.getTag(R.id.DATEPOS), (int) v.getTag(R.id.WORKPOS));
			else T.showShort(ArrangeDetail.this, "不允许修改今天之前的排班");
		} else T.showShort(this, "排班已锁定");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A successful save rebuilds the grid and fetches the data again, and REFRESH makes the
		// back action report RESULT_OK.
		if (resultCode == RESULT_OK)
		{
			S.put(ArrangeDetail.this, "ARRANGE_SELECTGUIDE", "1");
			if (intro != null) intro.dismiss();
			addViewItem();
			REFRESH = 1;
		}
	}
}
