/*
 * Builds a plain dialog in code. The Builder keeps a title, a message, and one button's text and
 * listener. create() lays these out top to bottom in a padded vertical LinearLayout and makes that
 * layout the dialog's content. Setters return the Builder so calls chain, and only create() reads
 * the stored values, so every setter must run before it.
 */
package com.ralvodex.fxpu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A dialog with a title, a message and one button, built by its Builder. */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		private String title, message, positiveText;
		private DialogInterface.OnClickListener positiveListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		/**
		 * Each call makes a new dialog and new views. The click handler closes over that dialog,
		 * so the listener receives the dialog it belongs to, with BUTTON_POSITIVE as the button.
		 */
		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			// setPadding takes raw pixels, so the 32 margin is not scaled by screen density.
			layout.setPadding(32, 32, 32, 32);
			TextView titleView = new TextView(context);
			titleView.setText(title);
			titleView.setTextSize(18);
			TextView messageView = new TextView(context);
			messageView.setText(message);
			Button button = new Button(context);
			button.setText(positiveText);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});
			layout.addView(titleView);
			layout.addView(messageView);
			layout.addView(button);
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
