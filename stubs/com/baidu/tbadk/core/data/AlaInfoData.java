/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tbadk.core.data;

public class AlaInfoData {
    public boolean yyLive;

    public boolean isYyLive() {
        return yyLive;
    }
}
