/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tieba;

/** A feed card: its type key and its data. */
public class nt9 {
    public final String type;
    public final Object data;

    public nt9(String type, Object data) {
        this.type = type;
        this.data = data;
    }

    public String b() {
        return type;
    }

    public Object d() {
        return data;
    }
}
