/*
 * Abstract content provider base that keeps one Boolean flag per thread.
 */
package com.mivorio.dev335074.app408184;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
