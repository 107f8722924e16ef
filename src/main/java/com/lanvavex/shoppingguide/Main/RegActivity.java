/*
 * Runs a three-step phone registration screen: the number is checked at API.CHECK_PERSON, a code
 * is requested from API.SEND_DG_SMS_YZM, and the account is created at API.CHECK_DG_USER_ENROLL.
 * Text watchers gate the inputs as a chain: an 11-character number enables the code button, a
 * 6-character code unlocks the password box, and a non-empty password enables confirm.
 * checkIsUserExists hands off to sendSmsCode, which shares its progress dialog and stores the code
 * from the response. regUser compares the typed code with that stored value before posting. The
 * alert, params, handler and client fields are overwritten by each request.
 */
package com.lanvavex.shoppingguide.Main;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavex.shoppingguide.API;
import com.lanvavex.shoppingguide.R;
import com.lanvavex.shoppingguide.Utils.A;
import com.lanvavex.shoppingguide.Utils.D;
import com.lanvavex.shoppingguide.Utils.S;
import com.lanvavex.shoppingguide.Utils.SysApplication;
import com.lanvavex.shoppingguide.Utils.U;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

// 注册窗体
public class RegActivity extends AppCompatActivity implements View.OnClickListener{
	
	/**
	 * Root layout; touching it hides the keyboard (set up in viewInit).
	 */
	private LinearLayout layout_main_reg;
	//标题
	private TextView text_title;
	//返回按钮
	private ImageView action_goBack;
	// 获取验证码按钮
	private Button action_getSmsCode;
	// 完成注册按钮
	private Button action_regConfirm;
	// 输入的手机号码
	private EditText input_phoneNumber;
	// 输入的验证码
	private EditText input_smsCode;
	// 输入的新密码
	private EditText input_password;
	// 前往登录
	private TextView action_goLogin;
	
	// 输入的电话号码
	private String phoneNumber;
	// 输入的验证码
	private String smsCode;
	// 输入的新密码
	private String password;
	// 电话号码输入框监视器
	private TextWatcher watcher_phoneNumber;
	// 验证码输入框监视器
	private TextWatcher watcher_smsCode;
	// 新密码输入框监视器
	private TextWatcher watcher_newPassword;
	
	// 等待获取验证码cd
	private CountDownTimer waitToSend;
	
