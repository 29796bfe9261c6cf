/*
 * Exercises two pieces directly under Robolectric. VersionedParcelParcel writes values under
 * numeric field ids into an Android Parcel and, on read, seeks a field by id;
 * ViewPagerInsetsListener hands a pager's insets to each child and combines their results. The
 * parcel tests write through the store and the raw Parcel together, rewind, then read ids in
 * rising order. The insets tests install the listener through ViewCompat as a caller would.
 */
package com.lornevan.tcviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Insets;
import android.os.Parcel;
import android.view.View;
import android.view.WindowInsets;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import c.p.VersionedParcel;
import c.p.VersionedParcelParcel;
import c.q.a.ViewPagerInsetsListener;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    @Test
    public void parcelStoreFindsEachWrittenFieldAndMissesAbsentIds() {
        Parcel parcel = Parcel.obtain();
        VersionedParcelParcel out = new VersionedParcelParcel(parcel);
        out.setOutputField(1);
        parcel.writeInt(111);
        parcel.writeString("first field");
        // Starting field 5 also ends field 1, which the reads below rely on.
        out.setOutputField(5);
        parcel.writeInt(555);
        out.closeField();

        // The parcel is rewound, and a fresh store reads the same Parcel.
        parcel.setDataPosition(0);
        VersionedParcelParcel in = new VersionedParcelParcel(parcel);
        assertTrue(in.readField(1));
        assertEquals(111, parcel.readInt());
        assertFalse(in.readField(3));
        // Field 1's string is never read, yet field 5 is still found, and a missing field 3 does
        // not stop the search.
        assertTrue(in.readField(5));
        assertEquals(555, parcel.readInt());
        // An id beyond the last written field is reported as absent.
        assertFalse(in.readField(9));
        parcel.recycle();
    }

    @Test
    public void nestedParcelStoreReadsOnlyWithinItsField() {
        Parcel parcel = Parcel.obtain();
        VersionedParcelParcel out = new VersionedParcelParcel(parcel);
        out.setOutputField(2);
        // The nested store writes inside outer field 2 and ends with its own closeField.
        VersionedParcel nestedOut = out.createSubParcel();
        nestedOut.setOutputField(1);
        parcel.writeInt(21);
        nestedOut.closeField();
        out.setOutputField(3);
        parcel.writeInt(33);
        out.closeField();

        parcel.setDataPosition(0);
        VersionedParcelParcel in = new VersionedParcelParcel(parcel);
        assertTrue(in.readField(2));
        VersionedParcel nestedIn = in.createSubParcel();
        assertTrue(nestedIn.readField(1));
        assertEquals(21, parcel.readInt());
        // the outer field 3 lies beyond the nested store's end
        assertFalse(nestedIn.readField(3));
        // The outer store still finds field 3 after the nested reads.
        assertTrue(in.readField(3));
        assertEquals(33, parcel.readInt());
        parcel.recycle();
    }

    @Test
    public void pagerInsetsListenerKeepsSmallestSideLeftByAnyChild() {
        ViewPager pager = new ViewPager(RuntimeEnvironment.getApplication());
        List<WindowInsets> seen = new ArrayList<>();
        // The children return (5,0,30,40) and (0,12,30,25) as left, top, right, bottom.
        pager.addView(child(seen, 5, 0, 30, 40));
        pager.addView(child(seen, 0, 12, 30, 25));

        WindowInsetsCompat result = dispatch(pager, 10, 20, 30, 40);

        // the listener's own dispatch comes first; then ViewGroup hands its result on again
        assertEquals(Insets.of(10, 20, 30, 40), seen.get(0).getSystemWindowInsets());
        // The second child gets the original insets, not the first child's result.
        assertEquals(Insets.of(10, 20, 30, 40), seen.get(1).getSystemWindowInsets());
        // Each side takes the smallest value any child left: left min(5,0)=0, top min(0,12)=0,
        // right 30, bottom min(40,25)=25.
        assertEquals(0, result.getSystemWindowInsetLeft());
        assertEquals(0, result.getSystemWindowInsetTop());
        assertEquals(30, result.getSystemWindowInsetRight());
        assertEquals(25, result.getSystemWindowInsetBottom());
    }

    @Test
    public void pagerInsetsListenerReturnsInsetsThePagerConsumedWithoutDispatching() {
        ViewPager pager = new ViewPager(RuntimeEnvironment.getApplication());
        List<WindowInsets> seen = new ArrayList<>();
        pager.addView(child(seen, 0, 0, 0, 0));
        // the pager's own handling consumes them
        pager.setFitsSystemWindows(true);

        WindowInsetsCompat result = dispatch(pager, 10, 20, 30, 40);

        // The pager's consumed insets come back as they are, and no child is ever called.
        assertTrue(result.isConsumed());
        assertTrue(seen.isEmpty());
    }

    /** A child that records the insets it gets and hands back these sides. */
    private static View child(List<WindowInsets> seen, int l, int t, int r, int b) {
        View child = new View(RuntimeEnvironment.getApplication());
        child.setOnApplyWindowInsetsListener((v, got) -> {
            seen.add(got);
            // Only the system window insets are replaced; everything else in got is kept.
            return new WindowInsets.Builder(got).setSystemWindowInsets(Insets.of(l, t, r, b)).build();
        });
        return child;
    }

    /** Installs ViewPagerInsetsListener as the pager's listener, as a caller would, and dispatches insets. */
    private static WindowInsetsCompat dispatch(ViewPager pager, int l, int t, int r, int b) {
        ViewPagerInsetsListener listener = new ViewPagerInsetsListener(pager);
        // A one-element array lets the lambda store its result; it stays null if the listener
        // never runs.
        WindowInsetsCompat[] result = new WindowInsetsCompat[1];
        ViewCompat.setOnApplyWindowInsetsListener(pager,
                (v, insets) -> result[0] = listener.onApplyWindowInsets(v, insets));
        pager.dispatchApplyWindowInsets(
                new WindowInsets.Builder().setSystemWindowInsets(Insets.of(l, t, r, b)).build());
        return result[0];
    }
}
