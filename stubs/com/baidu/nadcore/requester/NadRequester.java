/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.nadcore.requester;

public class NadRequester {
    public int requests;

    /** Starts an ad request; the callback hears of its end. */
    public void a(Object request, b callback) {
        requests++;
    }

    public static class b {
        public Error error;

        public void a(Error error) {
            this.error = error;
        }
    }

    public static class Error {
        public final String message;

        public Error(String message) {
            this.message = message;
        }
    }
}
