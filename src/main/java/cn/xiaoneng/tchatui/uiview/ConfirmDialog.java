package cn.xiaoneng.tchatui.uiview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.xiaoneng.R;

/**
 * A message with a confirm button and, when a cancel text is given, a cancel button. Either
 * button closes the dialog and then tells the listener, if any, handing it the message.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener
{

	private final String message;
	private final ConfirmDialogListener listener;

	public interface ConfirmDialogListener
	{
		void onConfirm(String message);

		void onCancel(String message);
	}

	public ConfirmDialog(Context context, int theme, String message, String confirmText, String cancelText, ConfirmDialogListener listener)
	{
		super(context, theme);
		this.message = message;
		this.listener = listener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.xn_confirm_dialog);
		((TextView) findViewById(R.id.xn_dialog_message)).setText(message);
		Button confirmButton = (Button) findViewById(R.id.xn_dialog_confirm);
		confirmButton.setText(confirmText);
		confirmButton.setOnClickListener(this);
		Button cancelButton = (Button) findViewById(R.id.xn_dialog_cancel);
		if (cancelText == null)
		{
			cancelButton.setVisibility(View.GONE);
		}
		else
		{
			cancelButton.setText(cancelText);
			cancelButton.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v)
	{
		dismiss();
		if (listener == null)
		{
			return;
		}
		if (v.getId() == R.id.xn_dialog_confirm)
		{
			listener.onConfirm(message);
		}
		else
		{
			listener.onCancel(message);
		}
	}
}
