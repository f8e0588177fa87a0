/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tieba.tab;

public class MainTabTips {
    public int dots;

    public void addTip() { dots++; }

    public void addTip2() { dots++; }

    public void addTip3() { dots++; }

    public void addTip4() { dots++; }

    public void addTipWrap() { dots++; }

    public void refreshRedDot() { dots++; }

    public void refreshRedDotOpt() { dots++; }

    public void refreshRedDotStr() { dots++; }
}
