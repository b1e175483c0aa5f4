/*
 * Collects a phone number, a password entered twice and a fourth free-text field, checks them in
 * reguser(), then posts them to the server on a background task and hands the outcome back to the
 * calling activity through setResult and a "statestr" extra. reguser() stores the URL-encoded body
 * in urlstrz before starting Mytaskz, whose doInBackground reads it, so that assignment must stay
 * ahead of execute(). Tapping the title returns "no". A server reply of "1" returns the phone and
 * password and closes the screen, while other replies keep it open.
 */
package com.ralvodex.fxpu;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import http.HttpUtils;

//注册手机号
public class Reguser extends Activity {
	/**
	 * TextView1 is the title that cancels; TextView2 and regLinearLayout1 both start registration
	 * through the same reguser() call.
	 */
	TextView TextView1, TextView2;
	EditText regEditText1, regEditText2, regEditText3;
	EditText regEditText4;
	LinearLayout regLinearLayout1;
	/**
	 * Encoded request body, written on the UI thread by reguser() and read by
	 * Mytaskz.doInBackground on a worker thread; each tap that passes validation overwrites it.
	 */
	String urlstrz;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reguser);
		TextView1 = findViewById(R.id.reg_memu_title);
		regEditText1 = findViewById(R.id.regEditText1);
		regEditText2 = findViewById(R.id.regEditText2);
		regEditText3 = findViewById(R.id.regEditText3);
		regEditText4 = findViewById(R.id.regEditText4);
		TextView2 = findViewById(R.id.regTextView1);
		regLinearLayout1 = findViewById(R.id.regLinearLayout1);
		// Cancel also reports RESULT_OK, so the caller has to read the "statestr" extra, not the
		// result code, to tell a cancel ("no") from a registration.
		TextView1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.putExtra("statestr", "no");
				Reguser.this.setResult(RESULT_OK, i);
				Reguser.this.finish();
			}

		});
		TextView2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reguser();
			}

		});
		
		
		regLinearLayout1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reguser();
			}

		});
		
	}
	
	/**
	 * Checks run in this order, and the first failure shows a centred toast and stops: phone
	 * length, phone format, password length, password match, then no "|" in the password or note.
	 * Nothing is sent unless all five pass.
	 */
	private void reguser() {
		// Untrimmed length, so "12345 " (six characters) passes here; the trimmed value then goes
		// to HttpUtils.isMobile, and a failure there shows the same toast.
		if (regEditText1.getText().toString().length() < 6) {
			LayoutInflater inflater = LayoutInflater
					.from(getApplicationContext());
			View layout = inflater.inflate(R.layout.toast_message, null);
			TextView text = layout.findViewById(R.id.error);
			text.setText("  请填写正确的手机号码哟！");
			Toast toast = new Toast(getApplicationContext());
			//toast显示垂直居中显示
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(layout);
			toast.show();
		} else {
			if (!HttpUtils.isMobile(regEditText1.getText().toString().trim())) {
				LayoutInflater inflater = LayoutInflater
						.from(getApplicationContext());
				View layout = inflater.inflate(R.layout.toast_message, null);
				TextView text = layout.findViewById(R.id.error);
				text.setText("  请填写正确的手机号码哟！");
				Toast toast = new Toast(getApplicationContext());
				//toast显示垂直居中显示
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.show();
			} else {
				// Trimmed length, as the value sent is trimmed: "  abcd" is 4 characters.
				if (regEditText2.getText().toString().trim().length() < 6) {
					LayoutInflater inflater = LayoutInflater
							.from(getApplicationContext());
					View layout = inflater.inflate(R.layout.toast_message, null);
					TextView text = layout.findViewById(R.id.error);
					text.setText("  密码长度至少6位哟!");
					Toast toast = new Toast(getApplicationContext());
					//toast显示垂直居中显示
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(layout);
					toast.show();
				} else {
					// Compares the untrimmed texts, unlike the length check and the body, so
					// "abcdef" and "abcdef " count as different here.
					if (!regEditText2.getText().toString()
							.equals(regEditText3.getText().toString())) {
						LayoutInflater inflater = LayoutInflater
								.from(getApplicationContext());
						View layout = inflater
								.inflate(R.layout.toast_message, null);
						TextView text = layout
								.findViewById(R.id.error);
						text.setText("  两次输入的密码不一致!");
						Toast toast = new Toast(getApplicationContext());
						//toast显示垂直居中显示
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.setDuration(Toast.LENGTH_SHORT);
						toast.setView(layout);
						toast.show();
					} else if ((regEditText2.getText().toString() + regEditText4.getText()
							.toString()).indexOf("|") > -1) {
						// "|" ends each field of the body, so a password or note may not hold it.
						LayoutInflater inflater = LayoutInflater
								.from(getApplicationContext());
						View layout = inflater
								.inflate(R.layout.toast_message, null);
						TextView text = layout
								.findViewById(R.id.error);
						text.setText("  密码和备注不能包含“|”哟!");
						Toast toast = new Toast(getApplicationContext());
						//toast显示垂直居中显示
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.setDuration(Toast.LENGTH_SHORT);
						toast.setView(layout);
						toast.show();
					} else {
						// Four trimmed fields, each followed by "|", e.g. phone|pw|pw|field4|,
						// URL-encoded as one string.
						urlstrz = HttpUtils.toURLEncoded(regEditText1.getText()
								.toString().trim()
								+ "|"
								+ regEditText2.getText().toString().trim()
								+ "|"
								+ regEditText3.getText().toString().trim()
								+ "|" + regEditText4.getText().toString().trim()
								+ "|");
						// The target is the base URL resource followed by the registration path
						// resource; a new task is started for every tap that passes the checks.
						new Mytaskz().execute(getString(R.string.indexurl)
								+ getString(R.string.regurl));
					}
				}
			}
		}
	}

	///////////////////////////注册线程///////////////////////////////////
	class Mytaskz extends AsyncTask<String, Void, String> {
		/**
		 * The dialog is kept in the static LoadingDialog.loadingdialog field, and onPostExecute
		 * dismisses whatever that field holds when the reply arrives.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			LoadingDialog.loadingdialog = new LoadingDialog(Reguser.this);
			LoadingDialog.loadingdialog.setMessage("正在注册...").show();
		}

		@Override
		protected String doInBackground(String... params) {
			// Posts urlstrz as UTF-8 with a 30000 ms (30 s) limit; the returned string goes
			// straight to onPostExecute.
			return HttpUtils.sentPostMethod(params[0], "UTF-8",
					urlstrz, Reguser.this, 30000);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Html.fromHtml reduces the reply to plain text, so markup around the code does not
			// affect the comparisons below.
			Spanned spanneds = Html.fromHtml(result);
			LoadingDialog.loadingdialog.dismiss();
			String returnresultstrz = spanneds.toString();
			//返回连接失败页面
			if ((returnresultstrz.indexOf("404")) >= 0) {
				LayoutInflater inflater = LayoutInflater
						.from(getApplicationContext());
				View layout = inflater.inflate(R.layout.toast_message, null);
				TextView text = layout.findViewById(R.id.error);
				text.setText("  网络失败，注册出错，请稍后重试！");
				Toast toast = new Toast(getApplicationContext());
				//toast显示垂直居中显示
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.show();
			} else {
				// Exact codes: "0" means the number is already registered, "1" success, "-1"
				// registration closed; any other text leaves the screen open with no message.
				if (returnresultstrz.equals("0")) {
					LayoutInflater inflater = LayoutInflater
							.from(getApplicationContext());
					View layout = inflater.inflate(R.layout.toast_message, null);
					TextView text = layout.findViewById(R.id.error);
					text.setText("  抱歉，您填写的手机号已注册，请使用原有手机号密码登录或联系管理员找回密码!");
					Toast toast = new Toast(getApplicationContext());
					//toast显示垂直居中显示
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(layout);
					toast.show();
				} else if ((returnresultstrz.equals("1"))) {
					// The caller receives "reguser|<phone>|<password>|", e.g. "reguser|p|pw|" for
					// trimmed phone "p" and password "pw", read from the fields at reply time
					// rather than from the body that was sent.
					Intent i = new Intent();
					i.putExtra("statestr", "reguser" + "|"
							+ regEditText1.getText().toString().trim() + "|"
							+ regEditText2.getText().toString().trim() + "|");
					Reguser.this.setResult(RESULT_OK, i);
					Reguser.this.finish();
				} else if ((returnresultstrz.equals("-1"))) {
					LayoutInflater inflater = LayoutInflater
							.from(getApplicationContext());
					View layout = inflater.inflate(R.layout.toast_message, null);
					TextView text = layout.findViewById(R.id.error);
					text.setText("  抱歉，本系统已关闭免费自动注册通道，帐号请联系管理员索要！");
					Toast toast = new Toast(getApplicationContext());
					//toast显示垂直居中显示
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(layout);
					toast.show();
				}
			}
		}
	}

}
