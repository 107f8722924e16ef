/*
 * Loads and lists one group of orders for the selected company, picked by the fragment's "ARGS"
 * and "TYPE" arguments. ARGS chooses the endpoint, 0 for the grab-info endpoint and anything else
 * for the release endpoint. TYPE goes into the request and decides each row's state label and the
 * message shown when there are no orders. dataInit posts the request, and its handler stores the
 * "grab_msg" array in data or clears it, then calls listInit to refresh the adapter and the empty
 * message. Tapping a row opens Rush_List_Detail with the row's tid, a numeric type code and ARGS.
 */
package com.lanvavex.shoppingguide.Account;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

public class Rush_Mine_Item extends Fragment {

	
	/* windows & views*/
	private TextView nodata;
	private RecyclerView list;
	private ListAdapter adapter;
	private AVLoadingIndicatorView indicator;
	
	/*appinit*/
	private int args;
	private String type;
	private JsonArray data;
	
	private String deptcode;
	private String clientcode;
	private String clientoperaterid;
	String url;
	
	private AsyncHttpClient client;
	private RequestParams params;
	private AsyncHttpResponseHandler handler;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.account_rush_mine_item, container, false);
	}
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		/*appinit*/
		args = getArguments().getInt("ARGS");
		type = getArguments().getString("TYPE");
		
		// Rush_Pub passes ARGS 1 to every tab, so those tabs always post to GET_MY_RELEASE_SSP.
		if (args==0) {
			url = API.GET_MY_GRAB_INFO;
		} else {
			url = API.GET_MY_RELEASE_SSP;
		}
		
		deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
		clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
		clientoperaterid = DB_Get.getValue("SelectedCompanyInfo", "ClientOperaterID");
		
		// The parameters are built once here and reused by every later dataInit call, including
		// the one in onResume.
		params = D.getCommonParams(getContext());
		params.put("deptcode",deptcode);
		params.put("clientcode",clientcode);
		params.put("clientoperaterid",clientoperaterid);
		params.put("type",type);
		
		
		/*windows & views*/
		indicator = (AVLoadingIndicatorView) getView().findViewById(R.id.indicator);
		nodata= (TextView) getView().findViewById(R.id.nodata);
		list= (RecyclerView) getView().findViewById(R.id.list);
		
		/*listinit*/
		adapter = new ListAdapter();
		list.setLayoutManager(new LinearLayoutManager(getContext()));
		list.setAdapter(adapter);
		
		/*appinit*/
		dataInit();
	}
	private void dataInit() {
		// onStart and onFinish show and hide the loading indicator around the request. Both
		// onSuccess and onFailure end in listInit, so the empty message is updated either way.
		handler= new AsyncHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
				indicator.setVisibility(View.VISIBLE);
				list.setVisibility(View.GONE);
			}
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				// Only a "Ret_flag" of "1" fills data. Any other flag, like a failed request, sets
				// data to null, which makes getItemCount return 0 and shows the empty message.
				if (D.getSingleKey(content,"Ret_flag").equals("1")) {
					JsonParser parser = new JsonParser();
					JsonObject object = (JsonObject) parser.parse(content);
					data = object.get("grab_msg").getAsJsonArray();
				} else {
					data = null;
				}
				listInit();
			}
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				data=null;
				listInit();
			}
			@Override
			public void onFinish() {
				super.onFinish();
				indicator.setVisibility(View.GONE);
				list.setVisibility(View.VISIBLE);
			}
		};
		client= new AsyncHttpClient();
		// The timeout is 20000 ms, which is 20 seconds.
		client.setTimeout(20000);
		client.setSSLSocketFactory(D.getSSLSocketFactory());
		client.post(url,params,handler);
	}
	private void listInit() {
		// The adapter is notified first, so getItemCount on the last line of this method sees the
		// new data. The default message is the same as the "waitship" one.
		adapter.notifyDataSetChanged();
		String message;
		switch (type) {
			case "waitaccept":
				message = "暂无待接收订单";
				break;
			case "waitship":
				message = "暂无待发运订单";
				break;
			case "waitsign":
				message = "暂无待收货订单";
				break;
			case "complete":
				message = "暂无已完成订单";
				break;
			default:
				message = "暂无待发运订单";
		}
		nodata.setText(message);
		nodata.setVisibility((adapter.getItemCount()==0) ? View.VISIBLE : View.GONE);
	}
	
	private class ListAdapter extends RecyclerView.Adapter<ListViewHolder> {

		@Override
		public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.account_rush_list_item, parent, false);
			return new ListViewHolder(view);
		}
		@Override
		public void onBindViewHolder(ListViewHolder holder, int position) {
			// This is reached only when getItemCount is above zero, so data is not null here.
			final JsonObject temp = data.get(position).getAsJsonObject();
			
			holder.orderid.setText(temp.get("tid").getAsString());
			
			// The detail screen gets a code per tab: 4 for waitaccept, 2 for waitship and the
			// default, and 3 for both waitsign and complete. It is final so the click listener
			// below can capture it.
			final int TYPE;
			switch (type) {
				case "waitaccept":
					TYPE = 4;
					String stateText = D.decode(temp.get("type").getAsString());
					holder.state.setText(stateText);
					// In the waitaccept tab, the label comes from the row's own "type" field. One
					// exact text gets the grey offline style and every other value gets the blue
					// style.
					if (stateText.equals("待接单")) {
						holder.state.setTextColor(getResources().getColor(R.color.grey_600));
						holder.state.setBackgroundDrawable(getResources().getDrawable(R.drawable.left_time_border_offline));
					} else {
						holder.state.setTextColor(getResources().getColor(R.color.light_blue_600));
						holder.state.setBackgroundDrawable(getResources().getDrawable(R.drawable.left_time_border_once));
					}
					break;
				case "waitship":
					TYPE = 2;
					holder.state.setText("待发运");
					holder.state.setTextColor(getResources().getColor(R.color.light_blue_600));
					holder.state.setBackgroundDrawable(getResources().getDrawable(R.drawable.left_time_border_once));
					break;
				case "waitsign":
					TYPE = 3;
					holder.state.setText("待收货");
					holder.state.setTextColor(getResources().getColor(R.color.green_600));
					holder.state.setBackgroundDrawable(getResources().getDrawable(R.drawable.left_time_border_online));
					break;
				case "complete":
					TYPE = 3;
					holder.state.setText("已完成");
					holder.state.setTextColor(getResources().getColor(R.color.grey_600));
					holder.state.setBackgroundDrawable(getResources().getDrawable(R.drawable.left_time_border_offline));
					break;
				default:
					TYPE = 2;
					holder.state.setText("待发运");
					holder.state.setTextColor(getResources().getColor(R.color.light_blue_600));
					holder.state.setBackgroundDrawable(getResources().getDrawable(R.drawable.left_time_border_once));
			}
			
			// Money is added as a double, so 12 shows as "¥ 12.0" and 12.5 as "¥ 12.5".
			holder.price.setText("¥ " + temp.get("money").getAsDouble());
			holder.amount.setText(temp.get("amount").getAsInt() + "件");
			
			// When the shop name comes back empty, a placeholder saying no shop has taken the
			// order is shown instead.
			holder.shop.setText(D.decode(temp.get("deptname").getAsString()).equals("") ? "暂无店铺接单" : D.decode(temp.get("deptname").getAsString()));
			holder.date.setText(temp.get("inputdate").getAsString());
			
			holder.root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goRushListDetailActivity(temp.get("tid").getAsString(),TYPE,args);
				}
			});
		}
		
		@Override
		public int getItemCount() {
			// Counts zero when there is no data, or when the array serializes to exactly "[{}]",
			// which is a single empty object.
			return (data==null || data.toString().equals("[{}]")) ? 0 : data.size();
		}
	}
	
	/**
	 * Reuses the account_rush_list_item layout. It hides the timer hint and the hint1/info1 pair,
	 * shows the order id in the "location" view and the state in the "timer" view.
	 */
	private class ListViewHolder extends RecyclerView.ViewHolder {

		private TextView orderid;
		private TextView state;
		private TextView price;
		private TextView amount;
		private TextView shop;
		private TextView date;
		private LinearLayout root;

		public ListViewHolder(View itemView) {
			super(itemView);
			
			((ImageView)itemView.findViewById(R.id.hint_location)).setImageResource(R.drawable.orderid);
			((TextView)itemView.findViewById(R.id.hint_start)).setText("查看详情");
			itemView.findViewById(R.id.hint_timer).setVisibility(View.GONE);
			itemView.findViewById(R.id.hint1).setVisibility(View.GONE);
			itemView.findViewById(R.id.info1).setVisibility(View.GONE);

			orderid = (TextView) itemView.findViewById(R.id.location);
			state = (TextView) itemView.findViewById(R.id.timer);
			price = (TextView) itemView.findViewById(R.id.val);
			amount = (TextView) itemView.findViewById(R.id.amount);
			shop = (TextView) itemView.findViewById(R.id.shop);
			date = (TextView) itemView.findViewById(R.id.date);
			root = (LinearLayout) itemView.findViewById(R.id.root);
		}
	}

	/**
	 * The detail screen opens with request code 0. When the user comes back, onResume calls
	 * dataInit again and reloads the list.
	 */
	private void goRushListDetailActivity(String tid, int type, int args) {
		Intent intent = new Intent (getContext(),Rush_List_Detail.class);
		intent.putExtra("ARGS",args);
		intent.putExtra("TID",tid);
		intent.putExtra("TYPE",type);
		startActivityForResult(intent,0);
	}
	@Override
	public void onResume() {
		super.onResume();
		dataInit();
	}
}
