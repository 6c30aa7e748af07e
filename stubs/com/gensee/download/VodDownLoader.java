/*
 * Stand-in for Gensee's SDK and its VOD server, which can't be had here; written from
 * LiveDownloadService's calls alone. Recordings are fetched one at a time, off the caller's
 * thread, from <server>/<id> into <folder>/<id>; the server is the system property
 * gensee.vod.server (a file: URL of a folder, or an http server). The listener hears of each step
 * on the main thread, in order.
 */
package com.gensee.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VodDownLoader {

    public interface OnDownloadListener {
        void onDLPrepare(String downLoadId);

        void onDLStart(String downLoadId);

        void onDLPosition(String downLoadId, int percent);

        void onDLFinish(String downLoadId, String localPath);

        void onDLStop(String downLoadId);

        void onDLError(String downLoadId, int errorCode);
    }

    /** The SDK's own store of entries, one per folder: it outlives an instance, so that a new one can resume them. */
    private static final Map<File, List<VodDownLoadEntity>> STORES = new HashMap<>();

    private final List<VodDownLoadEntity> store;
    private final OnDownloadListener listener;
    private final File dir;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final LinkedList<VodDownLoadEntity> waiting = new LinkedList<>();
    private VodDownLoadEntity current;
    /** Counts the downloads begun or cut off, so that a cut-off one reports nothing more. */
    private volatile int run;
    private boolean autoNext;
    private volatile boolean released;

    private VodDownLoader(OnDownloadListener listener, File dir) {
        this.listener = listener;
        this.dir = dir;
        synchronized (STORES) {
            store = STORES.computeIfAbsent(dir, key -> new ArrayList<>());
        }
    }

    public static VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
        return new VodDownLoader(listener, dir == null ? new File(context.getFilesDir(), "vod") : new File(dir));
    }

    public synchronized void setAutoDownloadNext(boolean autoNext) {
        this.autoNext = autoNext;
    }

    public synchronized List<VodDownLoadEntity> getDownloadList() {
        return new ArrayList<>(store);
    }

    /**
     * Queues a recording: 5 for no id, 6 for no server address, 3 when the folder can't be made, 1
     * when it is already waiting or downloading, else 0.
     */
    public synchronized int download(String downLoadId) {
        if (downLoadId == null || downLoadId.isEmpty()) {
            return 5;
        }
        String server = System.getProperty("gensee.vod.server");
        if (server == null || server.isEmpty()) {
            return 6;
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return 3;
        }
        VodDownLoadEntity entity = find(downLoadId);
        if (entity != null && (entity == current || waiting.contains(entity))) {
            return 1;
        }
        if (entity == null) {
            entity = new VodDownLoadEntity(downLoadId);
            store.add(entity);
        }
        entity.status = VodDownLoadStatus.WAIT.getStatus();
        entity.percent = 0;
        waiting.add(entity);
        if (current == null) {
            next(server);
        }
        return 0;
    }

    public synchronized void stop(String downLoadId) {
        final VodDownLoadEntity entity = find(downLoadId);
        if (entity == null || !(entity == current || waiting.remove(entity))) {
            return;
        }
        entity.status = VodDownLoadStatus.STOP.getStatus();
        post(() -> listener.onDLStop(entity.getDownLoadId()));
        if (entity == current) {
            endCurrent();
        }
    }

    /** Drops the entries and their files; a running one is stopped first, without a callback. */
    public synchronized void delete(List<String> downLoadIds) {
        for (String id : downLoadIds) {
            VodDownLoadEntity entity = find(id);
            if (entity == null) {
                continue;
            }
            waiting.remove(entity);
            store.remove(entity);
            new File(dir, id).delete();
            if (entity == current) {
                endCurrent();
            }
        }
    }

    /** Ends the work; no callback follows. The entries stay in the store for the next instance. */
    public synchronized void release() {
        released = true;
        run++;
        worker.shutdownNow();
    }

    private VodDownLoadEntity find(String downLoadId) {
        for (VodDownLoadEntity entity : store) {
            if (entity.getDownLoadId().equals(downLoadId)) {
                return entity;
            }
        }
        return null;
    }

    private void endCurrent() {
        run++;
        current = null;
        if (autoNext) {
            next(System.getProperty("gensee.vod.server"));
        }
    }

    private void next(final String server) {
        current = released ? null : waiting.poll();
        if (current != null) {
            final VodDownLoadEntity entity = current;
            final int myRun = ++run;
            worker.execute(() -> fetch(entity, server, myRun));
        }
    }

    private void fetch(final VodDownLoadEntity entity, String server, int myRun) {
        final String id = entity.getDownLoadId();
        final File file = new File(dir, id);
        report(myRun, entity, VodDownLoadStatus.BEGIN, () -> listener.onDLPrepare(id));
        try {
            URLConnection connection = new URL(server + "/" + id).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                entity.length = connection.getContentLengthLong();
                report(myRun, entity, VodDownLoadStatus.START, () -> listener.onDLStart(id));
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (myRun != run) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    final int percent = entity.length > 0 ? (int) (done * 100 / entity.length) : 0;
                    if (percent != entity.percent) {
                        entity.percent = percent;
                        report(myRun, entity, VodDownLoadStatus.START, () -> listener.onDLPosition(id, percent));
                    }
                }
            }
            entity.percent = 100;
            report(myRun, entity, VodDownLoadStatus.FINISH, () -> listener.onDLFinish(id, file.getAbsolutePath()));
        } catch (IOException e) {
            report(myRun, entity, VodDownLoadStatus.FAILED, () -> listener.onDLError(id, -1));
        }
        synchronized (this) {
            if (myRun == run) {
                endCurrent();
            }
        }
    }

    /** Sets the entry's status and tells the listener, unless the download was cut off. */
    private synchronized void report(int myRun, VodDownLoadEntity entity, VodDownLoadStatus status, Runnable callback) {
        if (myRun == run) {
            entity.status = status.getStatus();
            post(callback);
        }
    }

    private void post(final Runnable callback) {
        main.post(() -> {
            if (!released) {
                callback.run();
            }
        });
    }
}
