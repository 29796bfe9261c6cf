/*
 * Writes and reads tagged fields in an Android Parcel. setOutputField writes a placeholder size
 * and the id, and closeField patches the size once the field's data is written. Every field must
 * therefore be closed, by the next setOutputField or a final closeField, before the data is read.
 * readField walks headers from nextRead, skipping each field by its size until it finds the id,
 * passes endPos or meets an id that sorts after it as a string.
 */
package c.p;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/** Parcel-backed store in which every field is written as its size, its id and its data. */
public class VersionedParcelParcel extends VersionedParcel {
    /**
     * The field is final, so every nested store made by createSubParcel() writes into and reads
     * from this same Parcel.
     */
    public final Parcel parcel;
    public final int startPos;
    public final int endPos;
    public final String prefix;
    /**
     * Maps each field id to the position of its size slot; closeField looks up the current field
     * there.
     */
    public final SparseIntArray positionLookup = new SparseIntArray();
    public int currentField = -1;
    /**
     * Position of the next field header to read; starts at startPos.
     */
    public int nextRead = 0;
    /**
     * Id of the field whose header was read last; -1 until the first header is read.
     */
    public int readFieldId = -1;

    @Override
    public void closeField() {
        // currentField stays -1 until setOutputField() opens a field, so the first call has no
        // size slot to patch.
        if (currentField >= 0) {
            int start = positionLookup.get(currentField);

            int end = parcel.dataPosition();
            // Seek back to the placeholder int written by setOutputField(). The size counts from
            // the start of that slot, so for a field opened at 100 and closed at 120 the stored
            // size is 20.
            parcel.setDataPosition(start);
            parcel.writeInt(end - start);
            // Restore the end position so later writes append after this field, not over it.
            parcel.setDataPosition(end);
        }
    }

    @Override
    public void setOutputField(int fieldId) {
        // Close the previous field first, so its size is patched before the new header is written.
        closeField();
        this.currentField = fieldId;
        // The slot's position is recorded before the size is written, so closeField can seek back
        // to it; a field opened at 100 gets its size at 100 and its id at 104.
        positionLookup.put(fieldId, parcel.dataPosition());
        parcel.writeInt(0);
        parcel.writeInt(fieldId);
    }

    /** Start Top-level (parent) mode. */
    public VersionedParcelParcel(Parcel parcel) {
        // A top-level store covers the current position to the end of the data and gets fresh,
        // empty method and class caches.
        this(parcel, parcel.dataPosition(), parcel.dataSize(),
                "", new ArrayMap<String, Method>(), new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
    }

    public VersionedParcelParcel(Parcel p, int startPos, int endPos, String prefix,
               ArrayMap<String, Method> write,
               ArrayMap<String, Method> read,
               ArrayMap<String, Class> class_) {
        super(write, read, class_);
        parcel = p;
        this.startPos = startPos;
        this.endPos = endPos;
        // Reading begins at startPos, not wherever the parcel's position stands later.
        nextRead = startPos;
        this.prefix = prefix;
    }

    @Override
    public VersionedParcel createSubParcel() {
        // The nested store starts at the current position. Its end is this store's end if
        // readField() has not advanced nextRead yet, otherwise the start of the next field.
        VersionedParcelParcel nested = new VersionedParcelParcel(parcel, parcel.dataPosition(),
                nextRead == startPos ? endPos : nextRead,
                prefix + "  ", writeCache, readCache, classCache);

        return nested;
    }

    @Override
    public boolean readField(int fieldId) {
        while (nextRead < endPos) {
            // A field found by an earlier call is reported again without moving, so asking for the
            // same id twice works.
            if (readFieldId == fieldId) {
                return true;
            }
            if (String.valueOf(readFieldId).compareTo(String.valueOf(fieldId)) > 0) {
                // Fields are ordered, and the current one already sorts after
                // the requested id, so the requested field is not in the stream.
                return false;
            }

            // Each field starts with its size and its id.
            parcel.setDataPosition(nextRead);
            // The position is set first, so reading resumes at the header even if the previous
            // field's data was only partly read.
            int size = parcel.readInt();
            readFieldId = parcel.readInt();
            // size includes the size and id ints themselves, so adding it to nextRead lands
            // exactly on the next field's header.
            nextRead += size;
        }
        // Reached when the headers run out at endPos; true only if the last header read had the
        // requested id.
        return readFieldId == fieldId;
    }
}
