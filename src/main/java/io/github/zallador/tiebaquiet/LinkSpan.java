package io.github.zallador.tiebaquiet;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/** 链接文本用的 ClickableSpan：点击交给 AboutFragment 处理，并以指定颜色、无下划线绘制。 */
public final class LinkSpan extends ClickableSpan {
    public final AboutFragment fragment;
    public final String url;
    public final int color;

    public LinkSpan(AboutFragment fragment, String url, int color) {
        this.fragment = fragment;
        this.url = url;
        this.color = color;
    }

    @Override
    public void onClick(View view) {
        // Opening the url is handed to AboutFragment.safeExecute.
        AboutFragment.safeExecute(fragment, url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The super call runs first, so the color and underline set below override its defaults.
        super.updateDrawState(ds);
        ds.setColor(color);
        ds.setUnderlineText(false);
    }
}
