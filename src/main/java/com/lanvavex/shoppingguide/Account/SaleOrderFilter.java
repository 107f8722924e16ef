/*
 * Lets the user edit an order filter made of a start date, an end date and a keyword. The starting
 * values arrive as the intent extras "findkeys", "begindate" and "enddate", and these must not be
 * null. The date pickers change the two Calendar objects directly and the labels are redrawn after
 * each change. The confirm icon runs checkDate, which returns all three values with RESULT_OK only
 * when the start date is not after the end date. The back icon closes the screen without setting a
 * result.
 */
package com.lanvavex.shoppingguide.Account;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.SysApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SaleOrderFilter extends AppCompatActivity {

	/**
	 * This one pattern is used both to show the dates and to build the numbers that checkDate
	 * compares.
	 */
	private static final SimpleDateFormat format=new SimpleDateFormat(("yyyy-MM-dd"));
	private Calendar begindate;
	private Calendar enddate;
	/*windows & views*/
	private TextView text_title;
	private ImageView image_goback;
	private ImageView image_ok;
	private LinearLayout layout_root;
	private RelativeLayout layout_begin;
	private RelativeLayout layout_end;
	private TextView begin;
	private TextView end;
	private EditText key;
	/*appinit*/
	private String findkeys;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SysApplication.getInstance().removeActivity(this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_saleorderfilter);
		SysApplication.getInstance().addActivity(this);
		
		text_title = (TextView) findViewById(R.id.text_title);
		image_goback = (ImageView) findViewById(R.id.action_goBack);
		image_ok = (ImageView) findViewById(R.id.action_pos1);
		
		layout_root = (LinearLayout) findViewById(R.id.layout_root);
		layout_begin = (RelativeLayout) findViewById(R.id.layout_begin);
		layout_end = (RelativeLayout) findViewById(R.id.layout_end);
		
		begin = (TextView) findViewById(R.id.begin);
		end = (TextView) findViewById(R.id.end);
		key = (EditText) findViewById(R.id.key);
		
		/*appinit*/
		findkeys = getIntent().getStringExtra("findkeys");
		begindate = (Calendar) getIntent().getSerializableExtra("begindate");
		enddate = (Calendar) getIntent().getSerializableExtra("enddate");
		
		toolbarInit();
		viewInit(true);
		controllerInit();
	}
	private void toolbarInit() {
		text_title.setText("订单筛选");
		image_goback.setVisibility(View.VISIBLE);
		image_goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SaleOrderFilter.this.finish();
			}
		});
		
		image_ok.setVisibility(View.VISIBLE);
		image_ok.setImageResource(R.drawable.finish);
		image_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkDate();
			}
		});
	}
	
	/**
	 * Only onCreate passes true, so the keyword field is filled from "findkeys" once. Later
	 * redraws from the date pickers pass false and keep whatever the user has typed. An empty
	 * "findkeys" leaves the field as it is.
	 */
	private void viewInit(boolean change) {
		begin.setText(format.format(begindate.getTime()));
		end.setText(format.format(enddate.getTime()));
		if (change
				&& !findkeys.equals("")) {
			key.setText(findkeys);
		}
	}
	
	private void controllerInit() {
		// Touching the background moves focus to the root layout and hides the keyboard. Returning
		// false lets the touch continue to other handlers.
		layout_root.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				layout_root.requestFocus();
				A.hideKeyboard(v);
				return false;
			}
		});
		layout_begin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseBegin();
			}
		});
		layout_end.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseEnd();
			}
		});
		// The "can" extra is true when absent. Passing false locks the keyword so only the dates
		// can change.
		key.setEnabled(getIntent().getBooleanExtra("can",true));
	}
	/**
	 * This overloads Activity.setResult. It sends back the typed keyword and the two Calendar
	 * objects that the pickers have changed, then closes the screen.
	 */
	private void setResult() {
		Intent intent = new Intent();
		intent.putExtra("findkeys",key.getText().toString());
		intent.putExtra("begindate",begindate);
		intent.putExtra("enddate",enddate);
		setResult(RESULT_OK,intent);
		finish();
	}
	private void chooseBegin() {
		DatePickerDialog.OnDateSetListener listener= new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// The picker gives months counting from zero, the same as Calendar.set, so the
				// value is stored unchanged.
				begindate.set(year,monthOfYear,dayOfMonth);
				viewInit(false);
			}
		};
		DatePickerDialog picker = new DatePickerDialog(this,listener,begindate.get(Calendar.YEAR),begindate.get(Calendar.MONTH),begindate.get(Calendar.DAY_OF_MONTH));
		picker.show();
	}
	private void chooseEnd() {
		DatePickerDialog.OnDateSetListener listener= new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				enddate.set(year,monthOfYear,dayOfMonth);
				viewInit(false);
			}
		};
		DatePickerDialog picker = new DatePickerDialog(this,listener,enddate.get(Calendar.YEAR),enddate.get(Calendar.MONTH),enddate.get(Calendar.DAY_OF_MONTH));
		picker.show();
	}
	private void checkDate() {
		// Each date becomes a yyyyMMdd integer by removing the dashes, so comparing the numbers
		// follows calendar order. For example, two dates in the same month differ only in the last
		// two digits, and a start on day 05 is larger than an end on day 04, so it is rejected.
		// Equal dates pass.
		int a = Integer.parseInt(format.format(begindate.getTime()).replace("-",""));
		int b = Integer.parseInt(format.format(enddate.getTime()).replace("-",""));
		if (a<=b) {
			setResult();
		} else {
			AlertDialog.Builder alert= new AlertDialog.Builder(this);
			alert.setCancelable(false);
			alert.setMessage("开始日期不能大于结束日期！");
			alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			// The alert is shown only while the activity is not finishing, because a dialog cannot
			// be shown on a closing window.
			if (!isFinishing()) {
				alert.show();
			}
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
	
}
