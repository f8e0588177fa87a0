/*
 * Parses and validates an anchors JSON document in a single constructor pass. The order is: header
 * fields, the anchors and classes key sets, each profile entry, then merging every profile's base
 * chain into a ResolvedProfile. The first problem stops construction with an
 * IllegalArgumentException. A built instance therefore always has schema 1, a non-empty anchors
 * set, unique profile names and version codes, variant suffixes that name known profiles, and a
 * top profile matching both appVersion and the top-level versionCode. parse routes JSON syntax
 * errors into the same exception type.
 */
package app.anchors;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * anchors.json 解析 + 校验,失败时抛出 IllegalArgumentException。
 * 所有集合不可变;加载时即解析所有 profile 的 base/remove 继承。
 */
public final class AnchorsConfig {
	/**
	 * Returned by readStringArray for an absent or null optional key, so loops over remove need no
	 * null check.
	 */
	public static final String[] EMPTY = {};

	public final long topVersionCode;
	public final String appVersion;
	/** anchors 段的键。 */
	public final Set anchors;
	/** classes 段的键。 */
	public final Set classes;
	/** 按原数组顺序排列。 */
	public final List profiles;
	/** long-keyed:该 long 为 versionCode 对应的 profile。 */
	public final Map profilesByVersionCode;
	public final Map profilesByName;
	public final ResolvedProfile topProfile; // 解析好的 top(appVersion)profile

