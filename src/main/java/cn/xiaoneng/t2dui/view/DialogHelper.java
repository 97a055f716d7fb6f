package cn.xiaoneng.t2dui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.xiaoneng.R;
import cn.xiaoneng.tchatui.uiview.ConfirmDialog;

/**
 * A confirm dialog with a title and, when given, a first line above its text, such as the
 * version and notes of an update.
 */
public class DialogHelper
{

	public interface OnDialogClickListener
	{
		/** btnId is "confirm". */
		void onConfirm(String btnId);

		/** btnId is "cancel". */
		void onCancel(String btnId);
	}

	public static Dialog createDialog(Context context, int theme, String title, String subtitle, String content, final OnDialogClickListener listener)
	{
		ConfirmDialog dialog = new ConfirmDialog(context, theme, content, context.getString(android.R.string.ok),
				context.getString(android.R.string.cancel), new ConfirmDialog.ConfirmDialogListener()
				{
					@Override
					public void onConfirm(String message)
					{
						if (listener != null)
						{
							listener.onConfirm("confirm");
						}
					}

					@Override
					public void onCancel(String message)
					{
						if (listener != null)
						{
							listener.onCancel("cancel");
						}
					}
				});
		showText((TextView) dialog.findViewById(R.id.xn_dialog_title), title);
		showText((TextView) dialog.findViewById(R.id.xn_dialog_subtitle), subtitle);
		return dialog;
	}

	private static void showText(TextView view, String text)
	{
		if (text != null && text.length() > 0)
		{
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		}
	}
}
