/*
 * Immutable named list of keys. The constructor copies the given list, wraps the copy read-only
 * and caches its size, so later changes to the caller's list never show here.
 */
package app.anchors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AnchorGroup {
	public final String name;
	public final List keys;
	public final int keyCount;

	public AnchorGroup(String name, List keys) {
		this.name = name;
		keys = new ArrayList(keys);
		this.keys = Collections.unmodifiableList(keys);
		this.keyCount = keys.size();
	}
}
