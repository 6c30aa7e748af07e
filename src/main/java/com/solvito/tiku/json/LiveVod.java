package com.solvito.tiku.json;

/** A lesson recording's row: its download status and, once downloaded, its local file. */
public class LiveVod {
    public String status;
    public String localPath;
}
