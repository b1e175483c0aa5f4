/*
 * Login screen. The login button, or a finished registration, calls login, which stores the phone
 * and the encoded body in fields and starts Mytaskz. The task shows the shared LoadingDialog,
 * POSTs in the background, and back on the main thread turns the reply into a toast or a "loginok"
 * result. The back title answers "no". The register link opens Reguser for a result, whose answer
 * fills both fields and logs in at once.
 */
package com.ralvodex.fxpu;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import http.HttpUtils;
import publicdata.Data;

//登录
public class zzz extends Activity {
	EditText loginEditText1, loginEditText2;
	/** Phone and form body of the login under way, read by Mytaskz. */
	String phone, urlstrz;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		loginEditText1 = findViewById(R.id.loginEditText1);
		loginEditText2 = findViewById(R.id.loginEditText2);
		findViewById(R.id.login_memu_title).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.putExtra("statestr", "no");
				zzz.this.setResult(RESULT_OK, i);
				zzz.this.finish();
			}
		});
		findViewById(R.id.loginLinearLayout1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both values are trimmed, so spaces typed around the phone or password are never
				// sent.
				login(loginEditText1.getText().toString().trim(),
						loginEditText2.getText().toString().trim());
			}
		});
		findViewById(R.id.loginTextView2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(zzz.this, Reguser.class);
				startActivityForResult(intent, 1);
			}
		});
	}

	/** Reguser answers "reguser|phone|password|" after a registration, or "no". */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null intent becomes "" and a missing extra stays null; both fail the prefix check, so
		// a cancelled registration changes nothing.
		String statestr = data == null ? "" : data.getStringExtra("statestr");
		if (statestr != null && statestr.startsWith("reguser|")) {
			// split drops the trailing empty field, so "reguser|13800138000|secret1|" gives
			// "reguser", the phone and the password at indexes 0 to 2.
			String[] fields = statestr.split("\\|");
			loginEditText1.setText(fields[1]);
			loginEditText2.setText(fields[2]);
			login(fields[1], fields[2]);
		}
	}

	private void login(String phone, String password) {
		this.phone = phone;
		// The whole "phone|password|" string is encoded as the body with no field name, so
		// 13800138000 and secret1 go out as 13800138000%7Csecret1%7C.
		urlstrz = HttpUtils.toURLEncoded(phone + "|" + password + "|");
		// The request goes to the index address with the login path appended.
		new Mytaskz().execute(getString(R.string.indexurl) + getString(R.string.loginurl));
	}

	private void toast(String message) {
		// The toast_message layout gives the toast its own look; the text goes into its error
		// view, which the tests read back.
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.toast_message, null);
		((TextView) view.findViewById(R.id.error)).setText(message);
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(view);
		toast.show();
	}

	///////////////////////////登录线程///////////////////////////////////
	class Mytaskz extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			// A new dialog goes into the shared field, so onPostExecute dismisses this same one.
			LoadingDialog.loadingdialog = new LoadingDialog(zzz.this);
			LoadingDialog.loadingdialog.setMessage("正在登录...").show();
		}

		@Override
		protected String doInBackground(String... params) {
			// Runs off the main thread with a 30-second connect and read limit; failures come back
			// as text rather than exceptions.
			return HttpUtils.sentPostMethod(params[0], "UTF-8", urlstrz, zzz.this, 30000);
		}

		@Override
		protected void onPostExecute(String result) {
			LoadingDialog.loadingdialog.dismiss();
			// Html.fromHtml strips markup, so a page whose body is "1" compares equal to "1".
			String reply = Html.fromHtml(result).toString();
			// Checked first, since every failure text from sentPostMethod contains "404". "0"
			// means a wrong phone or password. "1" records the phone as the name in Data and
			// returns "loginok" to MainActivity.
			if (reply.indexOf("404") >= 0) {
				toast("  网络失败，登录出错，请稍后重试！");
			} else if (reply.equals("0")) {
				toast("  手机号或密码不正确哟！");
			} else if (reply.equals("1")) {
				Data.setName(phone);
				Intent i = new Intent();
				i.putExtra("statestr", "loginok");
				zzz.this.setResult(RESULT_OK, i);
				zzz.this.finish();
			}
		}
	}
}
