/*
 * Adapts the platform window-insets animation callback to an AnimationDispatcher. Each platform
 * animation is mapped to one cached AnimationState, created the first time stateOf sees it and
 * removed in onEnd. As a result, onPrepare, onStart, onProgress and onEnd for the same animation
 * all hand the delegate the same state object. onProgress refills a reused list of states with
 * fresh fractions and passes a read-only view of it. onStart wraps the platform bounds for the
 * delegate and converts the delegate's result back into platform bounds.
 */
package app.insets;

import android.os.Build;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;

import androidx.emoji2.text.q_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.graphics.InsetsCompat;

/**
 * Platform {@link WindowInsetsAnimation.Callback} that wraps each animation in a cached
 * {@link AnimationState} and forwards the callbacks to an {@link AnimationDispatcher}.
 */
public final class InsetsAnimationCallback extends WindowInsetsAnimation.Callback {

    /**
     * Reused across onProgress calls: it is allocated once, then cleared and refilled on each
     * call. animationsView is a read-only view of it, so the delegate sees the current contents
     * but cannot change them.
     */
    public ArrayList animations;
    public List animationsView; // List<AnimationState>

    /**
     * Keyed by platform animation. An entry lives from the first callback that sees the animation
     * until onEnd.
     */
    public final HashMap stateByAnimation = new HashMap();
    public final AnimationDispatcher delegate;

    public InsetsAnimationCallback(AnimationDispatcher delegate) {
        // DISPATCH_MODE_STOP keeps these animation callbacks from being dispatched on to child
        // views.
        super(DISPATCH_MODE_STOP);
        this.delegate = delegate;
    }

    public final AnimationState stateOf(WindowInsetsAnimation animation) {
        AnimationState state = (AnimationState) stateByAnimation.get(animation);
        if (state == null) {
            state = new AnimationState(0, null, 0L);
            // impl is attached only from API 30, where the platform animation class exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                state.impl = new PlatformAnimation(animation);
            }
            stateByAnimation.put(animation, state);
        }
        return state;
    }

    @Override
    public final void onEnd(WindowInsetsAnimation animation) {
        delegate.onEnd(stateOf(animation));
        // Removed only after the delegate has run, so onEnd still receives the same state as
        // earlier callbacks. A later callback for the same animation would create a fresh state.
        stateByAnimation.remove(animation);
    }

    @Override
    public final void onPrepare(WindowInsetsAnimation animation) {
        delegate.onPrepare(stateOf(animation));
    }

    @Override
    public final WindowInsets onProgress(WindowInsets insets, List animations) {
        if (this.animations == null) {
            this.animations = new ArrayList(animations.size());
            this.animationsView = Collections.unmodifiableList(this.animations);
        } else {
            this.animations.clear();
        }

        // Walks the platform list backwards, so the states end up in reverse order: platform [a,
        // b] becomes [stateB, stateA].
        for (int i = animations.size() - 1; i >= 0; --i) {
            WindowInsetsAnimation animation = (WindowInsetsAnimation) animations.get(i);
            AnimationState state = stateOf(animation);
            float fraction = animation.getFraction();
            // The platform fraction is copied into the cached state before the delegate reads it.
            state.impl.setFraction(fraction);
            this.animations.add(state);
        }

        WindowInsetsCompat _insets = WindowInsetsCompat.wrap(null, insets);
        List _animations = this.animationsView;
        _insets = delegate.onProgress(_insets, _animations);
        return _insets.toWindowInsets();
    }

    @Override
    public final WindowInsetsAnimation.Bounds onStart(WindowInsetsAnimation animation, WindowInsetsAnimation.Bounds bounds) {
        AnimationState state = stateOf(animation);
        q_2 compatBounds = new q_2(bounds);
        q_2 result = delegate.onStart(state, compatBounds);
        BoundsApi.prepare();
        // Both values taken from the delegate's result are cast to InsetsCompat and converted to
        // platform insets to build the returned bounds.
        return BoundsApi.create(((InsetsCompat) result.b).toPlatformInsets(), ((InsetsCompat) result.c).toPlatformInsets());
    }
}
