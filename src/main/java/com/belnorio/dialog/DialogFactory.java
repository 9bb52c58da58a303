/*
 * Builds dialogs from the single dialog_simple layout, showing or hiding its progress bar and its
 * one- or two-button panels according to the requested type. DialogBuilder collects title,
 * message, button texts, listeners and cancelability. Its show() hands itself to the shared
 * factory's createDialog and returns the dialog without displaying it, so callers call show() on
 * the result. The factory is a lazily created singleton that setInstance can replace, and its
 * creators are protected so another DialogFactory can override them.
 */
package com.belnorio.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belnorio.R;

/**
 * 本类用于创建一些常用Dialog的容器类<br>
 * 1. 单按钮Dialog:标题(title)、信息(message) 以及一个按钮 <br>
 * 2. 双按钮Dialog: 标题(title)、信息(message) 以及左(left_btn)、右(right_btn)两个按钮 <br>
 * 3. 进度条Dialog: 标题(title)、信息(message) 以及进度条 <br>
 */
public class DialogFactory {
	public static final int TYPE_SINGLE = 1;// 单按钮Dialog
	public static final int TYPE_DOUBLE = 2;// 双按钮Dialog
	public static final int TYPE_PROGRESS = 3;// 进度条Dialog
	private static DialogFactory instance;

	/**
	 * Created on first use; synchronized with setInstance so both work on the same field.
	 */
	static synchronized DialogFactory getInstance() {
		if (instance == null) {
			instance = new DialogFactory();
		}
		return instance;
	}

	/**
	 * Every later builder show() uses this factory; passing null makes the next getInstance()
	 * create a fresh default one.
	 */
	public static synchronized void setInstance( DialogFactory dialogFactory) {
		instance = dialogFactory;
	}

	/**
	 * <br> 根据 DialogBuilder 配置的属性，创建相应的 Dialog
	 */
	Dialog createDialog( DialogBuilder builder) {
		Dialog dialog;
		// Any type other than double or progress, including the default TYPE_SINGLE, gives a
		// single-button dialog.
		switch (builder.type) {
			case TYPE_DOUBLE :
				dialog = createDoubleButtonDialog(builder);
				break;
			case TYPE_PROGRESS :
				dialog = createProgressDialog(builder);
				break;
			default :
				dialog = createSingleButtonDialog(builder);
				break;
		}
		return dialog;
	}

