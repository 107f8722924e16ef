/*
 * Collects the courier choice, the waybill number and optional photos. On confirm it validates
 * them, uploads each photo that has no link yet through MediaManager, then posts the shipment form
 * to SAV_DELIVER. The photos and links arrays are shared by onActivityResult, uploadImage and
 * dataUpload: a new pick clears its link, an upload fills it, and the save sends whatever links
 * exist. A failure at either stage shows a retry dialog that runs deliver again, so photos already
 * uploaded are not sent twice. Pickups (TYPE 1) skip the courier checks and send those fields
 * empty.
 */
package com.lanvavex.shoppingguide.Account;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elrimex.media.MediaListener;
import com.elrimex.media.MediaManager;
import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.T;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lling.photopicker.PhotoPickerActivity;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.io.File;

/**
 * Ships an order. TYPE 0 sends it by courier: the courier company (from json/express.json), the
 * waybill number (typed, or scanned with CodeScanner) and, if taken, photos of the waybill and of
 * the parcel. TYPE 1 hands it to the customer, who picks it up at the shop. TID is one order, or a
 * comma list of SSP orders shipped together. CALL is 0 from the SSP order detail (Rush_List_Detail)
 * and 1 from the online orders (SaleOrder, SaleOrderDetail). The result is RESULT_OK once the
 * shipment is saved.
 */
public class Rush_Deliver extends AppCompatActivity {

	/** Saves a shipment: tid, type, call, companycode, kdname, code, img1, img2. */
	static final String SAV_DELIVER = API.server("https://www.server.example:6677/") + "api_wss/dg/SavDeliver.aspx";

	private RequestParams params;
	private AsyncHttpResponseHandler handler;
	private AsyncHttpClient client;
	/**
	 * Made anew by each deliver call. It is dismissed by a photo upload failure, or else by
	 * onFinish of the save request.
	 */
	private ProgressDialog progress;

	/**
	 * Both are read once from the intent and default to 0, which means courier shipping called
	 * from the SSP order detail.
	 */
	private int TYPE, CALL;
	private String deptcode, clientcode, clientoperaterid;
	/** The chosen courier as {type, name, tel} from json/express.json, null until one is chosen. */
	private JsonObject company;
	/** The photos of the waybill (0) and of the parcel (1): local paths, and their links once uploaded. */
	private String[] photos = new String[2], links = new String[2];

