/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tieba.live;

import com.baidu.tbadk.core.data.ThreadData;

/** A live card's data around its thread. */
public class LiveThreadWrapper {
    public final ThreadData thread;

    public LiveThreadWrapper(ThreadData thread) {
        this.thread = thread;
    }

    public ThreadData getThread() {
        return thread;
    }
}
