/*
 * Abstract ContentProvider base holding a private per-thread Boolean flag.
 */
package net.mivorio.dev260045.app556216;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> threadFlag = new ThreadLocal<Boolean>();
}
