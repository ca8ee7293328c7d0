/*
 * Checks RichDummyEdit.install against the SDLActivity and DummyEdit stubs. The first test swaps
 * SDL's text field for a RichDummyEdit and then drives its input connection: keyboard images must
 * reach GifBridge, a read grant must be taken, and plain text must still pass. The second test
 * shows that install answers 0 while SDL has made no field.
 */
package org.libsdl.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipDescription;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;

import com.android.internal.inputmethod.IInputContentUriToken;

import org.galdenix.ime.GifBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RichDummyEditTest {
    @Test
    public void keyboardGifReachesGifBridgeThroughSwappedField() {
        SDLActivity activity = Robolectric.buildActivity(SDLActivity.class).setup().get();
        // install answers 1 once a field is in place.
        assertEquals(1, RichDummyEdit.install(activity));
        // Idling runs anything install posted to the main thread before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        RichDummyEdit field = (RichDummyEdit) SDLActivity.mTextEdit;
        assertSame(SDLActivity.mLayout, field.getParent());
        // The old field is gone, so the new field is the layout's only child. A second install
        // also answers 1.
        assertEquals(1, SDLActivity.mLayout.getChildCount());
        assertEquals(1, RichDummyEdit.install(activity));

        EditorInfo info = new EditorInfo();
        InputConnection ic = field.onCreateInputConnection(info);
        // These are the image types the field offers the keyboard, in this order.
        assertArrayEquals(new String[] {"image/gif", "image/webp", "image/png", "image/jpeg"}, info.contentMimeTypes);
        long seq = GifBridge.seq;
        Uri gif = Uri.parse("content://keyboard/gifs/42");
        // Without a grant flag the commit succeeds, GifBridge records the URI and its seq rises by
        // exactly one.
        assertTrue(ic.commitContent(new InputContentInfo(gif, new ClipDescription("gif", new String[] {"image/gif"})), 0, null));
        assertEquals(gif.toString(), GifBridge.lastUri);
        assertEquals(seq + 1, GifBridge.seq);
        InputContentInfo granted = new InputContentInfo(gif, new ClipDescription("gif", new String[] {"image/gif"}));
        final int[] taken = {0};
        granted.setUriToken(new IInputContentUriToken.Default() { @Override public void take() { taken[0]++; } });
        // InputContentInfo.requestPermission calls the token's take(), so a count of 1 shows the
        // read grant was taken once.
        assertTrue(ic.commitContent(granted, InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null));
        assertEquals("the keyboard's read grant is taken up", 1, taken[0]);
        // Null content is refused.
        assertFalse(ic.commitContent(null, 0, null));
        assertTrue("text still goes through", ic.commitText("a", 1));
    }

    @Test
    public void installBeforeSdlMadeItsFieldReturnsZero() {
        SDLActivity.mTextEdit = null;
        // buildActivity without setup() never runs onCreate, so the stub leaves mTextEdit null as
        // set above.
        assertEquals(0, RichDummyEdit.install(Robolectric.buildActivity(SDLActivity.class).get()));
    }
}
