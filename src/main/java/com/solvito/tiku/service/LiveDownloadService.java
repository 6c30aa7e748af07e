/*
 * Runs the Gensee VodDownLoader in the background and keeps the app's database and screens in step
 * with it. On create it resumes every queued entry whose status is start, begin, wait or deny. It
 * then listens for permission-protected broadcasts that add, delete, begin or stop downloads or
 * ask for the list. Each downloader callback rewrites the matching LiveVod row's status through
 * DatabaseUtil, plus the local path on finish. Every callback except stop on an empty-status row
 * then calls notifyData, which broadcasts a snapshot of the whole download list. Nothing binds to
 * the service; all traffic goes by broadcast.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener {

    private static final String TAG = "DownloadService";
    /**
     * Toast duration used by every download failure message.
     */
    private static final int DURTIME = Toast.LENGTH_SHORT;
    private VodDownLoader mVodDownLoader;

    private DatabaseUtil baseUtil;
    /**
     * Counter stamped on each list broadcast and incremented after use; because it is static, it
     * keeps counting across service instances in the same process.
     */
    private static int index = 0;
    private LiveReceiver receiver;
    private IntentFilter filter;
    private String currentVodId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        baseUtil = new DatabaseUtil(this);
        ChatResource.initChatResource(this);
        // Passing this as the listener routes every download callback to the onDL methods below.
        mVodDownLoader = VodDownLoader.instance(this, this, null);
        //设定自动下载下一个
        mVodDownLoader.setAutoDownloadNext(true);
        // Resume pass: entries left in an active or queued state are handed back to the downloader
        // by id, and any other status is left alone.
        List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
        for (int i = 0; i < downloadList.size(); i++) {
            if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START.getStatus() ||
                    downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN.getStatus() ||
                    downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT.getStatus() ||
                    downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY.getStatus()) {
                mVodDownLoader.download(downloadList.get(i).getDownLoadId());
            }
        }
        receiver = new LiveReceiver();
        filter = new IntentFilter();
        filter.addAction("com.solvito.yishi.tiku.live.vod.add");
        filter.addAction("com.solvito.yishi.tiku.live.vod.delete");
        filter.addAction("com.solvito.yishi.tiku.live.vod.begin");
        filter.addAction("com.solvito.yishi.tiku.live.vod.stop");
        filter.addAction("com.solvito.yishi.tiku.live.vod.notifylist.service");

        // Only senders holding "com.solvito.custom.permission" can reach this receiver.
        registerReceiver(receiver, filter,
                "com.solvito.custom.permission", null);
    }

    @Override
    public void onDLFinish(String downLoadId, String localPath) {
        // The row is looked up by the id the downloader reports, so the database must already hold
        // it; finish stores the FINISH status code as a string, together with the local file path.
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status = VodDownLoadStatus.FINISH.getStatus() + "";
        vodBean.localPath = localPath;
        baseUtil.UpdateVodId( vodBean, downLoadId );
        notifyData(5);
        Log.v("LiveLoad","vodBean.status -- " +vodBean.status+ ", localPath= "+localPath);
    }

    @Override
    public void onDLPosition(String downLoadId, int percent) {
        notifyData(6);
    }

    @Override
    public void onDLPrepare(String downLoadId) {
        GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
        currentVodId = downLoadId;
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        // Prepare writes the literal status "100" instead of one of the downloader's status codes,
        // and remembers the id in currentVodId.
        vodBean.status = "100";
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(7);
    }

    @Override
    public void onDLStart(String downLoadId) {
        //下载开始调用该方法,开始接收数据
        GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
        LiveVod vodBean=baseUtil.queryByVodId(downLoadId);
        vodBean.status=VodDownLoadStatus.START.getStatus()+"";
        baseUtil.UpdateVodId(vodBean,downLoadId);
        notifyData(8);
    }

    @Override
    public void onDLStop(String downLoadId) {
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        // A row whose status is the empty string is left as is and no broadcast is sent; any other
        // status is overwritten with STOP.
        if(!"".equals(vodBean.status)) {
            vodBean.status = VodDownLoadStatus.STOP.getStatus() + "";
            baseUtil.UpdateVodId(vodBean, downLoadId);
            notifyData(9);
        }
    }

    @Override
    public void onDLError(String downLoadId, int errorCode) {
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        // The error code is not stored; the row records only FAILED.
        vodBean.status = VodDownLoadStatus.FAILED.getStatus() + "";
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(10);
    }


    @Override
    public void onDestroy() {
        // The receiver is unregistered before the downloader is released, so no later broadcast
        // reaches a released downloader.
        this.unregisterReceiver(receiver);
        mVodDownLoader.release();
        mVodDownLoader = null;
        super.onDestroy();
    }

    private void download(final String vodId) {
        // Automatic chaining is set again before each add so that the queue keeps advancing after
        // this entry.
        mVodDownLoader.setAutoDownloadNext(true);
        // The download call and its result handling run under the service's own monitor.
        synchronized (this) {
            int ret = mVodDownLoader.download(vodId);

            // Only codes 1, 3, 4, 5 and 6 show a toast; any other return value ends the method
            // silently, and no list broadcast is sent from here.
            switch (ret) {
                case 1:
                    Toast.makeText(LiveDownloadService.this, "录制件已在下载队列中",
                            DURTIME).show();
                    return;
                case 3:
                    Toast.makeText(LiveDownloadService.this, "SD卡异常",
                            DURTIME).show();
                    return;
                case 4:
                    Toast.makeText(LiveDownloadService.this, "目标不存在",
                            DURTIME).show();
                    return;
                case 5:
                    Toast.makeText(LiveDownloadService.this, "传入参数为空",
                            DURTIME).show();
                    return;
                case 6:
                    Toast.makeText(LiveDownloadService.this, "下载地址为空",
                            DURTIME).show();
                    return;
            }
        }
    }

    /**
     * Copies the downloader's list into VodDownEntity objects holding status, subject, percent, id
     * and length, and broadcasts them as "vodentity" with flag 0 and the next index. The tag only
     * turns on extra logging when it is 5, the finish callback; the payload is the same for every
     * caller.
     */
    private void notifyData(int tag) {
        List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
        List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
        if(tag==5){

            Log.v("LiveLoad","downloadList : "+downloadList.size());
            for (int i=0;i<downloadList.size();i++){
                Log.e("LiveLoadDownload", "downloadList : " + downloadList.get(i).getNickName());
            }
        }
        for (int i = 0; i < downloadList.size(); i++) {
            VodDownEntity entity = new VodDownEntity();
            Log.e("LiveLoadDownload", "downloadList : " + downloadList.get(i).getNickName());
            entity.getnStatus = downloadList.get(i).getnStatus();
            entity.getVodSubject = downloadList.get(i).getVodSubject();
            entity.getnPercent = downloadList.get(i).getnPercent();
            entity.getDownloadId = downloadList.get(i).getDownLoadId();
            entity.getnLength = downloadList.get(i).getnLength();
            downlist.add(entity);
        }
        Intent intent = new Intent("com.solvito.yishi.tiku.live.vod.notifyWTKlist");
        // The ArrayList is cast to Serializable so that putExtra carries the whole list in one
        // extra.
        intent.putExtra("vodentity", (Serializable) downlist);
        intent.putExtra("flag", 0);
        // Post-increment: the first broadcast carries 0, the next 1, and so on.
        intent.putExtra("index", index++);
        sendBroadcast(intent);
    }

    /**
     * "add" goes through download() with its error toasts, while "begin" calls the downloader
     * directly and ignores its return value; every branch except "add" broadcasts the list
     * straight away.
     */
    protected class LiveReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v("LiveLoad","action: "+action);
            if ("com.solvito.yishi.tiku.live.vod.add".equals(action)) {
                String vodId = intent.getStringExtra("vodId");
                download(vodId);
            } else if ("com.solvito.yishi.tiku.live.vod.delete".equals(action)) {
                // Takes a list of ids in the "vodlist" extra, so several entries can be removed at
                // once.
                mVodDownLoader.delete(intent.getStringArrayListExtra("vodlist"));
                notifyData(1);
            } else if ("com.solvito.yishi.tiku.live.vod.begin".equals(action)) {
                mVodDownLoader.download(intent.getStringExtra("vodId"));
                notifyData(2);
            } else if ("com.solvito.yishi.tiku.live.vod.stop".equals(action)) {
                mVodDownLoader.stop(intent.getStringExtra("vodId"));
                notifyData(3);
            } else if ("com.solvito.yishi.tiku.live.vod.notifylist.service".equals(action)) {
                notifyData(4);
            }

        }
    }
}
