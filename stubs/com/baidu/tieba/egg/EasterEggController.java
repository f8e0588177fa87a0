/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tieba.egg;

public class EasterEggController {
    public int shown;

    public void o() {
        shown++;
    }
}
