/*
 * Plays one audio source at a time with a MediaPlayer, driven entirely by permission-protected
 * broadcasts: PLAY loads a new path or resumes, and other actions pause, stop, seek, end the
 * service or switch progress updates. State goes back as broadcasts: play state 1 when prepared, 4
 * when finished or unloadable, the buffering percent, and the position once a second. The worker
 * thread shares the player and the isLooper and needUpdate flags with the main thread, and is
 * woken through its own monitor.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.solvito.newer.tiku.util.KaoBaPlayManager;

/**
 *  音频播放Service
 */
public class MusicPlayService extends Service {
	private MediaPlayer player;
    /**
     * Cleared only in onDestroy; it ends the worker's outer loop.
     */
    private volatile boolean isLooper;
    /**
     * The worker sends progress only while this is true and the player is playing; it is false
     * while no player screen listens or the service is stopping.
     */
    private volatile boolean needUpdate;
    /**
     * Set only when pause() actually paused a playing player; it lets play(false) resume instead
     * of reloading.
     */
    private boolean isPause;
    private Thread workThread;
    private InnerReceiver receiver;
    
    /**
     * Last buffering percent, from 0 to 100; it is reset on each load and limits seekTo to the
     * buffered part.
     */
    private int currentPrecent=0;
    private String currentPath="";
    /**
     * Length in ms, read from the player when prepared, or taken from the intent's "playduration"
     * for analysis playback.
     */
    private int totalDuration=0;
    
