/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tieba.splash;

public class SplashAdHelper {
    /** Whether the splash ad is forbidden: by default it is not. */
    public boolean b() {
        return false;
    }
}
