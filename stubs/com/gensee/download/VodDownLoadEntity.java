/*
 * Stand-in for Gensee's SDK, which can't be had here: one queued recording of VodDownLoader.
 * Written from LiveDownloadService's calls alone.
 */
package com.gensee.download;

public class VodDownLoadEntity {

    private final String downLoadId;
    volatile int status = VodDownLoadStatus.WAIT.getStatus();
    volatile int percent;
    volatile long length;

    VodDownLoadEntity(String downLoadId) {
        this.downLoadId = downLoadId;
    }

    public String getDownLoadId() {
        return downLoadId;
    }

    public int getnStatus() {
        return status;
    }

    public int getnPercent() {
        return percent;
    }

    /** Bytes of the recording, once the server has told them. */
    public long getnLength() {
        return length;
    }

    /** The stand-in knows no titles: it gives the id. */
    public String getVodSubject() {
        return downLoadId;
    }

    /** The stand-in knows no presenters: it gives the id. */
    public String getNickName() {
        return downLoadId;
    }
}
