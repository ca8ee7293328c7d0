/*
 * Checks that EmojiRenderer.render draws emoji text into a PNG at a given path and size, creating
 * missing folders. It returns false for null or empty text, a null path, or a folder that cannot
 * be made.
 */
package org.galdenix.emoji;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmojiRendererTest {
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    @Test
    public void emojiSequenceIsRenderedToPng() throws Exception {
        // Neither new nor folder exists yet, so render must create both.
        File out = new File(dir, "new/folder/family.png");
        // A multi-code-point emoji sequence at size 64 checks that joined sequences are drawn.
        assertTrue(EmojiRenderer.render("\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67", out.getPath(), 64));
        byte[] bytes = Files.readAllBytes(out.toPath());
        Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertTrue(png.getWidth() > 16 && png.getHeight() > 16);
        int inked = 0;
        for (int x = 0; x < png.getWidth(); x++) {
            for (int y = 0; y < png.getHeight(); y++) if (png.getPixel(x, y) != 0) inked++;
        }
        // Counting non-transparent pixels shows something was drawn, not just an empty canvas of
        // the right size.
        assertTrue("the emoji is drawn", inked > 100);
    }

    @Test
    public void falseWithoutTextOrPathOrWhenFolderCannotBeMade() throws Exception {
        String png = new File(dir, "e.png").getPath();
        assertFalse(EmojiRenderer.render(null, png, 64));
        assertFalse(EmojiRenderer.render("", png, 64));
        assertFalse(EmojiRenderer.render("\uD83D\uDE00", null, 64));
        File file = new File(dir, "plain");
        // A regular file in the parent path makes mkdirs fail, which must give false instead of an
        // exception.
        assertTrue(file.createNewFile());
        assertFalse(EmojiRenderer.render("\uD83D\uDE00", new File(file, "sub/e.png").getPath(), 64));
    }
}
