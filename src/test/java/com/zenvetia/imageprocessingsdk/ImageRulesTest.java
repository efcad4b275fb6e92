/*
 * Checks image rules on pictures drawn in memory: picture fills a background, paints one rectangle
 * and compresses it to PNG, and those bytes are the input of each call. The tests cover
 * Util.roundOrientation, clipping a quad to a rectangle, gray and black-and-white conversion,
 * finding the page's quad, and ppPDF writing. Output files go to a temporary folder, named through
 * path.
 */
package com.zenvetia.imageprocessingsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.zenvetia.libharupdf.ppPDF;
import com.zenvetia.ppcamera.Util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageRulesTest {
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so files from one test
     * never reach another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A w x h picture of the background colour with the rectangle in the foreground colour, as PNG. */
    private static byte[] picture(int w, int h, int background, int foreground, int l, int t, int r, int b) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(background);
        Paint paint = new Paint();
        paint.setColor(foreground);
        canvas.drawRect(l, t, r, b, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the drawn colours reach the library exactly; the quality argument is
        // ignored for PNG.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    @Test
    public void roundOrientationSnapsToQuartersWithHysteresis() {
        // With no earlier orientation (-1), 10 snaps to 0; from 0, 300 moves to 270, but 46 stays
        // at 0 because the old quarter is kept just past the 45 degree midpoint.
        assertEquals(0, Util.roundOrientation(10, -1));
        assertEquals(270, Util.roundOrientation(300, 0));
        assertEquals(0, Util.roundOrientation(46, 0));
    }

    @Test
    public void clipWarpsTheQuadToARectangleFromWhicheverCornerItStarts() {
        byte[] jpeg = picture(200, 100, Color.WHITE, Color.RED, 50, 20, 150, 80);
        // The same rectangle listed from the top-left and from the bottom-right must both give
        // 100x60, the size of the red area from (50,20) to (150,80).
        int[][] quads = { { 50, 20, 150, 20, 150, 80, 50, 80 }, { 150, 80, 50, 80, 50, 20, 150, 20 } };
        for (int[] quad : quads) {
            Bitmap clip = ImageProcessingLib.clipImage(jpeg, quad, path("clip.jpg"));
            assertEquals(100, clip.getWidth());
            assertEquals(60, clip.getHeight());
            // Pixels one in from each corner and at the centre must all be red, so none of the
            // white surroundings came into the clip.
            for (int[] p : new int[][] { { 1, 1 }, { 98, 1 }, { 98, 58 }, { 1, 58 }, { 50, 30 } })
                assertEquals(Color.RED, clip.getPixel(p[0], p[1]));
            // clipImage also writes the clip to the given path, which must decode to the same
            // width.
            assertEquals(100, BitmapFactory.decodeFile(path("clip.jpg")).getWidth());
        }
    }

    @Test
    public void grayAndBlackWhiteFilesHoldOnlyThoseTones() {
        // x=20 falls in the (30,60,160) rectangle and x=180 in the (200,120,40) background, so
        // both tones are checked.
        byte[] jpeg = picture(200, 100, Color.rgb(200, 120, 40), Color.rgb(30, 60, 160), 0, 0, 100, 100);
        // Mode 1 is gray: red, green and blue must agree within 2, leaving room for JPEG rounding.
        assertEquals(0, ImageProcessingLib.convertImageColor(jpeg, path("gray.jpg"), 1));
        Bitmap gray = BitmapFactory.decodeFile(path("gray.jpg"));
        for (int x : new int[] { 20, 180 }) {
            int p = gray.getPixel(x, 50);
            assertTrue(Math.abs(Color.red(p) - Color.green(p)) < 3 && Math.abs(Color.blue(p) - Color.green(p)) < 3);
        }
        // Mode 2 is black and white: the darker rectangle must come out near 0 and the lighter
        // background near 255.
        assertEquals(0, ImageProcessingLib.convertImageColor(jpeg, path("bw.jpg"), 2));
        Bitmap bw = BitmapFactory.decodeFile(path("bw.jpg"));
        assertTrue(Color.green(bw.getPixel(20, 50)) < 10);
        assertTrue(Color.green(bw.getPixel(180, 50)) > 245);
        // Bytes that do not decode as a picture give -1 instead of 0.
        assertEquals(-1, ImageProcessingLib.convertImageColor(new byte[] { 1, 2, 3 }, path("no.jpg"), 1));
    }

    @Test
    public void getClipRectFindsTheLightPageOrFallsBackToTheWholePicture() {
        int[] quad = new int[8];
        // A white 200x200 square on dark gray: the quad must list its corners top-left, top-right,
        // bottom-right, bottom-left, each coordinate within 2 pixels.
        ImageProcessingLib.getClipRect(picture(400, 300, Color.DKGRAY, Color.WHITE, 100, 50, 300, 250), quad);
        int[] page = { 100, 50, 300, 50, 300, 250, 100, 250 };
        for (int i = 0; i < 8; i++)
            assertTrue(quad[i] + " at " + i, Math.abs(quad[i] - page[i]) <= 2);
        // A light spot under a tenth of the picture is no page.
        ImageProcessingLib.getClipRect(picture(400, 300, Color.DKGRAY, Color.WHITE, 10, 10, 40, 40), quad);
        // The 30x30 spot is 900 of 120000 pixels, below a tenth (12000), so the whole picture's
        // corners come back.
        assertArrayEquals(new int[] { 0, 0, 400, 0, 400, 300, 0, 300 }, quad);
    }

    @Test
    public void aPdfWithAMissingImageFailsAndIsNotWritten() {
        byte[] jpeg = picture(60, 40, Color.WHITE, Color.BLACK, 0, 0, 10, 10);
        // Clipping the whole 60x40 picture writes the JPEG the PDF embeds.
        ImageProcessingLib.clipImage(jpeg, new int[] { 0, 0, 60, 0, 60, 40, 0, 40 }, path("page.jpg"));
        String pdf = path("out.pdf");
        assertTrue(new ppPDF().createPDFFile(pdf, new String[] { path("page.jpg") }));
        // Deleting the file first lets the next check show whether the failing call writes one.
        assertTrue(new File(pdf).delete());
        // One missing image fails the whole PDF and leaves no file, even though the first image
        // exists.
        assertFalse(new ppPDF().createPDFFile(pdf, new String[] { path("page.jpg"), path("missing.jpg") }));
        assertFalse(new File(pdf).exists());
    }
}
