/*
 * Receives push messages from JPush and, when a user is logged in, republishes them inside the
 * app. The message text comes from the JPush message extra, and its Rctype value picks a broadcast
 * action name. The full text is forwarded unchanged under the CONTENT extra. Grab messages are
 * forwarded only when their DeptCode and ClientCode equal the stored SelectedCompanyInfo values,
 * while every other type is forwarded at once. Unknown types still go out under the DEBUG action,
 * and nothing is sent while logged out.
 */
package com.lanvavex.shoppingguide.Main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.DB_Get;
import com.lanvavex.shoppingguide.Utils.U;

// 消息接收器
// 用于接收消息，并将接收到的消息转义并向指定广播发送释意
public class MessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String content = intent.getExtras().getString(JPushInterface.EXTRA_MESSAGE);
		if (U.isLogin()) {
			// Read for every message but used only in the Grab check below.
			String deptcode = DB_Get.getValue("SelectedCompanyInfo", "DeptCode");
			String clientcode = DB_Get.getValue("SelectedCompanyInfo", "ClienCode");
			
			String action;
			switch (D.getSingleKey(content, "Rctype")) {
				// 公司消息
				case "CompanyMsg":
					action = "MESSAGE_COMPANYNOTICE";
					break;
				// 小助手
				case "HelperMsg":
					action = "MESSAGE_HELPER";
					break;
				// 公司短信
				case "InDoorMsg":
					action = "MESSAGE_COMPANYSMS";
					break;
				// 聊天消息
				case "KFMsg":
					action = "MESSAGE_CHAT";
					break;
				// 运营小助手
				case "MarketHelperMsg":
					action = "MESSAGE_OPERATERHELPER";
					break;
				// 待办事项
				case "PreWorkMsg":
					action = "MESSAGE_TODOTHINGS";
					break;
				// 投票
				case "TicketMsg":
					action = "MESSAGE_VOTE";
					break;
				// 礼品
				case "GiftMsg":
					action = "MESSAGE_GIFT";
					break;
				// 券
				case "CertMsg":
					action = "MESSAGE_CERT";
					break;
				case "Grab":
					action = "MESSAGE_RUSH";
					break;
				default:
					action = "DEBUG";
					break;
			}

			if (!action.equals("MESSAGE_RUSH")) {
				Intent sendBroadcastIntent = new Intent(action);
				// setPackage limits delivery to this app's own receivers.
				sendBroadcastIntent.setPackage(context.getPackageName());
				Bundle bundle = new Bundle();
				bundle.putString("CONTENT", content);
				sendBroadcastIntent.putExtras(bundle);

				// Ordered broadcast: receivers run one at a time by priority, and any one of them
				// can stop it from reaching the rest.
				context.sendOrderedBroadcast(sendBroadcastIntent, null);
			} else {
				// 不属于当前所选部门和客户的消息则忽略
				if (D.getSingleKey(content, "DeptCode").equals(deptcode)
						&& D.getSingleKey(content, "ClientCode").equals(clientcode)) {
					Intent sendBroadcastIntent = new Intent(action);
					sendBroadcastIntent.setPackage(context.getPackageName());
					Bundle bundle = new Bundle();
					bundle.putString("CONTENT", content);
					sendBroadcastIntent.putExtras(bundle);

					context.sendOrderedBroadcast(sendBroadcastIntent, null);
				}
			}
		}
	}

}
