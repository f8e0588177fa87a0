/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tbadk.core.data;

public class ThreadData {
    public String adUrl;
    public boolean adSubscript;
    public boolean act;
    public boolean live;
    public boolean interviewLive;
    public int liveStatus;
    public AlaInfoData alaInfo;

    public String getAdUrl() {
        return adUrl;
    }

    public boolean isAdSubscript() {
        return adSubscript;
    }

    public boolean isAct() {
        return act;
    }

    public boolean isLive() {
        return live;
    }

    public boolean isInterviewLive() {
        return interviewLive;
    }

    public boolean isLiveThread() {
        return live;
    }

    public boolean isLiveInterviewType() {
        return interviewLive;
    }

    public boolean isInterviewLiveStyle() {
        return interviewLive;
    }

    public boolean isAlaLiveUser() {
        return alaInfo != null;
    }

    public int getIsLive() {
        return liveStatus;
    }

    public AlaInfoData getAlaInfo() {
        return alaInfo;
    }
}
