/*
 * Shows at most one AlertDialog at a time, tracked by a static flag shared by all callers, with
 * optional confirm and cancel buttons. Button clicks and cancels are passed to the listener
 * together with the entity view the caller supplied. While the flag is set, further calls return
 * without showing anything. A click, a cancel or the window's detachment clears the flag.
 */
package com.torralix.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class PopupDialog {

	private static boolean isShow;
	
	public static void showDialog(Context context, View entity, String title, String message, String confirmText, String cancelText, boolean cancelable, final PopupDialogListener listener) {
		
		// A second request made while a dialog is open is dropped, not queued.
		if (isShow) return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(cancelable);
		// A back press or outside touch, allowed only when cancelable, is reported to the listener
		// like the cancel button.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				isShow = false;
				if (listener != null)
					listener.onCancelClick(entity);
			}
			
		});
		// Each button is added only when its text is non-null and non-empty; with both texts empty
		// the dialog has no buttons.
		if (confirmText != null && !"".equals(confirmText))
			builder.setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isShow = false;
					if (listener != null)
						listener.onConfirmClick(entity);
				}
			});
		
		if (cancelText != null && !"".equals(cancelText))
			builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isShow = false;
					if (listener != null)
						listener.onCancelClick(entity);
				}
			});
		
		AlertDialog dialog = builder.create();
		dialog.show();
		// The window also goes without a click or cancel when its activity is destroyed, as on a
		// rotation; the flag is cleared then too.
		dialog.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				isShow = false;
			}
		});
		
		// Set after show(), so if show() throws, the flag stays false.
		isShow = true;
	}
	
	public static void showDialog(Context context, View entity, String title, String message, String confirmText, String cancelText, final PopupDialogListener listener) {
		// Defaults cancelable to true.
		showDialog(context, entity, title, message, confirmText, cancelText, true, listener);
	}
	
	public interface PopupDialogListener {
		void onConfirmClick(View entity);
		void onCancelClick(View entity);
	}
}
