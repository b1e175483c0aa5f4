/*
 * A dialog whose only content is a padded line of text; setMessage returns the dialog, so a caller
 * can set the text and show it in one chain.
 */
package com.ralvodex.fxpu;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

/**
 * A modal "please wait" box. The one on screen is kept in loadingdialog, so the task that
 * finishes can dismiss it.
 */
public class LoadingDialog extends Dialog {
	public static LoadingDialog loadingdialog;
	private final TextView message;

	public LoadingDialog(Context context) {
		super(context);
		message = new TextView(context);
		message.setPadding(48, 48, 48, 48);
		setContentView(message);
		// Back and outside taps do not close it; only a dismiss call does, as Mytaskz makes when
		// its request returns.
		setCancelable(false);
	}

	public LoadingDialog setMessage(String text) {
		message.setText(text);
		return this;
	}
}
