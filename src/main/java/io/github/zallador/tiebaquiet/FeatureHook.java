/*
 * Bundles several unrelated behaviours behind one integer kind. The static deleteEmojiAround
 * removes whole emoji spans that touch a collapsed cursor. matches switches on kind to call one
 * Phase1Features or Phase2Features installer and returns its result; this is how the FeatureHook
 * entries that FeatureRegistry builds with kinds 0 to 11 get installed. applyCornerRadius copies a
 * radius and two card flags into its delegate's drawable, then recomputes the padding. The
 * remaining interface callbacks are empty or return false.
 */
package io.github.zallador.tiebaquiet;

import android.os.Build;
import android.text.Editable;
import android.text.Selection;
import android.view.View;

import io.github.zallador.tiebaquiet.feature.phase1.Phase1Features;
import io.github.zallador.tiebaquiet.feature.phase2.Phase2Features;

/** One hook matcher mapped to a registry {@link HookSpec}; dispatched in {@link #matches(ModuleContext)}. */
public class FeatureHook implements ScopeMatcher, j.y_2, n0.v_2 {

    public static FeatureHook instance;

    /**
     * Deletes the emoji spans around a collapsed selection, widening the range by the requested
     * lengths before and after it; returns whether anything was deleted.
     */
    public static boolean deleteEmojiAround(w0.b_2 batch, Editable editable, int beforeLength, int afterLength, boolean inCodePoints) {
        // A null editable or a negative length returns false without touching the text.
        if (editable != null && beforeLength >= 0 && afterLength >= 0) {
            int start = Selection.getSelectionStart(editable);
            int selectionEnd = Selection.getSelectionEnd(editable);
            // Only a collapsed selection (a cursor) qualifies; a range selection or a missing
            // selection (-1) falls through to false.
            if (start != -1 && selectionEnd != -1 && start == selectionEnd) {
                int length;
                // In code-point mode a surrogate pair counts as one unit, so the range never
                // splits an emoji; otherwise the lengths count chars.
                if (inCodePoints) {
                    // Walk back over beforeLength code points; a broken surrogate pair aborts.
                    int remaining = Math.max(beforeLength, 0);
                    int safeLength = editable.length();
                    if (start >= 0 && safeLength >= start && remaining >= 0) {
                        boolean isInSurrogatePair = false;
                        // Example: in "a" followed by one surrogate-pair emoji at chars 1 and 2,
                        // with the cursor at 3 and beforeLength 1, the low surrogate at 2 sets the
                        // pair flag, and the high surrogate at 1 completes it, leaving start 1.
                        while (remaining != 0) {
                            start--;
                            if (start < 0) {
                                // Running off the front of the text clamps start to 0, unless a
                                // low surrogate is still waiting for its high half, which marks
                                // the range as broken.
                                start = isInSurrogatePair ? -1 : 0;
                                break;
                            }
                            char charAt = editable.charAt(start);
                            if (isInSurrogatePair) {
                                if (!Character.isHighSurrogate(charAt)) {
                                    start = -1;
                                    break;
                                }
                                remaining--;
                                isInSurrogatePair = false;
                            } else if (!Character.isSurrogate(charAt)) {
                                remaining--;
                            } else if (Character.isHighSurrogate(charAt)) {
                                start = -1;
                                break;
                            } else {
                                isInSurrogatePair = true;
                            }
                        }
                    } else {
                        start = -1;
                    }
                    // Walk forward over afterLength code points the same way.
                    int requested = Math.max(afterLength, 0);
                    // length is reused as the range end; it begins as the text length so the
                    // forward walk can stop at the end.
                    length = editable.length();
                    if (selectionEnd >= 0 && length >= selectionEnd && requested >= 0) {
                        boolean isInSurrogatePair = false;
                        while (true) {
                            if (requested == 0) {
                                length = selectionEnd;
                                break;
                            }
                            if (selectionEnd >= length) {
                                // Reaching the end with code points still requested keeps the end
                                // at the text length, unless the walk is in the middle of a pair.
                                if (isInSurrogatePair) {
                                    length = -1;
                                }
                                break;
                            }
                            char charAt = editable.charAt(selectionEnd);
                            if (isInSurrogatePair) {
                                if (!Character.isLowSurrogate(charAt)) {
                                    length = -1;
                                    break;
                                }
                                requested--;
                                selectionEnd++;
                                isInSurrogatePair = false;
                            } else if (!Character.isSurrogate(charAt)) {
                                requested--;
                                selectionEnd++;
                            } else if (Character.isLowSurrogate(charAt)) {
                                length = -1;
                                break;
                            } else {
                                // A high surrogate is consumed at once and the next char must be
                                // its low half; the requested count only drops when the pair
                                // completes.
                                selectionEnd++;
                                isInSurrogatePair = true;
                            }
                        }
                    } else {
                        length = -1;
                    }
                    // A broken pair on either side cancels the whole deletion.
                    if (start == -1 || length == -1) return false;
                } else {
                    // Char mode simply clamps. Example: cursor 5, beforeLength 10, afterLength 3
                    // and text length 6 give the range 0..6.
                    start = Math.max(start - beforeLength, 0);
                    length = Math.min(selectionEnd + afterLength, editable.length());
                }
                // Only emoji spans decide the deletion: if no span overlaps the range, nothing is
                // deleted and false is returned, even when the range itself is not empty.
                androidx.emoji2.text.z_2[] spans = editable.getSpans(start, length, androidx.emoji2.text.z_2.class);
                if (spans != null) {
                    if (spans.length > 0) {
                        for (androidx.emoji2.text.z_2 span : spans) {
                            // The range grows to cover every overlapping span completely. Example:
                            // a range of 4..5 with a span at 2..6 deletes 2..6.
                            start = Math.min(editable.getSpanStart(span), start);
                            length = Math.max(editable.getSpanEnd(span), length);
                        }
                        // Clamped to the text bounds before deleting.
                        int startSafe = Math.max(start, 0);
                        int endSafe = Math.min(length, editable.length());
                        // The single delete runs between the batch object's beginBatchEdit and
                        // endBatchEdit calls.
                        batch.beginBatchEdit();
                        editable.delete(startSafe, endSafe);
                        batch.endBatchEdit();
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Selects the branch taken in matches and in the View constructor.
     */
    public final int kind;

    public FeatureHook(int i) {
        this.kind = i;
    }

    @Override
    public void a(j.n menu, boolean z) {
    }

    @Override
    public boolean j(j.n menu) {
        return false;
    }

    public void applyCornerRadius(final androidx.emoji2.text.p_2 delegate, float value) {
        p.b_2 roundRectDrawable = (p.b_2) delegate.b;
        final p.a_2 cardView = (p.a_2) delegate.c;
        final boolean useCompatPadding = cardView.getUseCompatPadding();
        final boolean preventCornerOverlap = cardView.getPreventCornerOverlap();
        // The drawable is rebuilt and invalidated only when the radius or one of the two flags
        // changed, so repeated calls with the same values skip the redraw.
        if (value != roundRectDrawable.e || roundRectDrawable.f != useCompatPadding || roundRectDrawable.g != preventCornerOverlap) {
            roundRectDrawable.e = value;
            roundRectDrawable.f = useCompatPadding;
            roundRectDrawable.g = preventCornerOverlap;
            roundRectDrawable.b(null);
            roundRectDrawable.invalidateSelf();
        }
        // Without compat padding, all four padding values are set to zero and the shadow sizes are
        // not consulted.
        if (!cardView.getUseCompatPadding()) {
            delegate.D(0, 0, 0, 0);
            return;
        }
        p.b_2 roundRectDrawable2 = (p.b_2) delegate.b;
        float radius = roundRectDrawable2.e;
        float maxShadowSize = roundRectDrawable2.a;
        boolean preventCornerOverlap2 = cardView.getPreventCornerOverlap();
        // The insets are read back from the drawable just updated and rounded up, so a fractional
        // value such as 3.2 becomes 4. The horizontal value is applied to left and right, the
        // vertical value to top and bottom.
        int horizontalPadding = (int) Math.ceil(p.c_2.a(radius, maxShadowSize, preventCornerOverlap2));
        boolean preventCornerOverlap3 = cardView.getPreventCornerOverlap();
        int verticalPadding = (int) Math.ceil(p.c_2.b(radius, maxShadowSize, preventCornerOverlap3));
        delegate.D(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }

    @Override
    public void onScrollLimit(int deviceId, int source, int axis, boolean atStart) {
    }

    @Override
    public void onScrollProgress(int deviceId, int source, int axis, int delta) {
    }

    /**
     * Installs the feature hook selected by {@link #kind}; returns the installer's result.
     */
    @Override
    public boolean matches(ModuleContext context) {
        // Kinds 0 to 3 call Phase2Features installers and kinds 4 to 10 call the ones shown; any
        // other value, including the 11 that FeatureRegistry uses for rec_forum, reaches the
        // default.
        switch (this.kind) {
            case 0:
                boolean installed = Phase2Features.installNoWatermark(context);
                return installed;
            case 1:
                boolean installed2 = Phase2Features.installOriginalImage(context);
                return installed2;
            case 2:
                boolean installed3 = Phase2Features.installVideoLink(context);
                return installed3;
            case 3:
                boolean installed4 = Phase2Features.installSignIn(context);
                return installed4;
            case 4:
                boolean installed5 = Phase2Features.installAdRequestBlock(context);
                return installed5;
            case 5:
                boolean installed6 = Phase1Features.installFeedAdFilter(context);
                return installed6;
            case 6:
                boolean installed7 = Phase1Features.installForumPromoFilter(context);
                return installed7;
            case 7:
                boolean installed8 = Phase1Features.installLiveCardFilter(context);
                return installed8;
            case 8:
                boolean installed9 = Phase1Features.installHotCardFilter(context);
                return installed9;
            case 9:
                boolean installed10 = Phase1Features.installFloatAd(context);
                return installed10;
            case 10:
                boolean installed11 = Phase1Features.installYunDialog(context);
                return installed11;
            default:
                boolean installed12 = Phase1Features.installNoRecForum(context);
                return installed12;
        }
    }

    /**
     * Only kind 15 does extra work; every other kind just stores the value.
     */
    public FeatureHook(View view, int kind) {
        this.kind = kind;
        switch (kind) {
            case 15:
                // The SDK-dependent instance is created but not kept.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    new n0.x_2(view, 14);
                } else {
                    // Below Android R this nested instance gets kind 14, which takes the default
                    // branch and only stores its kind.
                    new FeatureHook(view, 14);
                }
                return;
            default:
                return;
        }
    }
}
