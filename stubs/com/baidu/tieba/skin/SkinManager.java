/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tieba.skin;

public class SkinManager {
    /** 0 is the day skin. */
    public int getSkinType() {
        return 0;
    }
}
