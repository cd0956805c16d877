package xyz.fenbetra;

import android.content.ContentProvider;

/**
 * Base class for a content provider backed by SQLite.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * A thread local variable that lets us know if we're in a transaction or
     * not.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
