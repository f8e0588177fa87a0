/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tieba.forum;

import java.util.List;

public class ForumResParser {
    /** Returns the parsed forum cards. */
    public List a(List cards) {
        return cards;
    }
}
