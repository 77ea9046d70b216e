/*
 * Exercises TextFieldImpl, the edit field laid over the canvas for text input, and FontPainter,
 * which measures and draws text into pixel bytes. The start helper fixes every setting but the
 * handle, flags, text and return key. ended waits for a field to finish, checks that its container
 * is gone and the canvas is its own touch listener again, then returns what the engine received:
 * handle, text and end reason. The tests then cover the input types, the five return keys and the
 * four other ways input ends.
 */
package com.tordetix.scryer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsoluteLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class TextInputTest {
    static TextFieldImpl start(int handle, boolean pass, boolean number, boolean multi, boolean copyPaste, String text,
            int returnKey) {
        // 8 is the maximum length, then text color 0xff00ff00, background 0xff000080, text size 40
        // and the rectangle x 10, y 20, width 200, height 30, as the first test asserts.
        return TextFieldImpl.startInput(handle, pass, number, multi, 8, true, copyPaste, text, 0xff00ff00, 0xff000080,
                40, 10, 20, 200, 30, returnKey);
    }

    static String ended(TextFieldImpl field) throws Exception {
        TestApp.idleUntil(() -> field.finished);
        // A finished field must have removed its container and handed the canvas's touches back to
        // the canvas.
        assertFalse(field.dumbTextContainer != null);
        assertSame(ScryerApplication.instance.canvas, shadowOf(ScryerApplication.instance.canvas.getView()).getOnTouchListener());
        return TestApp.engine("sendTextToWidget");
    }

    @Test
    public void anEditFieldIsLaidOverTheCanvasAndEndsWithItsReason() throws Exception {
        TestApp.start();
        View canvas = ScryerApplication.instance.canvas.getView();
        ClipboardManager clipboard = (ClipboardManager) Platform.mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard is cleared when a field without copy and paste starts, so "secret" is not
        // pastable.
        clipboard.setText("secret");
        TextFieldImpl field = start(7, true, false, false, false, "init", 0);
        assertSame(field.dumbTextContainer, ScryerWindowManager.getTop());
        AbsoluteLayout.LayoutParams at = (AbsoluteLayout.LayoutParams) field.getLayoutParams();
        assertEquals("10 20 200 30 init", at.x + " " + at.y + " " + at.width + " " + at.height + " " + field.getText());
        assertEquals(0xff000080, ((ColorDrawable) field.getBackground()).getColor());
        assertEquals(0xff00ff00, field.getCurrentTextColor());
        // The text size is at most the 40 passed in and the line height at most 42.
        assertTrue(field.getLineHeight() <= 42 && field.getTextSize() <= 40);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType());
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(8, ((InputFilter.LengthFilter) field.getFilters()[0]).getMax());
        assertFalse(field.isLongClickable());
        assertEquals("", clipboard.getText().toString());
        // While the field is up it receives the canvas's touches, which lets a tap on the canvas
        // end the input.
        assertSame(field, shadowOf(canvas).getOnTouchListener());
        int[] actions = { EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_NEXT,
                EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_SEND };
        for (int key = 0; key < 5; key++) {
            // Return key k selects actions[k]; key 0 reuses the first field, which was opened with
            // return key 0.
            TextFieldImpl f = key == 0 ? field : start(key, false, false, false, true, "", key);
            assertEquals(0x02000000 | actions[key], f.getImeOptions());
            f.setText("typed" + key);
            f.onEditorAction(actions[key]);
            // An editor action ends input with the typed text and reason 0.
            assertEquals(f.handle + " typed" + key + " 0", ended(f));
        }
        ScryerJNI.setSystemProperty("sendTextToWidget", "-");
        // Stopping a field that already finished sends nothing to the engine.
        field.stopInput();
        assertEquals("-", TestApp.engine("sendTextToWidget"));
        TextFieldImpl numbers = start(8, false, true, false, true, "12", 0);
        assertEquals(InputType.TYPE_CLASS_NUMBER, numbers.getInputType());
        assertTrue(numbers.isLongClickable());
        // The back key ends input with reason 1 and keeps the text.
        numbers.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("8 12 1", ended(numbers));
        TextFieldImpl lines = start(9, false, false, true, true, "a b", 0);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, lines.getInputType());
        // A touch on the canvas ends the multi-line field with reason 1.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("9 a b 1", ended(lines));
        TextFieldImpl line = start(10, false, false, false, true, "x", 0);
        assertTrue(line.getTransformationMethod() instanceof SingleLineTransformationMethod);
        // stopInput on a live field also ends it with reason 1.
        line.stopInput();
        assertEquals("10 x 1", ended(line));
    }

    @Test
    public void fontsChangeOnlyWithNameOrSizeAndDrawWhiteTextOnTransparent() throws Exception {
        TestApp.start();
        // The static paint is read by reflection to tell whether setFont built a new one.
        Field paint = FontPainter.class.getDeclaredField("paint");
        paint.setAccessible(true);
        FontPainter.setFont(null, 24);
        Object first = paint.get(null);
        FontPainter.setFont(null, 24);
        assertSame(first, paint.get(null));
        // A font file that cannot be found gives a new paint with the default typeface and logs
        // the file name under "Scryer".
        FontPainter.setFont("missing.ttf", 24);
        assertNotSame(first, paint.get(null));
        assertEquals(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL), ((Paint) paint.get(null)).getTypeface());
        assertTrue(ShadowLog.getLogsForTag("Scryer").get(0).msg.endsWith("missing.ttf"));
        int[] size = FontPainter.getTextSize("Hello");
        assertEquals(24, size[1]);
        assertTrue(size[0] >= 12);
        // Empty text still measures 12 wide and 24 high at size 24.
        assertEquals("12 24", FontPainter.getTextSize("")[0] + " " + FontPainter.getTextSize("")[1]);
        assertEquals(0xffffffff, ((Paint) paint.get(null)).getColor());
        Object[] drawn = FontPainter.drawText("Hello");
        assertArrayEquals(size, (int[]) drawn[0]);
        byte[] pixels = (byte[]) drawn[1];
        // Four bytes per pixel over width times height 24.
        assertEquals(size[0] * 24 * 4, pixels.length);
        for (int i = 0; i < pixels.length; i += 4) {
            // white, premultiplied: every channel equals alpha; the corner is transparent
            assertTrue(pixels[i] == pixels[i + 3] && pixels[i + 1] == pixels[i + 3] && pixels[i + 2] == pixels[i + 3]);
        }
        // The first pixel's alpha is 0, so the background is transparent.
        assertEquals(0, pixels[3]);
        FontPainter.setFont("missing.ttf", 30);
        // A size change alone also rebuilds the paint.
        assertEquals(30, FontPainter.getTextSize("Hello")[1]);
    }
}
