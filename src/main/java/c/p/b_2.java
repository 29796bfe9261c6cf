package c.p;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/** Parcel-backed store in which every field is written as its size, its id and its data. */
public class b_2 extends a {
    /**
     * The field is final, so every nested store made by b() writes into and reads from this same
     * Parcel.
     */
    public final Parcel e;
    public final int f;
    public final int g;
    public final String h;
    public final SparseIntArray d = new SparseIntArray();
    public int i = -1;
    public int j = 0;
    public int k = -1;

    @Override
    public void a() {
        // i stays -1 until l() opens a field, so the first call has no size slot to patch.
        if (i >= 0) {
            int start = d.get(i);

            int end = e.dataPosition();
            // Seek back to the placeholder int written by l(). The size counts from the start of
            // that slot, so for a field opened at 100 and closed at 120 the stored size is 20.
            e.setDataPosition(start);
            e.writeInt(end - start);
            // Restore the end position so later writes append after this field, not over it.
            e.setDataPosition(end);
        }
    }

    @Override
    public void l(int fieldId) {
        // Close the previous field first, so its size is patched before the new header is written.
        a();
        this.i = fieldId;
        d.put(fieldId, e.dataPosition());
        e.writeInt(0);
        e.writeInt(fieldId);
    }

    /** Start Top-level (parent) mode. */
    public b_2(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(),
                "", new ArrayMap<String, Method>(), new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
    }

    public b_2(Parcel p, int startPos, int endPos, String prefix,
               ArrayMap<String, Method> write,
               ArrayMap<String, Method> read,
               ArrayMap<String, Class> class_) {
        super(write, read, class_);
        e = p;
        f = startPos;
        g = endPos;
        j = startPos;
        this.h = prefix;
    }

    @Override
    public a b() {
        // The nested store starts at the current position. Its end is this store's end if h() has
        // not advanced j yet, otherwise the start of the next field.
        b_2 nested = new b_2(e, e.dataPosition(),
                j == f ? g : j,
                h + "  ", a, b, c);

        return nested;
    }

    @Override
    public boolean h(int fieldId) {
        while (j < g) {
            if (k == fieldId) {
                return true;
            }
            if (String.valueOf(k).compareTo(String.valueOf(fieldId)) > 0) {
                // Fields are ordered, and the current one already sorts after
                // the requested id, so the requested field is not in the stream.
                return false;
            }

            // Each field starts with its size and its id.
            e.setDataPosition(j);
            int size = e.readInt();
            k = e.readInt();
            // size includes the size and id ints themselves, so adding it to j lands exactly on
            // the next field's header.
            j += size;
        }
        return k == fieldId;
    }
}
