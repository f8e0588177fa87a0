/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tieba.personcenter;

import android.content.Context;
import android.webkit.WebView;

public class PersonWebHolder {
    public final WebView webView;

    public PersonWebHolder(Context context) {
        webView = new WebView(context);
    }

    public WebView getWebView() {
        return webView;
    }
}
