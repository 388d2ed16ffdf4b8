/*
 * Checks four round buttons across three layouts, one row of the table per button. Each row's
 * layout is put in a fresh plain activity, and the label with the expected text is looked for
 * among the button's siblings. The test then compares the label's bounds with the button's and
 * sends a down/up pair at the button's centre through the window's root view.
 */
package it.fenmero.fenmero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The round icon buttons: each shows its word over it, and a tap on it still reaches the button. */
@RunWith(RobolectricTestRunner.class)
public class IconButtonsTest {

    @Test
    public void iconButtonsShowTheirWordAndTakeTheTap() {
        // Each row holds the layout, the button id and the label text expected beside it.
        Object[][] buttons = {{R.layout.qr_reader, R.id.qrReader_btnBack, "Indietro"},
                {R.layout.image_preview, R.id.btnBackFromMediaPreview, "Indietro"}, {R.layout.image_preview, R.id.btnDeleteMedia, "Elimina"},
                {R.layout.show_single_post_or_media, R.id.btnCloseWebViewFromNotifica, "Chiudi"}};
        for (Object[] b : buttons) {
            Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
            screen.setContentView((int) b[0]);
            // Runs the posted layout pass so the views have real bounds before they are read.
            shadowOf(Looper.getMainLooper()).idle();
            View root = screen.getWindow().getDecorView();
            View button = screen.findViewById((int) b[1]);
            TextView word = null;
            // The label is looked for only among the button's siblings; if several match, the last
            // one wins.
            ViewGroup parent = (ViewGroup) button.getParent();
            for (int i = 0; i < parent.getChildCount(); i++)
                if (parent.getChildAt(i) instanceof TextView t && t.getText().toString().equals(b[2])) word = t;
            assertNotNull(b[2].toString(), word);
            // Bounds are joined as "left,top,right,bottom" so a failure prints both boxes; equal
            // strings mean the label exactly covers the button.
            assertEquals(b[2].toString(), button.getLeft() + "," + button.getTop() + "," + button.getRight() + "," + button.getBottom(),
                    word.getLeft() + "," + word.getTop() + "," + word.getRight() + "," + word.getBottom());

            // A one-element array, because the lambda can only capture an effectively final
            // variable.
            int[] taps = {0};
            button.setOnClickListener(v -> taps[0]++);
            int[] at = new int[2];
            button.getLocationInWindow(at);
            // Centre in window coordinates, matching the coordinate space of the decor view that
            // receives the events.
            float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
            // View posts its click on ACTION_UP, so the looper must run before the count is read;
            // exactly 1 shows the overlying label did not swallow the tap.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(b[2].toString(), 1, taps[0]);
        }
    }
}
