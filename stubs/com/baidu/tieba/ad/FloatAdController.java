/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tieba.ad;

public class FloatAdController {
    public int shown;

    public void showHomeFloat() {
        shown++;
    }

    public void showPbFloat() {
        shown++;
    }
}
