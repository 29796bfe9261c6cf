// Stand-in for the abstract base of the Parcel-backed store c.p.b_2, under the name this app's
// build gives it: the three method caches it is built with, and the calls b_2 overrides.
package c.p;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

public abstract class a {
    public final ArrayMap<String, Method> a;
    public final ArrayMap<String, Method> b;
    public final ArrayMap<String, Class> c;

    public a(ArrayMap<String, Method> write, ArrayMap<String, Method> read, ArrayMap<String, Class> class_) {
        this.a = write;
        this.b = read;
        this.c = class_;
    }

    /** Closes the field opened last. */
    public abstract void a();

    /** Opens the field with this id for writing. */
    public abstract void l(int fieldId);

    /** A nested store on the same data. */
    public abstract a b();

    /** Moves to the field with this id for reading; false when it is not there. */
    public abstract boolean h(int fieldId);
}
