/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tieba.ad;

public class PersonalizedAdSetting {
    /** 0: personalized ads on. */
    public int getState() {
        return 0;
    }
}
