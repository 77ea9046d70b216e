/*
 * Shows a native text field as an on-screen editor over the app's canvas, then hands the typed
 * text back through a native call when editing ends. The static startInput builds and configures
 * the field on the UI thread, puts it in its own container window, starts a fake tap to open the
 * keyboard and a polling thread, and returns the new field. The back key or an editor action sets
 * flags the polling thread watches, while a tap on the canvas ends input directly. Every end path
 * funnels into exitInputProcess, which runs at most once per field and reports confirm or cancel.
 */
package com.tordetix.scryer;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

/**
 * Acts as the canvas view's touch listener while editing, so canvas taps end input instead of
 * reaching the canvas.
 */
public class TextFieldImpl extends EditText implements View.OnTouchListener {
	/**
	 * Set at the end of startInput to the field it just built, so it always refers to the most
	 * recently started field.
	 */
	protected static TextFieldImpl instance;
	protected boolean passwordMode, multiLine;
	protected boolean allowCopyPaste;
	/**
	 * Passed back unchanged to sendTextToWidget so the native side knows which widget the text
	 * belongs to.
	 */
	protected int handle;
	/**
	 * Volatile because the polling thread reads it while the UI thread sets it from the back key
	 * or an editor action.
	 */
	protected volatile boolean closed = false;
	/**
	 * Chooses the end reason: only an editor action sets it, so the back key and canvas taps
	 * report cancel.
	 */
	protected boolean confirmed = false;
	/**
	 * Holds the field in its own window; it is cleared on exit, which is why the polling thread
	 * keeps its own reference.
	 */
	protected AbsoluteLayout dumbTextContainer;
	/**
	 * Return key codes from the caller; startInput maps each to an IME action, and unknown values
	 * fall back to DONE.
	 */
	protected static final int RETURNKEYTYPE_DEFAULT    = 0;
	protected static final int RETURNKEYTYPE_GO         = 1;
	protected static final int RETURNKEYTYPE_NEXT       = 2;
	protected static final int RETURNKEYTYPE_SEARCH     = 3;
	protected static final int RETURNKEYTYPE_SEND       = 4;
	/**
	 * End reasons handed to sendTextToWidget.
	 */
	protected static final int INPUTENDED_CONFIRM = 0;
	protected static final int INPUTENDED_CANCEL = 1;
	
	public TextFieldImpl(Context context, int handle, boolean pass, boolean multiLine, boolean allowCopyPaste) {
		super(context);
		this.handle = handle;
		this.passwordMode = pass;
		this.multiLine = multiLine;
		this.allowCopyPaste = allowCopyPaste;
	}
	
