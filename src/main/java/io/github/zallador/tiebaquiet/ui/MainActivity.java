/*
 * On creation the activity binds the shared Xposed holder to the application context, then shows
 * the app's composable content in a ComposeView. A ComposeView already under the window's content
 * frame is reused. Otherwise a new one is built, and the activity registers itself on the decor
 * view as lifecycle, view-model-store and saved-state owner wherever none is set, before making
 * the new view the content view.
 */
package io.github.zallador.tiebaquiet.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.ViewTreeLifecycleOwner;
import androidx.lifecycle.r0_2;

import b.ComponentActivity;

import g4.h_2;

import io.github.libxposed.service.XposedService;
import io.github.zallador.tiebaquiet.R;

import j3.XposedHolder;

import k0.a_2;

import o1.ComposeView;

public final class MainActivity extends ComponentActivity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        XposedService service = XposedHolder.service;
        Context applicationContext = getApplicationContext();
        XposedHolder.bind(applicationContext);

        a_2 content = k3.AppContent.content;
        ViewGroup.LayoutParams params = c.a_2.a;

        // Only the first child of the content frame is checked, so a ComposeView already set on
        // this window gets the new content instead of a second view being stacked.
        View childAt = ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        ComposeView existingView = null;
        if (childAt instanceof ComposeView) {
            existingView = (ComposeView) childAt;
        }

        if (existingView != null) {
            existingView.setParentCompositionContext(null);
            existingView.setContent(content);
        } else {
            ComposeView composeView = new ComposeView(this);
            composeView.setParentCompositionContext(null);
            composeView.setContent(content);
            View decorView = getWindow().getDecorView();
            // Each owner is tagged only where missing, so owners already in the view tree are
            // kept; the new ComposeView needs all three once it is attached.
            if (ViewTreeLifecycleOwner.get(decorView) == null) {
                decorView.setTag(R.id.view_tree_lifecycle_owner, this);
            }
            // Look up a ViewModelStoreOwner tagged on the decor view or its ancestors
            if (((ViewModelStoreOwner) h_2.S(h_2.U(h_2.T(decorView, r0_2.h), r0_2.i))) == null) {
                decorView.setTag(R.id.view_tree_view_model_store_owner, this);
            }
            if (a.a_2.x(decorView) == null) {
                decorView.setTag(R.id.view_tree_saved_state_registry_owner, this);
            }
            setContentView(composeView, c.a_2.a);
        }
    }
}
