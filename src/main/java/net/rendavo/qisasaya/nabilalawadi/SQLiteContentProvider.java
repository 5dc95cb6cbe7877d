/*
 * Abstract ContentProvider base that holds one per-thread Boolean field.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
