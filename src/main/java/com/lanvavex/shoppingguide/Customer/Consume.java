/*
 * Shows one member's purchase history, lets the user narrow it by time range and opens the line
 * items of a single order. getConsumeData posts the vipcode extra together with the company codes
 * and the current type. A successful reply yields an order array, which makeConsumeData and
 * showContent turn into the list, and a line-item array kept in detailArray. showMenu changes type
 * and reloads. Tapping an order passes its labelled number to goConsumeDetail, which filters
 * detailArray by that number and starts ConsumeDetail.
 */
package com.lanvavex.shoppingguide.Customer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.View.LinearLayoutManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Consume extends AppCompatActivity {

	private TextView text_title;
	private ImageView image_goback, image_menu;
	private RecyclerView consumelist;
	/**
	 * Read by position in getConsumeData: index 0 is sent as deptcode, 1 as clientcode and 2 as
	 * clientoperaterid.
	 */
	private String[] mCommonParams;
	private AsyncHttpClient client;
	private AsyncHttpResponseHandler handler;
	private RequestParams params;
	private String vipcode;
	/**
	 * Defaults to "2", the same value the "一个月内" choice and the default branch in showMenu set, so
	 * the first load matches that choice.
	 */
	private String type = "2";
	/**
	 * Line items from the latest successful reply; replaced on each success and searched by
	 * goConsumeDetail.
	 */
	private JsonArray detailArray;
	/**
	 * Used only by showMenu; onFailure builds its own local builder.
	 */
	private AlertDialog.Builder alert;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customer_consume);
		SysApplication.getInstance().addActivity(this);

		text_title = (TextView) findViewById(R.id.text_title);
		image_goback = (ImageView) findViewById(R.id.action_goBack);
		image_menu = (ImageView) findViewById(R.id.action_pos1);

		mCommonParams = com.lanvavex.shoppingguide.Utils.T.getdeptCommon(new String[3]);

		vipcode = getIntent().getStringExtra("vipcode");
		consumelist = (RecyclerView) findViewById(R.id.consumelist);

		consumelist.setLayoutManager(new LinearLayoutManager(this));

		toolbarInit();
		getConsumeData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		SysApplication.getInstance().removeActivity(this);
	}

	private void toolbarInit() {
		text_title.setText("消费记录");

		image_goback.setVisibility(View.VISIBLE);
		image_goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		image_menu.setVisibility(View.VISIBLE);
		image_menu.setImageResource(R.drawable.clock);
		image_menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu();
			}
		});
	}

	private void getConsumeData() {
		// The indicator shows until the reply arrives; each handler branch then sets all three
		// views again.
		consumelist.setVisibility(View.GONE);
		findViewById(R.id.indicator).setVisibility(View.VISIBLE);
		findViewById(R.id.hint_nothing).setVisibility(View.GONE);

		params = D.getCommonParams(getApplicationContext());
		params.put("clientcode", mCommonParams[1]);
		params.put("clientoperaterid", mCommonParams[2]);
		params.put("deptcode", mCommonParams[0]);
		params.put("vipcode", vipcode);
		params.put("val", "2");
		// Requests page 1 with a page size of 1000, so one call fetches up to 1000 records and no
		// further pages are asked for.
		params.put("pagenum", "1");
		params.put("pagecount", "1000");
		params.put("type", type);

		handler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);

				// Ret_flag is read from the raw reply, while the arrays are parsed from the
				// D.decode result. Any other flag shows the empty hint instead of the list.
				if (D.getSingleKey(content, "Ret_flag").equals("1")) {
					JsonParser parser = new JsonParser();
					JsonObject object = (JsonObject) parser.parse(D.decode(content));
					JsonArray consumeArray = object.getAsJsonArray("Vipsale_msg");
					detailArray = object.getAsJsonArray("VIPsalelist_msg");
					makeConsumeData(consumeArray);
					consumelist.setVisibility(View.VISIBLE);
					findViewById(R.id.indicator).setVisibility(View.GONE);
					findViewById(R.id.hint_nothing).setVisibility(View.GONE);
				} else {
					consumelist.setVisibility(View.GONE);
					findViewById(R.id.indicator).setVisibility(View.GONE);
					findViewById(R.id.hint_nothing).setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);

				// The dialog cannot be cancelled, so the user must choose Retry, which reruns
				// getConsumeData with the same type, or Exit, which closes the screen.
				AlertDialog.Builder alert = new AlertDialog.Builder(Consume.this);
				alert.setMessage(R.string.networkfailure);
				alert.setCancelable(false);
				alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getConsumeData();
					}
				});
				alert.setNegativeButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				// Skips the dialog when the activity is already closing, since it has no window to
				// show in then.
				if (!isFinishing()) {
					alert.show();
				}
			}
		};

		client = new AsyncHttpClient();
		client.setSSLSocketFactory(D.getSSLSocketFactory());
		client.setTimeout(20000);
		client.post(API.GET_VIP_SALELIST, params, handler);
	}

	/**
	 * Turns each order into ready-to-show strings with Chinese label prefixes, e.g. salenum "S1"
	 * becomes "单号：S1". Each order object must have salenum, Amount, inputdate, TotalMoney and
	 * deptname.
	 */
	private void makeConsumeData(JsonArray array) {
		List<Map<String, Object>> data = new ArrayList<>();

		for (int i = 0; i < array.size(); i++) {
			JsonObject object = array.get(i).getAsJsonObject();
			Map<String, Object> map = new HashMap<>();
			map.put("orderid", "单号：" + object.get("salenum").getAsString());
			map.put("ordernum", "数量：" + object.get("Amount").getAsString());
			map.put("ordertime", "时间：" + object.get("inputdate").getAsString());
			map.put("money", "金额：¥ " + object.get("TotalMoney").getAsString());
			map.put("shopname", "店铺：" + object.get("deptname").getAsString());
			data.add(map);
		}

		showContent(data);
	}

	private void showMenu() {
		// The chosen position maps to type: 0 gives "1", 1 gives "2", 2 gives "3" and 3 gives "4",
		// with "2" for anything else. A choice reloads the list at once.
		CharSequence[] items = {"一周内", "一个月内", "三个月内", "全部"};
		alert = new AlertDialog.Builder(this);
		alert.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						type = "1";
						break;
					case 1:
						type = "2";
						break;
					case 2:
						type = "3";
						break;
					case 3:
						type = "4";
						break;
					default:
						type = "2";
						break;
				}
				getConsumeData();
			}
		});
		if (!isFinishing()) {
			alert.show();
		}
	}

	private void showContent(List<Map<String, Object>> data) {
		// A new ConsumeAdapter is built from the list on every load and replaces the earlier one.
		consumelist.swapAdapter(consumelist.getAdapter(), true);
		consumelist.setAdapter(new ConsumeAdapter(data));
	}

	private void goConsumeDetail(String id) {
		// Strips the "单号：" prefix added in makeConsumeData, e.g. "单号：S1" gives "S1", then keeps
		// only the detail rows whose salenum is equal. If none match, an empty list is still
		// passed on.
		String s = id.replace("单号：", "");
		List<Map<String, String>> data = new ArrayList<>();

		for (int i = 0; i < detailArray.size(); i++) {
			JsonObject object = detailArray.get(i).getAsJsonObject();

			if (s.equals(object.get("salenum").getAsString())) {
				Map<String, String> map = new HashMap<>();
				map.put("typename", "品类：" + object.get("waretypename").getAsString());
				map.put("id", "款号：" + object.get("Specification").getAsString());
				map.put("color", "颜色：" + object.get("colorname").getAsString());
				map.put("size", "尺码：" + object.get("Size").getAsString());
				map.put("num", "数量：" + object.get("Amount").getAsString());
				map.put("oriprice", "原价：¥ " + object.get("RetailPrice").getAsString());
				map.put("discount", "折扣：" + object.get("Discount").getAsString());
				map.put("actprice", "付款：¥ " + object.get("Price").getAsString());
				// The picture URL is stored without a label, unlike the other fields.
				map.put("pic", object.get("ImgUrl").getAsString());
				data.add(map);
			}
		}

		Intent intent = new Intent(this, ConsumeDetail.class);
		intent.putExtra("ID", s);
		// ArrayList and HashMap are both Serializable, which lets the list travel as an intent
		// extra.
		intent.putExtra("DATA", (Serializable) data);
		startActivity(intent);
	}

	private class ConsumeAdapter extends RecyclerView.Adapter<ConsumeViewHolder> {

		final List<Map<String, Object>> data;

		ConsumeAdapter(List<Map<String, Object>> data) {
			this.data = data;
		}

		@Override
		public ConsumeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ConsumeViewHolder(LayoutInflater.from(getApplicationContext()).inflate(R.layout.customer_consume_item, parent, false));
		}

		@Override
		public void onBindViewHolder(ConsumeViewHolder holder, int position) {
			// The order number keeps its label here; goConsumeDetail removes it again.
			final String id = data.get(position).get("orderid").toString();
			String shop = data.get(position).get("shopname").toString();
			String num = data.get(position).get("ordernum").toString();
			String time = data.get(position).get("ordertime").toString();
			String price = data.get(position).get("money").toString();
			holder.text_id.setText(id);
			holder.text_shop.setText(shop);
			holder.text_num.setText(num);
			holder.text_time.setText(time);
			holder.text_price.setText(price);
			holder.layout_consumelist.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goConsumeDetail(id);
				}
			});
		}

		@Override
		public int getItemCount() {
			return data.size();
		}
	}

	private class ConsumeViewHolder extends RecyclerView.ViewHolder {

		/**
		 * text_num is bound to the text_number view and text_price to the num view.
		 */
		final TextView text_id, text_shop, text_num, text_time, text_price;
		final CardView layout_consumelist;

		ConsumeViewHolder(View itemView) {
			super(itemView);

			text_id = (TextView) itemView.findViewById(R.id.text_id);
			text_shop = (TextView) itemView.findViewById(R.id.text_shop);
			text_num = (TextView) itemView.findViewById(R.id.text_number);
			text_time = (TextView) itemView.findViewById(R.id.text_time);
			text_price = (TextView) itemView.findViewById(R.id.num);
			layout_consumelist = (CardView) itemView.findViewById(R.id.layout_consumelist);
		}
	}
}
