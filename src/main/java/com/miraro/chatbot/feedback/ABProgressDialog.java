/*
 * A modal loading dialog. It inflates a layout looked up by name through ResUtils and shows it
 * centred vertically on a transparent window background. Touches outside the dialog do not cancel
 * it. Pressing Back while it is showing dismisses it and also finishes the FAQ activity held by
 * ChatServiceActivity, if there is one, so the user leaves that screen as well.
 */
package com.miraro.chatbot.feedback;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.miraro.chatbot.FAQActivity;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

/**
 * 加载等待时提示的等待框
 */
public class ABProgressDialog extends Dialog {

	private Context mContext;
	
	public ABProgressDialog(Context context) {
		// Uses the dialog style that ResUtils resolves by the name "WinDialog" in the given
		// context.
		this(context, ResUtils.getStyleId(context, "WinDialog"));
	}
	
	public ABProgressDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
		initProgressDialogView();
	}
	
	private void initProgressDialogView() {
		View view = LayoutInflater.from(mContext).inflate(ResUtils.getLayoutId(mContext, "ab_progress_loading_view"), null);
		if (getWindow() != null) {
			getWindow().setBackgroundDrawable(new ColorDrawable(0));
			getWindow().setGravity(Gravity.CENTER_VERTICAL);
		}
		setCanceledOnTouchOutside(false);
		setContentView(view);
	}

	public void show(String message) {
		show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A Back press only closes the FAQ activity while the dialog is visible; the event is
			// still passed to the superclass either way.
			if (isShowing()) {
				dismiss();
				FAQActivity faqActivity = ChatServiceActivity.getFaqActivity();
				if (faqActivity != null) {
					faqActivity.finish();
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
