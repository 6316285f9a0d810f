/*
 * Static helper that treats a null collection the same as an empty one.
 */
package com.welvera.osgi.fw.utils.collection;

import java.util.Collection;

public final class CollectionUtils {

	private CollectionUtils() {
	}

	public static boolean isNullOrEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
