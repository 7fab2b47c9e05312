/*
 * Forwards each sync status code and text to the wrapped Android Handler as a message whose object
 * is the text.
 */
package com.bratelix.ksynclib;

import android.os.Handler;

/**
 * 将同步过程中的状态信息通过Handler发送出去
 */

public class KCallback {

    Handler handler = null;

    public KCallback(Handler handler) {
        this.handler = handler;
    }

    public void notice(int what, String msg) {
        handler.sendMessage(handler.obtainMessage(what, msg));
    }
}
