/*
 * Immutable result of merging a profile's base chain. The mount map is copied into a new
 * LinkedHashMap, so it keeps the caller's insertion order. mountIds is a read-only snapshot of
 * those keys in that same order.
 */
package app.anchors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ResolvedProfile {
	public final String name;
	public final long versionCode;
	public final Map mountMap; // mount id → anchor key, in insertion order
	public final List mountIds; // ordered

	public ResolvedProfile(String name, long versionCode, LinkedHashMap mountMap) {
		this.name = name;
		this.versionCode = versionCode;
		this.mountMap = Collections.unmodifiableMap(new LinkedHashMap(mountMap));
		this.mountIds = Collections.unmodifiableList(new ArrayList(mountMap.keySet()));
	}

	@Override
	public final String toString() {
		return "Profile{" + name + " (" + versionCode + ")}";
	}
}
