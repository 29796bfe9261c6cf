// Stand-in for the abstract base of the Parcel-backed store c.p.VersionedParcelParcel, under the
// name this app's build gives it: the three method caches it is built with, and the calls
// VersionedParcelParcel overrides.
package c.p;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/**
 * Declares only four abstract calls, unlike androidx VersionedParcel, which also declares abstract
 * read and write methods for each value type.
 */
public abstract class VersionedParcel {
    public final ArrayMap<String, Method> writeCache;
    public final ArrayMap<String, Method> readCache;
    public final ArrayMap<String, Class> classCache;

    public VersionedParcel(ArrayMap<String, Method> write, ArrayMap<String, Method> read, ArrayMap<String, Class> class_) {
        this.writeCache = write;
        this.readCache = read;
        this.classCache = class_;
    }

    /** Closes the field opened last. */
    public abstract void closeField();

    /** Opens the field with this id for writing. */
    public abstract void setOutputField(int fieldId);

    /** A nested store on the same data. */
    public abstract VersionedParcel createSubParcel();

    /** Moves to the field with this id for reading; false when it is not there. */
    public abstract boolean readField(int fieldId);
}
