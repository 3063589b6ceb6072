/*
 * Shows a modal two-button dialog from a layout resource. The message and button views are found
 * by resource name through ResourceUtility, so the layout must contain views named
 * dialog_message_text, dialog_right_button and dialog_left_button.
 */
package net.zalvovan.m.achievement.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import net.zalvovan.m.common.ResourceUtility;

public class DialogUtility {
	/**
	 * The right button runs positiveListener and the left runs negativeListener; each passes the
	 * dialog and 0 as arguments, then cancels the dialog.
	 */
	public static void showAlertDialog(final Activity activity, int dialogLayoutId, String content, String positive, String negative, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogLayoutId);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(65280));
		// Not cancelable, so the user can only leave the dialog through one of its two buttons.
		dialog.setCancelable(false);

		// Ids are looked up by name at run time; if a name is not in the layout, findViewById
		// returns null and the setText call that follows fails.
		int messageTextViewId = ResourceUtility.getViewId(activity, "dialog_message_text");
		TextView message = (TextView)dialog.findViewById(messageTextViewId);
		message.setText(content);
		
		int positiveButtonId = ResourceUtility.getViewId(activity, "dialog_right_button");
		Button PositiveButton = (Button) dialog.findViewById(positiveButtonId);
		PositiveButton.setText(positive);
		PositiveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				positiveListener.onClick(dialog, 0);
				dialog.cancel();
			}
		});

		int negativeButtonId = ResourceUtility.getViewId(activity, "dialog_left_button");
		Button NegativeButton = (Button) dialog.findViewById(negativeButtonId);
		NegativeButton.setText(negative);
		NegativeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				negativeListener.onClick(dialog, 0);
				dialog.cancel();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				dialog.cancel();
			}
		});
		
		// Must run on the UI thread; WebViewDialog posts its calls through runOnUiThread.
		dialog.show();
	}
}
