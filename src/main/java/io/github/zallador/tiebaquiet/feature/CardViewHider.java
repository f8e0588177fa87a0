/*
 * Hides a card view by setting it to GONE and forcing its layout height to 0, then undoes that
 * from a snapshot kept on the view itself. The View overloads wrap the view in ViewStore, which
 * keeps the snapshot in a view tag and the height in the LayoutParams. The Store overloads hold
 * the logic, so it runs against any Store. hide snapshots only when no snapshot exists. restore
 * reads the snapshot, clears it, and writes back only the values that differ.
 */
package io.github.zallador.tiebaquiet.feature;

import android.view.View;
import android.view.ViewGroup;

import io.github.zallador.tiebaquiet.R;

/**
 * 把卡片 View 隐藏为统一方案：View.GONE + LayoutParams.height = 0，并可按快照还原。
 *
 * <p><b>原 visibility 快照与复原。</b>{@link #hide(View)} 把进入前的 visibility 与 height
 * 快照存进 View 的 tag；{@link #restore(View)} 原样恢复 visibility 与 height，并清除快照。
 */
public final class CardViewHider {

    private CardViewHider() {}

    /** 存放原 visibility/height 快照的 tag key。 */
    public static int hiddenTag() {
        return R.id.tq_hidden_state;
    }

    /** 设为 GONE 并把高度置 0。 */
    public static void hide(View itemView) {
        hide(new ViewStore(itemView));
    }

    /**
     * 按 {@link #hiddenTag} 快照原样恢复 visibility/height 后清除快照。无快照（从未经 {@link #hide} 隐藏）
     * 时空操作。
     */
    public static void restore(View itemView) {
        restore(new ViewStore(itemView));
    }

    public static void hide(Store store) {
        if (store == null) return;
        // Only the first hide takes a snapshot. A visible WRAP_CONTENT view is stored as (VISIBLE,
        // -2). A second hide then sees the snapshot and keeps it, rather than storing the current
        // (GONE, 0).
        if (!(store.getState() instanceof OriginalState)) {
            store.setState(new OriginalState(store.getVisibility(), store.getHeight()));
        }
        // Writes only on change, so hiding an already-hidden view makes no setter calls at all.
        if (store.getVisibility() != View.GONE) {
            store.setVisibility(View.GONE);
        }
        if (store.getHeight() != 0) {
            store.setHeight(0);
        }
    }

    public static void restore(Store store) {
        if (store == null || !(store.getState() instanceof OriginalState)) return;
        OriginalState orig = (OriginalState) store.getState();
        // The snapshot is cleared before the values are written back, so a later hide takes a
        // fresh snapshot.
        store.setState(null);
        if (store.getVisibility() != orig.visibility) {
            store.setVisibility(orig.visibility);
        }
        if (store.getHeight() != orig.height) {
            store.setHeight(orig.height);
        }
    }

    /** 快照：进入隐藏时的 visibility 与 height（WRAP_CONTENT = -2）。 */
    public static final class OriginalState {
        final int visibility;
        final int height;

        public OriginalState(int visibility, int height) {
            this.visibility = visibility;
            this.height = height;
        }
    }

    public interface Store {
        Object getState();
        void setState(Object state);
        int getVisibility();
        void setVisibility(int visibility);
        int getHeight();
        void setHeight(int height);
    }

    public static final class ViewStore implements Store {
        private final View view;

        public ViewStore(View view) {
            this.view = view;
        }

        @Override
        public Object getState() {
            return view.getTag(hiddenTag());
        }

        @Override
        public void setState(Object state) {
            view.setTag(hiddenTag(), state);
        }

        @Override
        public int getVisibility() {
            return view.getVisibility();
        }

        @Override
        public void setVisibility(int visibility) {
            view.setVisibility(visibility);
        }

        @Override
        public int getHeight() {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // A view without LayoutParams reports WRAP_CONTENT. setHeight is a no-op for such a
            // view, so the height compare and restore leave it unchanged.
            return lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height;
        }

        @Override
        public void setHeight(int height) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp != null) {
                lp.height = height;
                // The params object is passed back through setLayoutParams so the view picks up
                // the changed height and requests a new layout.
                view.setLayoutParams(lp);
            }
        }
    }
}
