/*
 * Declares the contract for a page-supplying adapter: a page count, a test that matches a view to
 * the object standing for a page, and page removal, plus one observable that listeners of data
 * changes register on.
 */
package c.q.a;

import android.database.DataSetObservable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base class for adapters that supply pages.
 */
public abstract class PagerAdapter {
    /**
     * Final and created with the adapter, so observers registered on it stay attached for the
     * adapter's whole life.
     */
    public final DataSetObservable observable = new DataSetObservable();

    public abstract int getCount();

    /**
     * Removes a page. Subclasses that remove pages must override this method.
     */
    public void destroyItem(ViewGroup container, int position, Object object) {
        // A subclass that removes pages but never overrides this method fails on the first
        // removal.
        throw new UnsupportedOperationException("Required method destroyItem was not overridden");
    }

    public abstract boolean isViewFromObject(View view, Object object);
}