	/**
	 * 创建一个单按钮Dialog <br>
	 * @param builder Dialog的配置
	 */
	protected Dialog createSingleButtonDialog( final DialogBuilder builder) {
		final Dialog dialog = createBaseDialog(builder.activity);
		dialog.setCancelable(builder.cancelable);
		// Hides the progress bar and the two-button panel so only the one_btn panel appears; that
		// button takes the positive text and listener.
		dialog.findViewById(R.id.progressbar).setVisibility(View.GONE);
		dialog.findViewById(R.id.two_btn_panel).setVisibility(View.GONE);
		dialog.findViewById(R.id.one_btn_panel).setVisibility(View.VISIBLE);
		TextView titleView = (TextView) dialog.findViewById(R.id.title);
		TextView messageView = (TextView) dialog.findViewById(R.id.message);
		Button singleBtn = (Button) dialog.findViewById(R.id.one_btn);
		titleView.setText(builder.title);
		messageView.setText(builder.message);
		singleBtn.setText(builder.positiveText);
		singleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View view) {
				// The dialog is dismissed before the listener runs, and with no listener the
				// button only dismisses.
				dialog.dismiss();
				if (builder.positiveListener != null) {
					builder.positiveListener.onClick(view);
				}
			}
		});
		return dialog;
	}

	/**
	 * 创建一个双按钮Dialog <br>
	 * @param builder Dialog的配置<br>
	 */
	protected Dialog createDoubleButtonDialog( final DialogBuilder builder) {
		final Dialog dialog = createBaseDialog(builder.activity);
		dialog.setCancelable(builder.cancelable);
		dialog.findViewById(R.id.progressbar).setVisibility(View.GONE);
		dialog.findViewById(R.id.two_btn_panel).setVisibility(View.VISIBLE);
		dialog.findViewById(R.id.one_btn_panel).setVisibility(View.GONE);
		TextView titleView = (TextView) dialog.findViewById(R.id.title);
		TextView messageView = (TextView) dialog.findViewById(R.id.message);
		// Left gravity is set only when asked for; otherwise the layout's own gravity stays.
		if (builder.messageLeftAligned) {
			messageView.setGravity(Gravity.LEFT);
		}
		Button rightBtn = (Button) dialog.findViewById(R.id.right_btn);
		Button leftBtn = (Button) dialog.findViewById(R.id.left_btn);
		titleView.setText(builder.title);
		messageView.setText(builder.message);
		// The right button carries the positive text and listener, and the left one the negative;
		// both dismiss first.
		rightBtn.setText(builder.positiveText);
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View view) {
				dialog.dismiss();
				if (builder.positiveListener != null) {
					builder.positiveListener.onClick(view);
				}
			}
		});
		leftBtn.setText(builder.negativeText);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View view) {
				dialog.dismiss();
				if (builder.negativeListener != null) {
					builder.negativeListener.onClick(view);
				}
			}
		});
		return dialog;
	}

	/**
	 * 创建一个带有进度条的dialog
	 * @param builder Dialog的配置
	 */
	protected Dialog createProgressDialog( final DialogBuilder builder) {
		final Dialog dialog = createBaseDialog(builder.activity);
		dialog.setCancelable(builder.cancelable);
		dialog.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
		// The whole button panel is hidden, so a progress dialog that cannot be cancelled closes
		// only through dismiss() in code.
		dialog.findViewById(R.id.btn_panel).setVisibility(View.GONE);
		// 设置drawable
		dialog.findViewById(R.id.title_msg_panel).setBackgroundResource(R.drawable.dialog_title_msg_progress_bg);
		TextView titleView = (TextView) dialog.findViewById(R.id.title);
		TextView messageView = (TextView) dialog.findViewById(R.id.message);
		titleView.setText(builder.title);
		messageView.setText(builder.message);
		return dialog;
	}

	/**
	 * 创建Dialog <br>
	 */
	private Dialog createBaseDialog( Activity activity) {
		final Dialog dialog = new Dialog(activity);
		Window window = dialog.getWindow();
		// requestFeature must come before setContentView, or Android throws; the transparent
		// background leaves only the layout's own drawing visible.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setContentView(R.layout.dialog_simple);
		android.view.WindowManager.LayoutParams attributes = window.getAttributes();
		// Asks for full width through the window's layout attributes.
		attributes.width = android.view.WindowManager.LayoutParams.FILL_PARENT;
		return dialog;
	}

	public static class DialogBuilder {
		Activity activity;
		/**
		 * The defaults give a cancelable single-button dialog with empty title and button texts
		 * and a null message.
		 */
		int type = TYPE_SINGLE;
		String title = "";
		String message;
		String positiveText = "";
		String negativeText = "";
		boolean cancelable = true;
		View.OnClickListener positiveListener;
		View.OnClickListener negativeListener;
		boolean messageLeftAligned;

		public DialogBuilder( Activity activity) {
			this.activity = activity;
		}

		public DialogBuilder setMessageLeftAligned( boolean messageLeftAligned) {
			this.messageLeftAligned = messageLeftAligned;
			return this;
		}

		public DialogBuilder setType( int type) {
			this.type = type;
			return this;
		}

		public DialogBuilder setTitle( String title) {
			// A null or empty title is ignored and the earlier title is kept.
			if (!TextUtils.isEmpty(title)) {
				this.title = title;
			}
			return this;
		}

		public DialogBuilder setMessage( String message) {
			this.message = message;
			return this;
		}

		public DialogBuilder setPositiveButton( String positiveText, View.OnClickListener listener) {
			this.positiveText = positiveText;
			this.positiveListener = listener;
			return this;
		}

		public DialogBuilder setNegativeButton( String negativeText, View.OnClickListener listener) {
			this.negativeText = negativeText;
			this.negativeListener = listener;
			return this;
		}

		public DialogBuilder setCancelable( boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		/**
		 * Despite its name, this only creates the dialog through the shared factory; the caller
		 * displays it.
		 */
		public Dialog show() {
			return getInstance().createDialog(this);
		}
	}
}
