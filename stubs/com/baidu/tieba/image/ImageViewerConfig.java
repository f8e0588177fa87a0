/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tieba.image;

public class ImageViewerConfig {
    /** 1: images are saved with the watermark. */
    public int getWatermarkType() {
        return 1;
    }

    public boolean showOriginalButton() {
        return false;
    }
}
