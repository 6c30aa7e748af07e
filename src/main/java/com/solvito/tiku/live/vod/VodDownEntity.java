package com.solvito.tiku.live.vod;

import java.io.Serializable;

/** One queued download as other components see it, copied from the downloader's entity. */
public class VodDownEntity implements Serializable {
    public int getnStatus;
    public String getVodSubject;
    public int getnPercent;
    public String getDownloadId;
    public long getnLength;
}
