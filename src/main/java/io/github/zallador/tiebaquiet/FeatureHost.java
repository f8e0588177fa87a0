/*
 * Several unrelated roles share this class. As a FeatureInstaller, its mode picks one static
 * installer from Phase1Features or Phase2Features. A static helper deletes text around a collapsed
 * cursor in an Editable, widening the range so that any EmojiSpans it touches are removed whole.
 * applyCardPadding syncs a background's padding settings with its card, then hands host padding
 * derived from ShadowMetrics. The menu and scroll callbacks do nothing, apart from onOpenSubMenu
 * returning false.
 */
package io.github.zallador.tiebaquiet;

import android.os.Build;
import android.text.Editable;
import android.text.Selection;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.emoji2.text.EmojiSpan;

import cardview.CardHost;
import cardview.RoundedBackground;
import cardview.ShadowMetrics;
import io.github.zallador.tiebaquiet.feature.phase1.Phase1Features;
import io.github.zallador.tiebaquiet.feature.phase2.Phase2Features;
import app.insets.LegacyScrollInsets;
import scroll.ScrollFeedback;
import util.SlotPair;

/**
 * 按 {@link #mode} 分派功能安装;兼带删除表情 span、卡片内边距与若干空实现的界面回调。
 */
public class FeatureHost implements FeatureInstaller, MenuPresenter.Callback, ScrollFeedback {
    public static FeatureHost instance;
    public final int mode;

    public FeatureHost(int mode)
    {
        this.mode = mode;
    }

    /**
     * Returns true only when something was deleted. left and right count text before and after the
     * cursor: code points when isPendingDelete is set, raw chars otherwise.
     */
    public static boolean deleteEmojiSpans(InputConnection conn, Editable content, int left, int right, boolean isPendingDelete)
    {
        if (content == null || left < 0 || right < 0)
        {
            return false;
        }

        int start = Selection.getSelectionStart(content);
        int end = Selection.getSelectionEnd(content);

        // A collapsed cursor is required; no selection (-1) or a non-empty selection returns
        // false.
        if (start == -1 || end == -1 || start != end)
        {
            return false;
        }

        if (isPendingDelete)
        {
            // 从光标向前数 left 个码点;遇到不成对的代理字符则视为无效(-1)
            int remainingCodePoints = Math.max(left, 0);
            int i = start;
            if (i < 0 || content.length() < i || remainingCodePoints < 0)
            {
                i = -1;
            } else
            {
                boolean waitingHighSurrogate = false;
                // Example: the text is "a" followed by one surrogate-pair emoji, the cursor is at
                // 3 and left is 1. Index 2 is a low surrogate, so the loop waits; index 1 is high,
                // the pair counts once, and left becomes index 1, just before the emoji.
                while (remainingCodePoints != 0)
                {
                    i--;
                    if (i < 0)
                    {
                        // Reaching the start of the text just clamps to 0, unless the walk stopped
                        // with only the low half of a pair read, which counts as invalid.
                        i = waitingHighSurrogate ? -1 : 0;
                        break;
                    }

                    char c = content.charAt(i);
                    if (waitingHighSurrogate)
                    {
                        if (!Character.isHighSurrogate(c))
                        {
                            i = -1;
                            break;
                        }
                        waitingHighSurrogate = false;
                        --remainingCodePoints;
                    } else if (!Character.isSurrogate(c))
                    {
                        --remainingCodePoints;
                    } else if (Character.isHighSurrogate(c))
                    {
                        // A high surrogate seen while not waiting has no low half after it, so the
                        // text is malformed.
                        i = -1;
                        break;
                    } else
                    {
                        waitingHighSurrogate = true;
                    }
                }
            }
            left = i;

            // 从光标向后数 right 个码点,规则同上
            remainingCodePoints = Math.max(right, 0);
            int contentLength = content.length();
            i = end;
            if (i < 0 || contentLength < i || remainingCodePoints < 0)
            {
                i = -1;
            } else
            {
                boolean waitingLowSurrogate = false;
                while (remainingCodePoints != 0)
                {
                    // Running past the end stops at the text length, but ending right after a lone
                    // high surrogate is invalid.
                    if (i >= contentLength)
                    {
                        if (waitingLowSurrogate)
                        {
                            i = -1;
                        }
                        break;
                    }

                    char c = content.charAt(i);
                    if (waitingLowSurrogate)
                    {
                        if (!Character.isLowSurrogate(c))
                        {
                            i = -1;
                            break;
                        }
                        waitingLowSurrogate = false;
                        --remainingCodePoints;
                        i++;
                    } else if (!Character.isSurrogate(c))
                    {
                        --remainingCodePoints;
                        i++;
                    } else if (Character.isLowSurrogate(c))
                    {
                        i = -1;
                        break;
                    } else
                    {
                        i++;
                        waitingLowSurrogate = true;
                    }
                }
            }
            right = i;

            if (left == -1 || right == -1)
            {
                return false;
            }
        } else
        {
            // In non-pending mode left and right are char offsets clamped to the text, e.g. cursor
            // 3 with left 5 gives 0.
            left = Math.max(start - left, 0);
            right = Math.min(end + right, content.length());
        }

        // Only spans overlapping [left, right] are found; if there are none, nothing is deleted
        // and the result is false.
        EmojiSpan[] spans = content.getSpans(left, right, EmojiSpan.class);

        if (spans == null || spans.length <= 0)
        {
            return false;
        }

        // 删除范围扩展到完整覆盖相交的 span
        for (EmojiSpan span : spans)
        {
            int spanStart = content.getSpanStart(span);
            int spanEnd = content.getSpanEnd(span);

            // Example: a range of 2..3 and a span covering 1..3 widen the deletion to 1..3, so a
            // span is never cut in half.
            left = Math.min(spanStart, left);
            right = Math.max(spanEnd, right);
        }

        int deleteLeft = Math.max(left, 0);
        int deleteRight = Math.min(right, content.length());

        // The delete runs between beginBatchEdit and endBatchEdit on conn.
        conn.beginBatchEdit();
        content.delete(deleteLeft, deleteRight);
        conn.endBatchEdit();
        return true;
}

