/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tieba.signall;

public class SignAllForumModel {
    public int loads;

    public void load() {
        loads++;
    }
}
