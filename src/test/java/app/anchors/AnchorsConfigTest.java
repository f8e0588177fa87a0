package app.anchors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.hooks.LoadFactory;
import app.load.LoadResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The anchors file's rules: schema, profile inheritance, and the profile picked for a host version. */
@RunWith(RobolectricTestRunner.class)
public class AnchorsConfigTest {
    private static final String ANCHORS = "\"anchors\":{\"a\":{},\"b\":{},\"c\":{}},\"classes\":{}";
    private static final String PROFILES = "\"profiles\":["
            + "{\"versionName\":\"1.0\",\"versionCode\":10,\"mounts\":[\"a\",\"b\"]},"
            + "{\"versionName\":\"2.0\",\"versionCode\":20,\"base\":\"1.0\",\"mounts\":[\"c\"],\"remove\":[\"a\"]}]";

    private static String file(int schema) {
        return "{\"schemaVersion\":" + schema + ",\"app\":\"x\",\"appVersion\":\"2.0\",\"generatedBy\":\"t\","
                + "\"versionCode\":20," + ANCHORS + "," + PROFILES + "}";
    }

    @Test public void profileInheritsBaseMountsAndRemoves() {
        AnchorsConfig config = AnchorsConfig.parse(file(1));
        assertEquals(List.of("b", "c"), ((ResolvedProfile) config.profilesByName.get("2.0")).mountIds);
        assertEquals(List.of("a", "b"), ((ResolvedProfile) config.profilesByName.get("1.0")).mountIds);
    }

    @Test public void otherSchemaAndUnknownAnchorRefused() {
        for (String json : new String[] {file(2), file(1).replace("[\"c\"]", "[\"zzz\"]")}) {
            try {
                AnchorsConfig.parse(json);
                fail(json);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test public void hostVersionPicksProfileByCodeThenNameElseLatestUnverified() {
        AnchorsConfig config = AnchorsConfig.parse(file(1));
        LoadResult byCode = LoadFactory.create(config, 10, "2.0");
        assertEquals("1.0", ((ResolvedProfile) byCode.value).name);
        assertTrue(byCode.active);
        assertEquals("2.0", ((ResolvedProfile) LoadFactory.create(config, 99, "2.0").value).name);
        LoadResult unknown = LoadFactory.create(config, 99, "9.9");
        assertEquals("2.0", ((ResolvedProfile) unknown.value).name);
        assertFalse(unknown.active);
    }
}
