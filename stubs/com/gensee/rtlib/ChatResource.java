/*
 * Stand-in for Gensee's SDK, which can't be had here. The SDK loads its chat resources here; no
 * job of this app uses chat, so this does nothing.
 */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {

    public static void initChatResource(Context context) {
    }
}
