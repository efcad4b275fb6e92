package com.zenvetia.signaturesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The outline pieces of the stroke engine (stubs/native/signaturesdk.c) as SignaturesView feeds it. */
@RunWith(RobolectricTestRunner.class)
public class StrokeEngineTest {
    SignatureLibrary lib = new SignatureLibrary();

    @Before
    public void setUp() {
        assertTrue(SignatureLibrary.mLibLoadSuccess);
        lib.uninitialized();
        lib.initializePPSDH(1000);
        lib.setStrokeWidth(8);
    }

    ArrayList<SDHStroke> stroke(float step) {
        lib.touchBegin(0, 50);
        for (int i = 1; i <= 10; i++) lib.touchMove(i * step, 50);
        lib.touchEnd(10 * step, 50);
        ArrayList<SDHStroke> pieces = new ArrayList<>();
        lib.getDrawStrokes(pieces);
        return pieces;
    }

    static SDHPoint p(SDHStroke s, int seg, boolean side1) {
        SDHSegment g = s.segments.get(seg);
        return side1 ? g.curve1Point : g.curve2Point;
    }

    /** The distance between the two sides at segment seg. */
    static float width(SDHStroke s, int seg) {
        return (float) Math.hypot(p(s, seg, true).x - p(s, seg, false).x, p(s, seg, true).y - p(s, seg, false).y);
    }

    @Test
    public void aSlowStrokeIsWideAndAFastOneThin() {
        ArrayList<SDHStroke> slow = stroke(2);
        assertEquals(11, slow.size()); // a piece per move and one at the pen-up
        SDHStroke first = slow.get(0), last = slow.get(10);
        assertFalse(first.isShortLine);
        assertEquals(4, first.segments.size());
        assertEquals(4, width(first, 0), 1e-3); // starts at half the pen width
        assertEquals(0, p(first, 0, true).x, 1e-3);
        assertEquals(20, p(last, 3, true).x, 1e-3); // ends at the pen-up
        assertEquals(p(last, 3, true).y, 100 - p(last, 3, false).y, 1e-3); // sides either side of y=50
        // 2 px a sample on a 1000 px screen is speed 0.2: 2 + (8 - 2) / 1.2 = 7
        assertEquals(7, width(last, 3), 1e-2);
        lib.getDrawStrokes(slow);
        assertEquals(11, slow.size()); // the queue was emptied by the first fetch

        ArrayList<SDHStroke> fast = stroke(100);
        float w = width(fast.get(10), 3);
        assertTrue("" + w, w > 2 && w < 3);
        for (int i = 1; i < 10; i++) assertTrue(width(fast.get(i), 3) < width(fast.get(i - 1), 3));
    }

    @Test
    public void aTapIsAShortLine() {
        lib.touchBegin(30, 40);
        lib.touchMove(30.5f, 40); // under a pixel: not a move
        lib.touchEnd(30, 40);
        ArrayList<SDHStroke> pieces = new ArrayList<>();
        lib.getDrawStrokes(pieces);
        assertEquals(1, pieces.size());
        assertTrue(pieces.get(0).isShortLine);
        assertEquals(30, p(pieces.get(0), 0, true).x, 0);
        assertEquals(40, p(pieces.get(0), 3, true).y, 0);
    }
}
