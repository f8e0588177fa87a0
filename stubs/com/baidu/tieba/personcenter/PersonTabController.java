/* Stand-in for a class of the host app com.baidu.tieba (not rebuilt): only the members the module hooks, doing the plain thing. */
package com.baidu.tieba.personcenter;

import android.content.Context;

public class PersonTabController {
    public final PersonWebHolder holder;

    public PersonTabController(Context context) {
        holder = new PersonWebHolder(context);
    }

    public void attach() {
    }

    public PersonWebHolder k() {
        return holder;
    }
}