	public boolean isClosed() {
		return closed;
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only sets the flag; the polling thread sees it and runs the exit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closed = true;
		}
		// Returning false lets the back key still reach the keyboard and normal handling.
		return false;
	}
	
	@Override
	public void onEditorAction(int actionCode) {
		if (actionCode == EditorInfo.IME_ACTION_DONE || actionCode == EditorInfo.IME_ACTION_GO || actionCode == EditorInfo.IME_ACTION_NEXT
				|| actionCode == EditorInfo.IME_ACTION_SEARCH || actionCode == EditorInfo.IME_ACTION_SEND) {
			closed = true;
			confirmed = true;
		}
		// The default handling still runs after the flags are set, and the exit itself happens on
		// the polling thread.
		super.onEditorAction(actionCode);
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Only a finger lift ends input; returning true swallows every canvas touch while the
		// field is open.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP: {
			exitInputProcess();
		} break;
		}
		return true;
	}

	public static TextFieldImpl startInput(final int handle, final boolean passMode, final boolean numberMode, final boolean multiLine, final int maxLength, final boolean allowHalfScreen, final boolean allowCopyPaste, final String initValue, final int textColor, final int textBackColor, final int textSize, final int x, final int y, final int w, final int h, final int returnKeyType) {
		// Runs the whole setup synchronously on the UI thread, so the static instance is set
		// before it is returned.
		Platform.invokeAndWait(new Runnable() {
			public void run() {
				final TextFieldImpl dumbTextEdit = new TextFieldImpl(Platform.mainActivity,
						handle, passMode, multiLine, allowCopyPaste);
				dumbTextEdit.setBackgroundColor(textBackColor);
				dumbTextEdit.setTextColor(textColor);
				dumbTextEdit.setText(initValue);
				dumbTextEdit.setPadding(0, 0, 0, 0);
				//adjust text size
				for (int fitTextSize = textSize;; fitTextSize--) {
					dumbTextEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fitTextSize);
					float lineHeight = dumbTextEdit.getLineHeight();
					if (lineHeight <= textSize + 2) {
						break;
					}
				}
				MovementMethod movementMethod = new ArrowKeyMovementMethod();
				TransformationMethod transformationMethod = null;
				int inputType = InputType.TYPE_CLASS_TEXT;
				// Password wins over number mode, and number mode replaces the text class
				// outright, so multiLine only counts for plain text.
				if (passMode) {
					inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
					transformationMethod = new PasswordTransformationMethod();
				} else if (numberMode) {
					inputType = InputType.TYPE_CLASS_NUMBER;
					transformationMethod = new SingleLineTransformationMethod();
				} else {
					if (multiLine) {
						inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
					} else {
						transformationMethod = new SingleLineTransformationMethod();
					}
				}
				dumbTextEdit.setMovementMethod(movementMethod);
				if (transformationMethod != null) {
					dumbTextEdit.setTransformationMethod(transformationMethod);
				}
				dumbTextEdit.setInputType(inputType);
				// maxLength
				if (maxLength > 0) {
					InputFilter[] filters = new InputFilter[1];
					filters[0] = new InputFilter.LengthFilter(maxLength);
					// Replaces any existing filters with a single length cap; maxLength 0 or less
					// leaves length unlimited.
					dumbTextEdit.setFilters(filters);
				}
				dumbTextEdit.dumbTextContainer = new AbsoluteLayout(Platform.mainActivity);
				ScryerWindowManager.addWindow(dumbTextEdit.dumbTextContainer);
				dumbTextEdit.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
				//Process return key type
				int actionType = EditorInfo.IME_ACTION_DONE;
				switch (returnKeyType) {
					case RETURNKEYTYPE_DEFAULT:
						break;
					case RETURNKEYTYPE_GO:
						actionType = EditorInfo.IME_ACTION_GO;
						break;
					case RETURNKEYTYPE_SEARCH:
						actionType = EditorInfo.IME_ACTION_SEARCH;
						break;
					case RETURNKEYTYPE_SEND:
						actionType = EditorInfo.IME_ACTION_SEND;
						break;
					case RETURNKEYTYPE_NEXT:
						actionType = EditorInfo.IME_ACTION_NEXT;
						break;
				}
				// Requests a keyboard that is not fullscreen only when half-screen is allowed and
				// the SDK supports it; the chosen action is kept either way.
				if (allowHalfScreen && Platform.sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
					// The no-fullscreen flag is applied only when allowHalfScreen is set and on
					// Honeycomb or later.
					dumbTextEdit.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | actionType);
				} else {
					dumbTextEdit.setImeOptions(actionType);
				}
				//process copy paste
				if (!allowCopyPaste) {
					// Disables the long-press menu and empties any text already on the clipboard.
					dumbTextEdit.setLongClickable(false);
					ClipboardManager clipboard = (ClipboardManager)Platform.mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					if (clipboard.hasText()) {
						clipboard.setText("");
					}
				}
				//finish, begin edit
				dumbTextEdit.dumbTextContainer.addView(dumbTextEdit);
				// Forces layout first so the recorded screen Y is the settled position the polling
				// thread compares against.
				ScryerWindowManager.forceLayout();
				int[] loc = new int[2];
				dumbTextEdit.dumbTextContainer.getLocationOnScreen(loc);
				dumbTextEdit.dumbTextContainerY = loc[1];
				ScryerApplication.instance.canvas.getView().setOnTouchListener(dumbTextEdit);
				dumbTextEdit.delayInvokeOpenInputMethod();
				instance = dumbTextEdit;
			}
		});
		// Returns the field the UI-thread block just stored.
		return instance;
	}
	
	/**
	 * Last seen screen Y of the container; written by startInput and by the polling thread when
	 * the container moves.
	 */
	private int dumbTextContainerY = 0;
	/**
	 * Volatile so the polling loop stops once the UI thread marks the exit done; it also makes
	 * later exits do nothing.
	 */
	protected volatile boolean finished = false;
	
	/**
	 * The first thread waits 50 ms, then fakes a tap at the field's right edge, mid height, in the
	 * field's own coordinates, to focus it and open the keyboard; e.g. width 200 taps at x 199.
	 */
	private void delayInvokeOpenInputMethod() {
		(new Thread() {
			public void run() {
				try {
					Thread.sleep(50);
				} catch (Exception e) {}
				Platform.invoke(new Runnable() {
					public void run() {
						int tw = TextFieldImpl.this.getWidth();
						int th = TextFieldImpl.this.getHeight();
						MotionEvent evt1 = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, tw - 1, th / 2, 0);
						TextFieldImpl.this.onTouchEvent(evt1);
						evt1.recycle();
						MotionEvent evt2 = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, tw - 1, th / 2, 0);
						TextFieldImpl.this.onTouchEvent(evt2);
						evt2.recycle();
					}
				});
			}
		}).start();
		(new Thread() {
			// Polls every 50 ms until finished; a vertical move of the container, e.g. from the
			// keyboard, triggers a relayout. The container is kept here, as an exit on the UI
			// thread clears the field.
			final AbsoluteLayout container = dumbTextContainer;
			public void run() {
				while (!finished) {
					if (!isClosed()) {
						int[] loc = new int[2];
						container.getLocationOnScreen(loc);
						if (loc[1] != dumbTextContainerY) {
							dumbTextContainerY = loc[1];
							Platform.invoke(new Runnable() {
								public void run() {
									TextFieldImpl.this.requestLayout();
								}
							});
						}
						try {
							Thread.sleep(50);
						} catch (Exception e) {}
					} else {
						// The exit is only posted, so finished is still false here; breaking stops
						// the loop from posting it again on each pass.
						TextFieldImpl.this.exitInputProcess();
						break;
					}
				}
			}
		}).start();
	}
	
	/**
	 * Posted to the UI thread because callers include the polling thread. finished is set only
	 * after the text is sent, and an exit that runs after it does nothing.
	 */
	private void exitInputProcess() {
		Platform.invoke(new Runnable() {
			public void run() {
				if (finished) {
					return;
				}
				InputMethodManager imm = (InputMethodManager)Platform.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(TextFieldImpl.this.getWindowToken(), 0);
				ScryerWindowManager.removeWindow(dumbTextContainer);
				// The text is reported before finished is set, with reason 0 on confirm and 1 on
				// cancel.
				sendTextToWidget(handle, getText().toString(), confirmed ? INPUTENDED_CONFIRM : INPUTENDED_CANCEL);
				finished = true;
				dumbTextContainer = null;
				// Hands canvas touches back to the canvas now that the field is gone.
				ScryerApplication.instance.canvas.getView().setOnTouchListener(ScryerApplication.instance.canvas);
				ScryerWindowManager.hideSoftKeyPad();
			}
		});
	}

	public void stopInput() {
		// Skips posting once finished; the posted block checks again in case another exit is
		// already queued.
		if (!finished) {
			exitInputProcess();
		}
	}
	
	protected static native void sendTextToWidget(final int handle, final String text, final int endReason);
}
