/*
 * Stand-in for Gensee's SDK, which can't be had here: the states of a queued recording, as
 * LiveDownloadService compares them. Written from its calls alone.
 */
package com.gensee.download;

public enum VodDownLoadStatus {
    START, BEGIN, WAIT, DENY, FINISH, STOP, FAILED;

    public int getStatus() {
        return ordinal();
    }
}