    /**
     * When set, playback starts at startMills ms, and seekTo treats the playable range as
     * totalDuration + startMills.
     */
    private boolean isFromAnaly = false;
    private int startMills = 0; 
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isPause = false;
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Intent intent = new Intent("com.solvito.yishi.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 4);
				MusicPlayService.this.sendBroadcast(intent);
			}
        });
        // Returning false leaves the error unhandled, so MediaPlayer goes on to call the
        // completion listener and state 4 is broadcast; no case in the switch takes any action.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {	
			@Override
			public boolean onError(MediaPlayer mp, int iWhat, int extra) {
				
				switch (iWhat) {
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
						break;
						
					case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
						break;
						
					case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
						break;

					default:
						break;
				}
				
				return false;
			}
        });
        	
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Analysis playback jumps to startMills and keeps the duration from the intent;
				// otherwise the duration is read here, once the player is prepared.
				if(isFromAnaly){
					player.seekTo(startMills);  // 直接跳到指定位置播放
				}else{
					totalDuration = player.getDuration();
				}
				KaoBaPlayManager.pause();	// 跟科霸 暂停播放
				player.start();
                // Wakes the worker now that the player is playing, so progress broadcasts start
                // without waiting for another event.
                synchronized (workThread){
                    try{
                        workThread.notify();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
				Intent intent = new Intent("com.solvito.yishi.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 1);
				// playduration is sent only for normal playback, where it was just read from the
				// player.
				if(!isFromAnaly){
					intent.putExtra("playduration", totalDuration);
				}
				MusicPlayService.this.sendBroadcast(intent);			
			}
		});
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Stored for seekTo's buffered limit as well as broadcast.
				currentPrecent = percent;
				Intent intent = new Intent("com.solvito.yishi.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress", percent);
				MusicPlayService.this.sendBroadcast(intent);
			}
		});

        needUpdate = true;
        isLooper = true;
        workThread = new Thread(){
            @Override
            public void run() {
                // Sends the position once a second while playing, then waits. Inside run, "this"
                // is the Thread itself, the same monitor that play, seekTo, onPrepared and
                // onDestroy notify through workThread. It waits only if, checked under that monitor,
                // it is not ended and has nothing to send, so no notify is missed.
                while (isLooper){
                	// Inner loop: one position broadcast per second while both conditions hold;
                	// pause, stop or ACTIVITY_STOP end it within a second.
                	while(needUpdate && player.isPlaying()){
                		Intent intent = new Intent("com.solvito.yishi.tiku.action.PLAY_UPDATE_PROGRESS");
                		intent.putExtra("currentProgress", player.getCurrentPosition());
                        MusicPlayService.this.sendBroadcast(intent);
                        try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
                	}
                    synchronized (this){
    					try {
    						if (isLooper && !(needUpdate && player.isPlaying())) {
    							this.wait();
    						}
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					}
    				}
                }
            }
        };
        workThread.start();
        receiver = new InnerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solvito.yishi.tiku.action.PAUSE");     
        filter.addAction("com.solvito.yishi.tiku.action.STOP");     
        filter.addAction("com.solvito.yishi.tiku.action.PLAY");
        filter.addAction("com.solvito.yishi.tiku.action.SEEKTO");
        filter.addAction("com.solvito.yishi.tiku.action.PLAY_STOP_SERVICE");
        filter.addAction("com.solvito.yishi.tiku.action.ACTIVITY_STARTED");
        filter.addAction("com.solvito.yishi.tiku.action.ACTIVITY_STOP");
    	registerReceiver(receiver, filter, "com.solvito.custom.permission", null);

    }

    public void play(boolean loadMedia) {
    	// Resumes from the pause point only when paused and no new media is requested; every other
    	// case resets the player and reloads currentPath, and an empty path leaves the player
    	// reset and silent.
    	if (isPause&&!loadMedia) {
            player.start();                            //暂停点恢复播放
        } else {
        	try{
	            player.reset();
	            if(!currentPath.equals("")){
		            currentPrecent = 0;
		            player.setDataSource(currentPath); // 数据路径
		            player.setAudioStreamType(AudioManager.STREAM_MUSIC); //音频流类型
		            // Paths containing "http:" or "https:" are prepared asynchronously and started
		            // in onPrepared; anything else is prepared and started here.
		            if(currentPath.contains("http:") || currentPath.contains("https:")){

	                    // 异步准备
		            	player.prepareAsync();          	
		            }else{
		            	player.prepare();                   //  同步
		            	player.start();
		            }
	            }
        	}catch(Exception e){
        		e.printStackTrace();
        		// The source could not be loaded: answered as ended, as a player error is.
        		Intent intent = new Intent("com.solvito.yishi.tiku.action.PLAY_STATE");
        		intent.putExtra("playState", 4);
        		MusicPlayService.this.sendBroadcast(intent);
        	}
        }
        // isPause is cleared even when loading failed, and the worker is woken either way; if
        // nothing is playing it goes straight back to waiting.
        isPause = false;
        synchronized (workThread){
	        try{
	            workThread.notify();
	        }catch (Exception e){
	            e.printStackTrace();
	        }
    	}
    }

    public void pause() {    	
        // Pausing a player that is not playing changes nothing, so isPause stays false and a later
        // PLAY without new media reloads.
        if (player.isPlaying()) {
            player.pause();
            isPause = true;
        }
    }

    public void stop() {    	
        // A stopped player needs a new prepare; isPause is cleared so that the next play() resets
        // and reloads instead of calling start.
        player.stop();
        isPause = false;
    }
    
    
    public void seekTo(int time) {
    	// Seeks may go only into what is buffered; for example, totalDuration 200000 ms at 50 %
    	// buffered gives a limit of 100000, so a seek to 120000 is ignored. For analysis playback
    	// both limits add startMills.
    	int fromNetTime = (totalDuration*currentPrecent)/100;
    	int total = totalDuration;
    	if(isFromAnaly){
    		fromNetTime = ((totalDuration+startMills)*currentPrecent)/100;
    		total = totalDuration+startMills;
    	}
    	
    	// Sources without "http" in the path count as fully buffered, so the limit becomes the
    	// whole length.
    	if(!currentPath.contains("http")){
    		fromNetTime = total;
    	}
		// Negative times, and times at or past either limit, are dropped without feedback.
		if (time < 0 || time >= total || time >= fromNetTime) {
			return;
		}
        player.seekTo(time);                                          //  快进或后退
        // A seek while paused also resumes playback and wakes the worker.
        if (isPause) {
            player.start();
            isPause = false;
            synchronized (workThread){
                try{
                    workThread.notify();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        
    }

    private class InnerReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.solvito.yishi.tiku.action.PLAY".equals(action)){
                // newmedia defaults to true, so a PLAY without the extra loads newmediapath
                // afresh, while false resumes the paused source.
                boolean newLoadMedia = intent.getBooleanExtra("newmedia", true);  
                if(newLoadMedia){

                	player.reset();
                }        

                if(newLoadMedia){	      
                	currentPath = intent.getStringExtra("newmediapath");
                	// For a new source, fromanaly falls back to false when absent, so analysis
                	// offsets do not carry over; playduration and playstartmills are read only
                	// when it is true.
                	isFromAnaly = intent.getBooleanExtra("fromanaly", false);
                	if(isFromAnaly){
                		currentPath = intent.getStringExtra("newmediapath");
                		totalDuration = intent.getIntExtra("playduration", 0);
                		startMills = intent.getIntExtra("playstartmills", 0);
                	}
                }
                play(newLoadMedia);
            }else if("com.solvito.yishi.tiku.action.PAUSE".equals(action)){
            	pause();
            }else  if("com.solvito.yishi.tiku.action.STOP".equals(action)){
            	stop();
            }else if("com.solvito.yishi.tiku.action.SEEKTO".equals(action)){
            	int newProgress = intent.getIntExtra("currentProgress", 0);
            	seekTo(newProgress);
            }else if("com.solvito.yishi.tiku.action.PLAY_STOP_SERVICE".equals(action)){
            	// needUpdate is cleared before stopSelf, so the worker stops sending while the
            	// service shuts down.
            	needUpdate = false;
            	stopSelf();
            }else if("com.solvito.yishi.tiku.action.ACTIVITY_STARTED".equals(action)){
            	// The player screen is back: progress broadcasts go on.
            	needUpdate = true;
            	synchronized (workThread){
            		workThread.notify();
            	}
            }else if("com.solvito.yishi.tiku.action.ACTIVITY_STOP".equals(action)){
            	// The player screen is gone: no progress broadcasts until it is back.
            	needUpdate = false;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // isLooper is cleared before the notify so the worker, woken or back from its sleep, leaves
        // its outer loop instead of waiting again.
        isLooper = false;
        needUpdate = false;
        isPause = false;
        synchronized (workThread){

            try{
                workThread.notify();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // The player is released only after the worker has been told to leave, and the receiver is
        // unregistered last.
        player.release();
        unregisterReceiver(receiver);
    }
    
}