	// 弹窗
	private AlertDialog.Builder alert;
	// 等待窗口
	private ProgressDialog dialog;
	// 异步提交对象
	private AsyncHttpClient client;
	// 异步提交处理器
	private AsyncHttpResponseHandler handler;
	// 请求参数封装
	private RequestParams params;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_reg);
		
		// Adds this activity to SysApplication's list, and onDestroy removes it again.
		SysApplication.getInstance().addActivity(this);
		viewInit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops the 60-second resend countdown so its callbacks no longer update this screen's
		// views; waitToSend is always created in viewInit, so it is non-null here.
		waitToSend.cancel();
		SysApplication.getInstance().removeActivity(this);
	}
	
	//返回键事件，最小化app
	@Override
	public void onBackPressed() {
		// Back sends the whole task to the background instead of finishing, so only the on-screen
		// back arrow closes this screen.
		moveTaskToBack(true);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//返回按钮
		case R.id.action_goBack:
			finish();
			break;
		
		// 获取验证码
		case R.id.action_regGetSmsCode:
			//获取手机号码
			phoneNumber = input_phoneNumber.getText().toString();
			// On a valid number the phone box is locked and the code box unlocked before the
			// server check runs. The failure paths in checkIsUserExists and sendSmsCode unlock the
			// phone box again.
			if(U.isPhoneNumber(phoneNumber)) {
				input_smsCode.setEnabled(true);
				input_phoneNumber.setEnabled(false);
				checkIsUserExists();
			}else {
				// Invalid format: after the alert is cancelled, the phone box gets focus back with
				// its text selected, ready to retype.
				input_phoneNumber.setEnabled(true);
				alert = new AlertDialog.Builder(RegActivity.this);
				alert.setMessage("您输入的手机号码格式不正确！");
				alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						input_phoneNumber.requestFocus();
						input_phoneNumber.selectAll();
						A.showKeyboard(input_phoneNumber);
					}
				});
				if (!isFinishing()) {
					alert.show();
				}
			}
			break;
		
		// 完成注册
		case R.id.action_regConfirm:
			// Reads all three boxes; regUser reads them again itself, so its retry path gets
			// current values too.
			phoneNumber = input_phoneNumber.getText().toString();
			smsCode = input_smsCode.getText().toString();
			password = input_password.getText().toString();
			
			A.hideKeyboard(input_phoneNumber);
			A.hideKeyboard(input_smsCode);
			A.hideKeyboard(input_password);
			regUser();
			break;
		
		// 前往登录
		case R.id.action_goLogin:
			goLoginActivity();
			break;
			
		default:
			break;
		}
		
	}
	
	/*****************************************自定义程序方法**************************************************/
	
	// 初始化控件
	private void viewInit() {
		layout_main_reg = (LinearLayout) findViewById(R.id.layout_main_reg);
		text_title = (TextView) findViewById(R.id.text_title);
		action_goBack = (ImageView) findViewById(R.id.action_goBack);
		action_getSmsCode = (Button) findViewById(R.id.action_regGetSmsCode);
		action_regConfirm = (Button) findViewById(R.id.action_regConfirm);
		input_phoneNumber = (EditText) findViewById(R.id.input_regPhoneNumber);
		input_smsCode = (EditText) findViewById(R.id.input_regSmsCode);
		input_password = (EditText) findViewById(R.id.input_regPassword);
		action_goLogin = (TextView) findViewById(R.id.action_goLogin);
		
		watcher_phoneNumber = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				phoneNumber = input_phoneNumber.getText().toString();
				
				// Exactly 11 characters enables the code button. Any other length, for example
				// deleting one digit to get 10, disables it and clears and locks the code box.
				// That clear fires the code watcher (length 0), which clears the password box, and
				// the password watcher then disables confirm.
				if (phoneNumber.length() == 11) {
					A.hideKeyboard(input_phoneNumber);
					action_getSmsCode.setEnabled(true);
				} else {
					action_getSmsCode.setEnabled(false);
					input_smsCode.setText("");
					input_password.setText("");
					input_smsCode.setEnabled(false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		};
		
		watcher_smsCode = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				smsCode = input_smsCode.getText().toString();
				// 6 characters unlocks the password box and moves focus there. Any other length
				// locks and clears it, which makes the password watcher disable confirm.
				if (smsCode.length() == 6) {
					input_password.setEnabled(true);
					input_password.requestFocus();
					A.showKeyboard(input_password);
				} else {
					input_password.setEnabled(false);
					input_password.setText("");
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		};
		
		watcher_newPassword = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				password = input_password.getText().toString();
				// Any non-empty password enables confirm; one character is enough.
				if (password.length() >= 1) {
					action_regConfirm.setEnabled(true);
				} else {
					action_regConfirm.setEnabled(false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		};
		
		// 60 s total with 1 s ticks, started only after a code is sent successfully.
		waitToSend = new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Disabled again on every tick so the button stays off for the whole wait.
				action_getSmsCode.setEnabled(false);
				// Whole seconds left, e.g. 45300 ms gives 45.
				action_getSmsCode.setText((millisUntilFinished / 1000) + "秒后重新发送");
			}
			
			@Override
			public void onFinish() {
				// Unlocks the phone box, locked since the code request, so the number can be
				// changed and a new code requested.
				input_phoneNumber.setEnabled(true);
				action_getSmsCode.setEnabled(true);
				action_getSmsCode.setText("获取验证码");
			}
		};
		
		input_phoneNumber.addTextChangedListener(watcher_phoneNumber);
		input_smsCode.addTextChangedListener(watcher_smsCode);
		input_password.addTextChangedListener(watcher_newPassword);
		
		//设置标题和显示返回键
		text_title.setText("用户注册");
		action_goBack.setVisibility(View.VISIBLE);
		
		// 延时聚焦手机号码输入框并弹出键盘
		new CountDownTimer(200, 200) {
			// The interval equals the total, so this timer only acts as a 200 ms delay before
			// onFinish focuses the box and shows the keyboard.
			@Override
			public void onTick(long millisUntilFinished) {}
			
			@Override
			public void onFinish() {
				input_phoneNumber.requestFocus();
				A.showKeyboard(input_phoneNumber);
			}
		}.start();
		
		//添加控件的事件监听器
		action_goBack.setOnClickListener(this);
		action_getSmsCode.setOnClickListener(this);
		action_regConfirm.setOnClickListener(this);
		action_goLogin.setOnClickListener(this);
		
		// Returning false leaves the touch unconsumed after the keyboard is hidden.
		layout_main_reg.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				A.hideKeyboard(v);
				return false;
			}
		});
	} 
	
	
	// 检查该人员账号是否已存在
	private void checkIsUserExists() {
		// On the success path this dialog stays open, and sendSmsCode's callbacks dismiss it. So
		// sendSmsCode must only run after this method has created the dialog.
		dialog = ProgressDialog.show(this, null, "正在发送验证码...");
		// params is rebuilt for each request from D.getCommonParams, then the number is added as
		// userid.
		params = D.getCommonParams(getApplicationContext());
		params.put("userid", phoneNumber);
		handler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				//对比返回信息判断是否可用
				if (D.getSingleKey(content, "Ret_flag").equals("0")) {
					sendSmsCode();
				} else {
					dialog.dismiss();
					alert = new AlertDialog.Builder(RegActivity.this);
					alert.setMessage("该用户已存在请输入新的手机号码!");
					alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						// 确定
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					alert.setNegativeButton("前往登录", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							goLoginActivity();
						}
					});
					
					// Cancelling the alert returns to the number step: phone box unlocked and
					// selected, code box locked.
					alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							input_phoneNumber.setEnabled(true);
							input_smsCode.setEnabled(false);
							input_phoneNumber.requestFocus();
							input_phoneNumber.selectAll();
							A.showKeyboard(input_phoneNumber);
						}
					});
					// The reply arrives asynchronously, possibly while the screen is closing, so
					// the alert is shown only if the activity is not finishing.
					if (!RegActivity.this.isFinishing()) {
						alert.show();
					}
				}
			}
		
			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);
				dialog.dismiss();
				alert = new AlertDialog.Builder(RegActivity.this);
				alert.setMessage(R.string.networkfailure);
				alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
					// 重试
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retry repeats the whole check, including a new progress dialog.
						checkIsUserExists();
					}
				});
				alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					// 取消
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel also resets the boxes to the number step.
						dialog.dismiss();
						input_phoneNumber.setEnabled(true);
						input_phoneNumber.requestFocus();
						A.showKeyboard(input_phoneNumber);
						input_smsCode.setEnabled(false);
					}
				});
				if (!RegActivity.this.isFinishing()) {
					alert.show();
				}
			}
		};
		client = new AsyncHttpClient();
		client.setSSLSocketFactory(D.getSSLSocketFactory());
		// Each request method uses the same 20000 ms timeout and the socket factory from
		// D.getSSLSocketFactory.
		client.setTimeout(20000);
		client.post(API.CHECK_PERSON, params, handler);
	}

	
	//发送验证码
	private void sendSmsCode() {
		params = D.getCommonParams(getApplicationContext());
		params.put("movephone", phoneNumber);
		params.put("state", "1");
		
		handler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				// Dismisses the dialog opened in checkIsUserExists, on both result branches.
				dialog.dismiss();
				
				// Ret_flag "1" means the code was sent: the countdown starts and focus moves to
				// the code box.
				if (D.getSingleKey(content, "Ret_flag").equals("1")) {
					waitToSend.start();					//启动倒计时
					input_smsCode.setEnabled(true);
					input_smsCode.requestFocus();
					new CountDownTimer(200, 200) {
						@Override
						public void onTick(long millisUntilFinished) {}
						
						@Override
						public void onFinish() {
							A.showKeyboard(input_smsCode);
						}
					}.start();
					
					// Reads UserInfo_msg from the decoded response and keeps it under TempSmsCode;
					// regUser checks the typed code against this value.
					S.put(getApplicationContext(), "TempSmsCode", D.getSingleKey(D.decode(content), "UserInfo_msg"));
				} else {
					alert = new AlertDialog.Builder(RegActivity.this);
					alert.setMessage("验证码发送失败，请检查您输入的手机号码！");
					alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					// After a failed send, cancelling returns to the number step with the phone
					// box selected.
					alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							input_phoneNumber.setEnabled(true);
							input_smsCode.setEnabled(false);
							input_phoneNumber.selectAll();
							input_phoneNumber.requestFocus();
							A.showKeyboard(input_phoneNumber);
						}
					});
					
					if (!RegActivity.this.isFinishing()) {
						alert.show();
					}
				}
			}
			
			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);
				dialog.dismiss();
				alert = new AlertDialog.Builder(RegActivity.this);
				alert.setMessage(R.string.networkfailure);
				alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retry calls sendSmsCode directly, without repeating the user check or
						// opening a new progress dialog.
						sendSmsCode();
					}
				});
				alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel unlocks only the phone box; the code box stays as onClick left
						// it.
						dialog.dismiss();
						input_phoneNumber.setEnabled(true);
					}
				});
				if (!RegActivity.this.isFinishing()) {
					alert.show();
				}
			}
		};
		
		client = new AsyncHttpClient();
		client.setSSLSocketFactory(D.getSSLSocketFactory());
		client.setTimeout(20000);
		client.post(API.SEND_DG_SMS_YZM, params, handler);
	}
	
	
	//确认注册
	private void regUser() {
		// The dialog opens before the code comparison. The request path dismisses it in onFinish,
		// and the mismatch branch dismisses it directly.
		dialog = ProgressDialog.show(this, null, "正在创建您的账号...");
		smsCode = input_smsCode.getText().toString();
		phoneNumber = input_phoneNumber.getText().toString();
		password = input_password.getText().toString();
		
		// userid and movephone both carry the same number.
		params = D.getCommonParams(getApplicationContext());
		params.put("userid", phoneNumber);
		params.put("movephone", phoneNumber);
		params.put("password", password);
		
		// No request is sent unless the typed code equals the value sendSmsCode stored.
		if (smsCode.equals(S.get(getApplicationContext(), "TempSmsCode", ""))) {
			handler = new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String content) {
					super.onSuccess(content);
					// Ret_flag "1" means created. The alert is not cancelable, so the login button
					// is the only way on.
					if (D.getSingleKey(content, "Ret_flag").equals("1")) {
						A.hideKeyboard(input_password);
						alert = new AlertDialog.Builder(RegActivity.this);
						alert.setMessage("您的账号已创建成功！");
						alert.setCancelable(false);
						alert.setPositiveButton("立即登录", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								goLoginActivity();
							}
						});
						if (!RegActivity.this.isFinishing()) {
							alert.show();
						}
					} else {
						alert = new AlertDialog.Builder(RegActivity.this);
						alert.setMessage("账号创建失败，请稍后重试！");
						alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						if (!RegActivity.this.isFinishing()) {
							alert.show();
						}
					}
				}
				
				@Override
				public void onFailure(Throwable error) {
					// This path does not dismiss the progress dialog; onFinish does. Retry runs
					// regUser again, which re-reads the three boxes.
					super.onFailure(error);
					alert = new AlertDialog.Builder(RegActivity.this);
					alert.setMessage(R.string.networkfailure);
					alert.setPositiveButton("重试", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							regUser();
						}
					});
					alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					if (!RegActivity.this.isFinishing()) {
						alert.show();
					}
				}
				
				@Override
				public void onFinish() {
					super.onFinish();
					// The only place the request path closes the progress dialog, since neither
					// onSuccess nor onFailure does.
					dialog.dismiss();
				}
			};
			
			client = new AsyncHttpClient();
			client.setSSLSocketFactory(D.getSSLSocketFactory());
			client.setTimeout(20000);
			client.post(API.CHECK_DG_USER_ENROLL, params, handler);
		} else {
			dialog.dismiss();
			A.hideKeyboard(input_password);
			alert = new AlertDialog.Builder(RegActivity.this);
			alert.setMessage("请输入正确的验证码！");
			alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// A wrong code returns focus to the code box with its text selected; the
					// keyboard appears after a 200 ms delay.
					input_smsCode.requestFocus();
					input_smsCode.selectAll();
					new CountDownTimer(200, 200) {
						@Override
						public void onTick(long millisUntilFinished) {}
						
						@Override
						public void onFinish() {
							A.showKeyboard(input_smsCode);
						}
					}.start();
				}
			});
			if (!RegActivity.this.isFinishing()) {
				alert.show();
			}
		}
	}
	
	//前往登陆页面
	private void goLoginActivity() {
		// This screen is not finished, so it stays on the back stack under LoginActivity.
		Intent intent = new Intent(RegActivity.this, LoginActivity.class);
		startActivity(intent);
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