	public AnchorsConfig(JSONObject root) {
		// schemaVersion
		Object sv = root.opt("schemaVersion");
		if (!(sv instanceof Number)) {
			throw new IllegalArgumentException("missing or non-number schemaVersion");
		}
		long svLong = ((Number) sv).longValue();
		// The range check runs before narrowing to int. Without it, 4294967297 would narrow to 1
		// and pass the version test.
		if (svLong < Integer.MIN_VALUE || svLong > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("bad schemaVersion: " + svLong);
		}
		int schemaVersion = (int) svLong;
		if (schemaVersion != 1) {
			throw new IllegalArgumentException("unsupported schemaVersion: " + schemaVersion);
		}

		// top-level
		readString(root, "app");
		appVersion = readString(root, "appVersion");
		readString(root, "generatedBy");
		topVersionCode = readVersionCode(root);

		// anchors / classes
		Set anchorsSet = readKeySet(root, "anchors");
		// classes may be empty, but anchors may not.
		if (anchorsSet.isEmpty()) {
			throw new IllegalArgumentException("anchors section is empty");
		}
		this.anchors = anchorsSet;

		Set classesSet = readKeySet(root, "classes");
		this.classes = classesSet;

		// profiles
		JSONArray profilesArr = root.optJSONArray("profiles");
		if (profilesArr == null || profilesArr.length() == 0) {
			throw new IllegalArgumentException("profiles must be a non-empty array");
		}
		List rawProfiles = new ArrayList(profilesArr.length());
		Set names = new LinkedHashSet();
		Set versionCodes = new LinkedHashSet();
		for (int i = 0; i < profilesArr.length(); i++) {
			JSONObject jp = profilesArr.optJSONObject(i);
			// optJSONObject yields null for any element that is not an object, JSON null included.
			if (jp == null) {
				throw new IllegalArgumentException("profile[" + i + "] is not an object");
			}
			String vn = readString(jp, "versionName");
			// Names are checked before version codes, so a profile duplicating both is reported by
			// name.
			if (!names.add(vn)) {
				throw new IllegalArgumentException("duplicate profile versionName: " + vn);
			}
			long vc = readVersionCode(jp);
			if (!versionCodes.add(vc)) {
				throw new IllegalArgumentException("duplicate profile versionCode: " + vc);
			}
			Object baseObj = jp.opt("base");
			// An absent key, JSON null, or an empty string (see below) all mean no base. A
			// non-string value is rejected by the next check.
			String base = (baseObj == null || JSONObject.NULL.equals(baseObj)) ? null : (baseObj instanceof String ? (String) baseObj : null);
			if (baseObj != null && !JSONObject.NULL.equals(baseObj) && !(baseObj instanceof String)) {
				throw new IllegalArgumentException("non-string base");
			}
			if (base != null && base.isEmpty()) {
				base = null;
			}
			// mounts is required; remove is optional and defaults to EMPTY.
			String[] mounts = readStringArray(jp, "mounts", vn, true);
			String[] remove = readStringArray(jp, "remove", vn, false);
			rawProfiles.add(new RawProfile(vn, vc, base, mounts, remove));
		}

		// 按 versionName 索引原始 profile。
		Map byName = new LinkedHashMap();
		for (Object o : rawProfiles) {
			RawProfile r = (RawProfile) o;
			byName.put(r.name, r);
		}
		// 校验 anchors/classes 中带 @variant 的键:变体须为已知 profile 名。
		for (Object k : anchors) stripAnchorVariant((String) k, byName.keySet());
		for (Object k : classes) stripAnchorVariant((String) k, byName.keySet());

		// anchors 与 classes 的并集,供 mount 引用验证用。
		Set anchorsAndClasses = new LinkedHashSet(anchors);
		anchorsAndClasses.addAll(classes);

		// 继承解析:profile 自身持有完整 mount 映射。
		List resolved = new ArrayList(rawProfiles.size());
		Map byVc = new LinkedHashMap();
		Map resolvedByName = new LinkedHashMap();
		for (Object o : rawProfiles) {
			RawProfile rr = (RawProfile) o;
			// 获取 base 链,含自身,循环检测(visited)。
			List chain = new ArrayList();
			Set visited = new LinkedHashSet();
			RawProfile cur = rr;
			while (cur != null) {
				// Example cycle: A has base B and B has base A. visited becomes {A, B}, then
				// adding A again fails with "profile base cycle at: A".
				if (!visited.add(cur.name)) {
					throw new IllegalArgumentException("profile base cycle at: " + cur.name);
				}
				chain.add(cur);
				if (cur.base == null) break;
				// A base must name a profile from the same document.
				RawProfile next = (RawProfile) byName.get(cur.base);
				if (next == null) {
					throw new IllegalArgumentException("profile base not found: " + cur.base);
				}
				cur = next;
			}

			// base 优先:从顶到自为序(反转后)合并。同子中键重复视为重复 mount。
			Collections.reverse(chain);
			// mountId → anchorKey,LinkedHashMap 保序。
			LinkedHashMap mountMap = new LinkedHashMap();
			for (Object ro : chain) {
				RawProfile r = (RawProfile) ro;
				// 应用 remove:只摘 base 继承 mount(按 mount id 比对);
				// 同键 remove mount 在子 profile 中仍可新增。
				Set removeSet = new LinkedHashSet();
				// Removals run before this entry's own mounts, so they only drop ids from earlier
				// chain entries. The same entry may then add that id again.
				for (String rm : r.remove) {
					if (!removeSet.add(rm)) {
						throw new IllegalArgumentException("duplicate remove mount id in profile " + r.name + ": " + rm);
					}
					// Removing an id that no ancestor mounted, or that an ancestor already
					// removed, throws.
					if (mountMap.remove(rm) == null) {
						throw new IllegalArgumentException("profile " + r.name + " removes unknown mount id: " + rm);
					}
				}
				// 把 per-child 重复键视为重复 mount(允许跨 base 覆盖)。
				Set childMounts = new LinkedHashSet();
				for (String key : r.mounts) {
					if (!anchorsAndClasses.contains(key)) {
						throw new IllegalArgumentException("profile " + r.name + " references unknown anchor: " + key);
					}
					// For example, with base mounts [x] and child mounts [x@P], where P is a
					// profile name, the child maps id x to x@P. Listing both x and x@P in one
					// entry throws instead.
					String mountId = stripAnchorVariant(key, byName.keySet());
					if (!childMounts.add(mountId)) {
						throw new IllegalArgumentException("profile " + r.name + " has two keys for mount id " + mountId);
					}
					// 后续 profile 覆盖 base 的同 id mount。
					mountMap.put(mountId, key);
				}
			}
			// Each profile is resolved on its own, so a base shared by several children is walked
			// again for each child.
			ResolvedProfile prof = new ResolvedProfile(rr.name, rr.versionCode, mountMap);
			if (byVc.put(rr.versionCode, prof) != null) {
				throw new IllegalArgumentException("duplicate profile versionCode: " + rr.versionCode);
			}
			resolvedByName.put(rr.name, prof);
			resolved.add(prof);
		}

		this.profiles = Collections.unmodifiableList(resolved);
		this.profilesByVersionCode = Collections.unmodifiableMap(byVc);
		this.profilesByName = Collections.unmodifiableMap(resolvedByName);

		// 顶部 app version 必须命名某个 profile。
		ResolvedProfile top = (ResolvedProfile) resolvedByName.get(appVersion);
		if (top == null) {
			throw new IllegalArgumentException("appVersion is not a profile: " + appVersion);
		}
		// For example, appVersion naming a profile with code 120 while the top-level versionCode
		// is 121 fails here.
		if (top.versionCode != topVersionCode) {
			throw new IllegalArgumentException(
					"top-level versionCode " + topVersionCode + " != " + appVersion + " versionCode " + top.versionCode);
		}
		this.topProfile = top;
	}

