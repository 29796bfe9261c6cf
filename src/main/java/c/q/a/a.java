package c.q.a;

import android.database.DataSetObservable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base class for adapters that supply pages.
 */
public abstract class a {
    /**
     * Final and created with the adapter, so observers registered on it stay attached for the
     * adapter's whole life.
     */
    public final DataSetObservable a = new DataSetObservable();

    public abstract int b();

    /**
     * Removes a page. Subclasses that remove pages must override this method.
     */
    public void a(ViewGroup container, int position, Object object) {
        throw new UnsupportedOperationException("Required method destroyItem was not overridden");
    }

    public abstract boolean c(View view, Object object);
}