    @Override
    public boolean installFeature(HookContext ctx) {
        // Modes 0 to 10 each map to one installer; any other value, including negative ones, runs
        // installNoRecForum. The installer's boolean is returned unchanged.
        return switch (this.mode) {
            case 0 -> Phase2Features.installNoWatermark(ctx);
            case 1 -> Phase2Features.installOriginalImage(ctx);
            case 2 -> Phase2Features.installVideoLink(ctx);
            case 3 -> Phase2Features.installSignIn(ctx);
            case 4 -> Phase2Features.installAdRequestBlock(ctx);
            case 5 -> Phase1Features.installFeedAdFilter(ctx);
            case 6 -> Phase1Features.installForumPromoFilter(ctx);
            case 7 -> Phase1Features.installLiveCardFilter(ctx);
            case 8 -> Phase1Features.installHotCardFilter(ctx);
            case 9 -> Phase1Features.installFloatAd(ctx);
            case 10 -> Phase1Features.installYunDialog(ctx);
            default -> Phase1Features.installNoRecForum(ctx);
        };
    }

    public FeatureHost(android.view.View view, int mode) {
        this.mode = mode;
        // Any mode other than 15 only stores the mode.
        switch (mode) {
            case 15 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    new LegacyScrollInsets(view, 14);
                } else {
                    new FeatureHost(view, 14);
                }
            }
        }
    }

    public void applyCardPadding(SlotPair host, float maxElevation) {
        RoundedBackground bg = (RoundedBackground) host.first;
        CardHost card = (CardHost) host.second;
        boolean useCompatPadding = card.getUseCompatPadding();
        boolean preventCornerOverlap = card.getPreventCornerOverlap();
        // The background is rebounded and invalidated only when one of the three settings changed,
        // so repeated calls with the same values cause no redraw.
        if (maxElevation != bg.padding || bg.insetForPadding != useCompatPadding || bg.insetForRadius != preventCornerOverlap) {
            bg.padding = maxElevation;
            bg.insetForPadding = useCompatPadding;
            bg.insetForRadius = preventCornerOverlap;
            bg.updateBounds(null);
            bg.invalidateSelf();
        }
        // Without compat padding, host.setShadowPadding gets zero on all four sides.
        if (!card.getUseCompatPadding()) {
            host.setShadowPadding(0, 0, 0, 0);
            return;
        }
        // After the update above, bg.padding equals maxElevation.
        float shadowSize = bg.padding;
        float radius = bg.cornerRadius;
        float hPadding = ShadowMetrics.horizontalPadding(shadowSize, radius, card.getPreventCornerOverlap());
        float vPadding = ShadowMetrics.verticalPadding(shadowSize, radius, card.getPreventCornerOverlap());
        // Paddings are rounded up, e.g. 4.2 becomes 5, and passed to F as horizontal, vertical,
        // horizontal, vertical.
        int vPad = (int) Math.ceil(vPadding);
        int hPad = (int) Math.ceil(hPadding);
        host.setShadowPadding(hPad, vPad, hPad, vPad);
    }

    @Override
    public boolean onOpenSubMenu(MenuBuilder menu) {
        return false;
    }

    @Override
    public void onCloseMenu(MenuBuilder menu, boolean allClosing) { }

    @Override
    public void onScrollLimit(int deviceId, int source, int axis, boolean atStart) { }

    @Override
    public void onScrollProgress(int deviceId, int source, int axis, int deltaPixels) { }
}
