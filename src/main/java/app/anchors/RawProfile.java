/*
 * One profile entry as read from JSON, before its base chain is merged. AnchorsConfig builds one
 * per array element and follows base names through them.
 */
package app.anchors;

/** 构建用的原始 profile(base 未合并、变体原样)。 */
public final class RawProfile {
	public final String name;
	public final long versionCode;
	public final String base;			// nullable
	public final String[] mounts;		// 来自 mounts 字段;变体 key 原样
	public final String[] remove;		// 来自 remove 字段

	public RawProfile(String name, long versionCode, String base, String[] mounts, String[] remove) {
		this.name = name;
		this.versionCode = versionCode;
		this.base = base;
		// Both arrays are stored as passed; readStringArray can supply the shared EMPTY array.
		this.mounts = mounts;
		this.remove = remove;
	}
}
