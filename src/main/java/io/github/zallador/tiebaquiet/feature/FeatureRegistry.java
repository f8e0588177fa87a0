/*
 * Central catalogue of the 24 feature singletons. all holds them in one flat list, groups holds
 * the same features arranged under the four FeatureGroup values, and byId finds a feature by its
 * preference id. Both lists are built once in static initializers and handed out as-is by the
 * getters, so every caller sees the same list instances.
 */
package io.github.zallador.tiebaquiet.feature;

import io.github.zallador.tiebaquiet.feature.phase1.DefaultChannelFeature;
import io.github.zallador.tiebaquiet.feature.phase1.EasterEggFeature;
import io.github.zallador.tiebaquiet.feature.phase1.FeedAdFilterFeature;
import io.github.zallador.tiebaquiet.feature.phase1.FloatAdFeature;
import io.github.zallador.tiebaquiet.feature.phase1.ForceNightFeature;
import io.github.zallador.tiebaquiet.feature.phase1.ForumPromoFilterFeature;
import io.github.zallador.tiebaquiet.feature.phase1.HotCardFilterFeature;
import io.github.zallador.tiebaquiet.feature.phase1.LiveCardFilterFeature;
import io.github.zallador.tiebaquiet.feature.phase1.NoRecForumFeature;
import io.github.zallador.tiebaquiet.feature.phase1.ProfileCleanupFeature;
import io.github.zallador.tiebaquiet.feature.phase1.SplashNoAdFeature;
import io.github.zallador.tiebaquiet.feature.phase1.TabRedDotFeature;
import io.github.zallador.tiebaquiet.feature.phase1.UpdateDialogFeature;
import io.github.zallador.tiebaquiet.feature.phase1.YunDialogFeature;
import io.github.zallador.tiebaquiet.feature.phase2.AdRequestBlockFeature;
import io.github.zallador.tiebaquiet.feature.phase2.HostOnlyFeature;
import io.github.zallador.tiebaquiet.feature.phase2.NoWatermarkFeature;
import io.github.zallador.tiebaquiet.feature.phase2.OriginalImageFeature;
import io.github.zallador.tiebaquiet.feature.phase2.ReverseOrderFeature;
import io.github.zallador.tiebaquiet.feature.phase2.SignInFeature;
import io.github.zallador.tiebaquiet.feature.phase2.VideoLinkFeature;
import io.github.zallador.tiebaquiet.feature.phase3.ClipboardGuardFeature;
import io.github.zallador.tiebaquiet.feature.phase3.KeepAliveBlockFeature;
import io.github.zallador.tiebaquiet.feature.phase3.PersonalizedAdOffFeature;

import java.util.List;

import grouping.GroupFeatures;

import collections.ListFactory;

import checks.ArgChecks;

/**
 * 功能注册表：全部功能，以及按分组排列的功能列表。
 */
public final class FeatureRegistry {

    /**
     * Stateless singleton; the private constructor keeps INSTANCE the only instance, and the data
     * lives in static fields.
     */
    public static final FeatureRegistry INSTANCE = new FeatureRegistry();

    private FeatureRegistry() {
    }

    /**
     * Ordered by package: the fourteen phase1 features, then the seven phase2 ones, then the three
     * phase3 ones. This order differs from the display order in groups, so a new feature must be
     * added to both lists or it will be missing from one of them.
     */
    private static final List<Feature> all = ListFactory.listOf((Feature[]) (new Feature[]{SplashNoAdFeature.INSTANCE, YunDialogFeature.INSTANCE, FloatAdFeature.INSTANCE, FeedAdFilterFeature.INSTANCE, TabRedDotFeature.INSTANCE, NoRecForumFeature.INSTANCE, UpdateDialogFeature.INSTANCE, EasterEggFeature.INSTANCE, DefaultChannelFeature.INSTANCE, ForceNightFeature.INSTANCE, ForumPromoFilterFeature.INSTANCE, LiveCardFilterFeature.INSTANCE, HotCardFilterFeature.INSTANCE, ProfileCleanupFeature.INSTANCE, AdRequestBlockFeature.INSTANCE, HostOnlyFeature.INSTANCE, ReverseOrderFeature.INSTANCE,
            NoWatermarkFeature.INSTANCE, OriginalImageFeature.INSTANCE, VideoLinkFeature.INSTANCE, SignInFeature.INSTANCE, ClipboardGuardFeature.INSTANCE, PersonalizedAdOffFeature.INSTANCE, KeepAliveBlockFeature.INSTANCE}));

    /**
     * Each of the 24 features appears in exactly one group: ADS has 10, UI 5, CONTENT 6, PRIVACY
     * 3. The groups follow the enum's declaration order, and the order inside each group is
     * independent of all.
     */
    private static final List<GroupFeatures> groups = ListFactory.listOf((GroupFeatures[]) (new GroupFeatures[]{new GroupFeatures(FeatureGroup.ADS, ListFactory.listOf((Feature[]) (new Feature[]{SplashNoAdFeature.INSTANCE, AdRequestBlockFeature.INSTANCE, FeedAdFilterFeature.INSTANCE, ForumPromoFilterFeature.INSTANCE, LiveCardFilterFeature.INSTANCE, HotCardFilterFeature.INSTANCE, FloatAdFeature.INSTANCE, YunDialogFeature.INSTANCE, NoRecForumFeature.INSTANCE, EasterEggFeature.INSTANCE}))), new GroupFeatures(FeatureGroup.UI, ListFactory.listOf((Feature[]) (new Feature[]{TabRedDotFeature.INSTANCE, UpdateDialogFeature.INSTANCE, ProfileCleanupFeature.INSTANCE, DefaultChannelFeature.INSTANCE, ForceNightFeature.INSTANCE}))), new GroupFeatures(FeatureGroup.CONTENT, ListFactory.listOf((Feature[]) (new Feature[]{HostOnlyFeature.INSTANCE, ReverseOrderFeature.INSTANCE, NoWatermarkFeature.INSTANCE, OriginalImageFeature.INSTANCE, VideoLinkFeature.INSTANCE, SignInFeature.INSTANCE}))), new GroupFeatures(FeatureGroup.PRIVACY, ListFactory.listOf((Feature[]) (new Feature[]{ClipboardGuardFeature.INSTANCE, PersonalizedAdOffFeature.INSTANCE, KeepAliveBlockFeature.INSTANCE})))}));

    public final List<Feature> getAll() {
        return all;
    }

    public final List<GroupFeatures> getGroups() {
        return groups;
    }

    public final Feature byId(String str) {
        ArgChecks.checkNotNull("id", str);

        // Linear scan in the order of all, returning the first feature whose id matches; if ids
        // were duplicated, the earlier entry would win.
        for (Object obj : all) {
            if (ArgChecks.areEqual(((Feature) obj).getId(), str)) {
                return (Feature) obj;
            }
        }

        // An unknown id yields null rather than an exception, so callers must check the result.
        return null;
    }
}
