/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tieba.ad;

public class AdLoader {
    public int requests;

    /** Starts an ad request; true when it was started. */
    public boolean load() {
        requests++;
        return true;
    }

    public boolean canInsertAd() {
        return true;
    }

    public boolean canShowAdCard() {
        return true;
    }
}