	private TextView text_title, text_tid, text_company, hint;
	private EditText input_code;
	private ImageView image_goback, image_scan, image_exprs, image_packs;
	private LinearLayout express;
	private Button confirm;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SysApplication.getInstance().removeActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_rush_deliver);
		SysApplication.getInstance().addActivity(this);

		TYPE = getIntent().getIntExtra("TYPE", 0);
		CALL = getIntent().getIntExtra("CALL", 0);
		text_title = (TextView) findViewById(R.id.text_title);
		image_goback = (ImageView) findViewById(R.id.action_goBack);
		text_tid = (TextView) findViewById(R.id.rd_tid);
		hint = (TextView) findViewById(R.id.rd_hint);
		express = (LinearLayout) findViewById(R.id.rd_express);
		text_company = (TextView) findViewById(R.id.rd_company);
		input_code = (EditText) findViewById(R.id.rd_code);
		image_scan = (ImageView) findViewById(R.id.rd_scan);
		image_exprs = (ImageView) findViewById(R.id.rd_img1);
		image_packs = (ImageView) findViewById(R.id.rd_img2);
		confirm = (Button) findViewById(R.id.rd_confirm);

		// Taken from the stored SelectedCompanyInfo row. The operator id is sent only with the
		// shipment; MediaManager gets just the dept and client codes.
		deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
		clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
		clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");

		text_title.setText(TYPE == 0 ? "物流发运" : "上门自提");
		image_goback.setVisibility(View.VISIBLE);
		image_goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		text_tid.setText("订单号：" + getIntent().getStringExtra("TID"));
		// Only courier shipping shows the courier block; pickups show the hint in its place.
		express.setVisibility(TYPE == 0 ? View.VISIBLE : View.GONE);
		hint.setVisibility(TYPE == 0 ? View.GONE : View.VISIBLE);
		confirm.setText(TYPE == 0 ? "确认发运" : "确认自提");

		text_company.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCompanyAlert();
			}
		});
		image_scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Rush_Deliver.this, CodeScanner.class);
				// The scanner gets TYPE 1, and its result comes back under request code 0.
				intent.putExtra("TYPE", 1);
				startActivityForResult(intent, 0);
			}
		});
		// Request codes 1 and 2 are the photo of the waybill and of the parcel.
		image_exprs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goGallery(1);
			}
		});
		image_packs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goGallery(2);
			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deliver();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		// The scanner returns the waybill number in "DATA".
		if (requestCode == 0) {
			input_code.setText(data.getStringExtra("DATA"));
		}
		if (requestCode == 1 || requestCode == 2) {
			// Only the first picked path is used, which matches max_num 1 in goGallery.
			String path = data.getStringArrayListExtra("picker_result").get(0);
			photos[requestCode - 1] = path;
			// Clearing the link marks the new photo for upload. Without it, the next confirm would
			// send the link of the photo it replaced.
			links[requestCode - 1] = null;
			Glide.with(this).load(path).into(requestCode == 1 ? image_exprs : image_packs);
		}
	}

	private void goGallery(int requestCode) {
		Intent intent = new Intent(this, PhotoPickerActivity.class);
		intent.putExtra("select_mode", 1);
		intent.putExtra("max_num", 1);
		startActivityForResult(intent, requestCode);
	}

	private void showCompanyAlert() {
		// The asset is parsed again each time the dialog opens, and items are built in the same
		// order, so which indexes the matching entry of companies.
		final JsonArray companies = (JsonArray) new JsonParser().parse(D.getFromAssets(this, "json/express.json"));
		CharSequence[] items = new CharSequence[companies.size()];
		for (int i = 0; i < companies.size(); i++) {
			items[i] = companies.get(i).getAsJsonObject().get("name").getAsString();
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("请选择快递公司");
		alert.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				company = companies.get(which).getAsJsonObject();
				text_company.setText(company.get("name").getAsString());
			}
		});
		// The isFinishing check keeps the dialog from being shown over an activity that is
		// closing.
		if (!isFinishing()) alert.show();
	}

	private void deliver() {
		// Courier shipping needs both a chosen company and a non-blank waybill number; pickups go
		// straight through.
		if (TYPE == 0 && company == null) {
			T.showShort(this, "请选择快递公司");
			return;
		}
		if (TYPE == 0 && input_code.getText().toString().trim().equals("")) {
			T.showShort(this, "请输入快递单号");
			return;
		}
		progress = new ProgressDialog(this);
		progress.setCancelable(false);
		progress.setMessage("正在提交数据...");
		progress.show();
		// Runs again on each confirm, so the uploads carry this screen's dept and client codes and
		// an empty member code, whatever an earlier init set.
		MediaManager.init(deptcode, clientcode, "", this);
		uploadImage();
	}

	/** Uploads the photos taken and not uploaded yet, one after another, then saves the shipment. */
	private void uploadImage() {
		// Checks the waybill photo and then the parcel photo, and starts at most one upload per
		// call. Each success stores its link and calls back in here, so with two new photos the
		// path is upload 0, upload 1, then dataUpload.
		for (int i = 0; i < 2; i++) {
			if (photos[i] != null && links[i] == null) {
				final int index = i;
				MediaManager.getInstance().upload("image", new File(photos[i]), new MediaListener() {
					@Override
					public void onRecordSuccess(File mediaFile) {
					}

					@Override
					public void onUploadSuccess(String id, String name, String accessId, String url) {
						links[index] = accessId;
						uploadImage();
					}

					@Override
					public void onFailure(Throwable e) {
						// The progress dialog is closed here because the save request, whose
						// onFinish would close it, never starts.
						progress.dismiss();
						showRetryAlert(e.getMessage());
					}
				}, this);
				// Returning keeps the uploads one after another; dataUpload runs only when the
				// loop finds nothing left to send.
				return;
			}
		}
		dataUpload();
	}

	private void dataUpload() {
		params = D.getCommonParams(getApplicationContext());
		params.put("deptcode", deptcode);
		params.put("clientcode", clientcode);
		params.put("clientoperaterid", clientoperaterid);
		params.put("tid", getIntent().getStringExtra("TID"));
		params.put("type", TYPE + "");
		params.put("call", CALL + "");
		// A pickup sends the courier fields empty.
		params.put("companycode", company == null || TYPE != 0 ? "" : company.get("type").getAsString());
		params.put("kdname", company == null || TYPE != 0 ? "" : company.get("name").getAsString());
		// Trimmed the same way as the check in deliver, so the validated number is the one sent.
		params.put("code", TYPE == 0 ? input_code.getText().toString().trim() : "");
		// A photo not taken is sent as an empty string rather than left out of the form.
		params.put("img1", links[0] == null ? "" : links[0]);
		params.put("img2", links[1] == null ? "" : links[1]);

		handler = new AsyncHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
				// Closes the progress dialog after success, rejection and network failure alike.
				progress.dismiss();
			}

			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				if (D.getSingleKey(content, "Ret_flag").equals("1")) {
					// Only a Ret_flag of "1" ends the screen with RESULT_OK. Any other reply goes
					// to onFailure with the server's Ret_msg, so it gets the same retry dialog as
					// a network error.
					setResult(RESULT_OK);
					finish();
				} else {
					onFailure(new Throwable(D.decode(D.getSingleKey(content, "Ret_msg"))));
				}
			}

			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);
				showRetryAlert(error.getMessage());
			}
		};
		client = new AsyncHttpClient();
		client.setTimeout(20000);
		client.setSSLSocketFactory(D.getSSLSocketFactory());
		client.post(SAV_DELIVER, params, handler);
	}

	private void showRetryAlert(String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		// A failure without a message shows the networkfailure string.
		alert.setMessage(message == null ? getString(R.string.networkfailure) : message);
		alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Retry runs the whole deliver path again: it validates, opens a new progress
				// dialog and skips photos whose links are already set.
				deliver();
			}
		});
		alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel only closes the dialog. The screen stays open with its inputs and
				// uploaded links kept.
				dialog.dismiss();
			}
		});
		if (!isFinishing()) alert.show();
	}
}