	/**
	 * 在最后一个 '@' 处剥离 @variant,返回 mount id。
	 * 变体须在 {@code knownKeys}(profile 名集合)中;无 '@' 时返回键不变。
	 */
	public static String stripAnchorVariant(String key, Set knownKeys) {
		// Splits at the last '@', so a@b@P gives id a@b when P is a known profile.
		int i = key.lastIndexOf('@');
		if (i < 0) return key;
		String variant = key.substring(i + 1);
		if (!knownKeys.contains(variant)) {
			throw new IllegalArgumentException("unknown anchor variant in key: " + key);
		}
		// Checked after the variant. So @P reports an unknown variant if P is unknown, and an
		// empty mount id if P is known.
		if (i == 0) {
			throw new IllegalArgumentException("empty mount id in key: " + key);
		}
		return key.substring(0, i);
	}

	/** 从 InputStream 以 UTF-8 读取全部内容为字符串。 */
	public static String readStream(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		// try-with-resources closes the reader, and with it the given stream, even when reading
		// fails.
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			char[] buf = new char[4096];
			int n;
			while ((n = r.read(buf)) >= 0) sb.append(buf, 0, n);
		}
		return sb.toString();
	}

	/** 解析并验证 anchors.json 字符串。 */
	public static AnchorsConfig parse(String json) {
		// JSON syntax errors are turned into IllegalArgumentException, so callers handle a single
		// exception type.
		if (json == null) throw new IllegalArgumentException("anchors.json is null");
		try {
			JSONObject root = new JSONObject(json);
			return new AnchorsConfig(root);
		} catch (JSONException e) {
			throw new IllegalArgumentException("invalid anchors.json", e);
		}
	}

	public static String readString(JSONObject o, String key) {
		Object v = o.opt(key);
		// Whitespace-only values are rejected, but an accepted value is returned untrimmed.
		if (!(v instanceof String) || ((String) v).trim().isEmpty()) {
			throw new IllegalArgumentException("missing, non-string or empty " + key);
		}
		return (String) v;
	}

	public static long readVersionCode(JSONObject o) {
		Object v = o.opt("versionCode");
		if (!(v instanceof Number)) {
			throw new IllegalArgumentException("missing or non-number versionCode");
		}
		// longValue truncates fractions, so 3.9 becomes 3. Zero and negative values are rejected
		// below.
		long l = ((Number) v).longValue();
		if (l <= 0) {
			throw new IllegalArgumentException("bad versionCode: " + l);
		}
		return l;
	}

	public static Set readKeySet(JSONObject root, String section) {
		JSONObject obj = root.optJSONObject(section);
		if (obj == null) {
			throw new IllegalArgumentException("missing or invalid " + section + " section");
		}
		Set result = new LinkedHashSet();
		for (Iterator it = obj.keys(); it.hasNext(); ) {
			String key = (String) it.next();
			if (key.isEmpty()) {
				throw new IllegalArgumentException("empty key in " + section + " section");
			}
			result.add(key);
		}
		return Collections.unmodifiableSet(result);
	}

	public static String[] readStringArray(JSONObject o, String key, String profileName, boolean required) {
		// A present key holding JSON null counts as missing.
		if (!o.has(key) || o.isNull(key)) {
			if (required) throw new IllegalArgumentException("profile " + profileName + " has no " + key);
			// 键缺失时返回共享空数组
			return EMPTY;
		}
		JSONArray arr = o.optJSONArray(key);
		// optJSONArray yields null for a non-array value such as a string.
		if (arr == null) throw new IllegalArgumentException("profile " + profileName + " " + key + " must be an array");
		String[] result = new String[arr.length()];
		for (int i = 0; i < arr.length(); i++) {
			Object v = arr.opt(i);
			// Empty strings are rejected, but whitespace-only strings pass here, unlike in
			// readString.
			if (!(v instanceof String) || ((String) v).isEmpty()) {
				throw new IllegalArgumentException("empty or non-string " + key + " element in profile " + profileName);
			}
			result[i] = (String) v;
		}
		return result;
	}
}
