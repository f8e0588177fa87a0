/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tieba.video;

public class VideoPlayer {
    public String path;

    public void setVideoPath(String url) {
        path = url;
    }
}
