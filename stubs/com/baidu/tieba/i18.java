/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tieba;

/** A feed ad request callback. */
public class i18 {
    public String failure;

    public void c(c18 request, int code, String message) {
        failure = code + " " + message;
    }
}
