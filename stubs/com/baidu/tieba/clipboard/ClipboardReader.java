/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tieba.clipboard;

public class ClipboardReader {
    public String text = "";

    public String read() {
        return text;
    }
}
