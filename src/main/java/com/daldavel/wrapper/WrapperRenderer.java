/*
 * Drives a native engine from a GLSurfaceView. On the GL thread, onSurfaceCreated runs native
 * setup once. Each onDrawFrame then feeds queued input events to the engine, fires the due timers
 * registered through SetTimer, and asks for a redraw. Pause and resume form a state machine over
 * rendererState that hops between the UI thread, the GL thread (through queueEvent) and
 * short-lived helper threads that sleep-poll the volatile flags. A resume first runs native
 * resume. Once the keyguard is gone, either at once or through a USER_PRESENT receiver, it runs a
 * second clet stage that restarts paused sound and delivers pending purchase results.
 */
package com.daldavel.wrapper;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLSurfaceView;
import android.view.View;

import java.util.TimeZone;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WrapperRenderer implements GLSurfaceView.Renderer {
    /**
     * The two time arrays passed here are the same ones UpdateCurTime writes in place before each
     * native call.
     */
    private static native void nativeInit(long[] systemCurrentTime, int[] appUpTime, int[] pixel, float[] gyro, Object store_manager);
    /**
     * Fills pixelSize with three ints, which onSurfaceCreated hands to setTextViewHeight; the
     * third is used only as a zero or non-zero flag.
     */
    private static native void nativePreInit(int []pixelSize, int pixelWidth, int pixelHeight);
    private static native void nativeRender(int timerID);
    private static native void nativeEvent(int type, int x, int y, int pointCount);
    private static native void nativeDone();
    private static native void nativePause();
    private static native void nativeResume();
    private static native void nativeResumeClet();
    private static native void nativeReDraw();

    /**
     * Fixed size of the four parallel timer arrays. Slot i of each array describes one timer, and
     * timerList[i] == 0 marks a free slot, so 0 cannot serve as a timer ID.
     */
    private final int MAX_NUM_OF_TIMER = 32;
    private long[] SystemCurrentTime = new long[1];
    private int[] AppUpTime = new int[1];
    private int[] timerList = new int[MAX_NUM_OF_TIMER];
    private long[] intervaltimeList = new long[MAX_NUM_OF_TIMER];
    private long[] firetimeList = new long[MAX_NUM_OF_TIMER];
    private long[] losstimeList = new long[MAX_NUM_OF_TIMER];
    /**
     * Highest slot that may hold a timer, and -1 when there are none. Every timer loop scans
     * 0..maxIndex. getAvailableIndex raises it, and clearing the top slot lowers it past any
     * trailing empty slots.
     */
    private int maxIndex = -1;
    /**
     * Offset-adjusted time at the first surface creation; AppUpTime is measured from it.
     */
    private long initialTime = -1;
    /**
     * Raw offset in ms of the default time zone, read once in onSurfaceCreated and added to every
     * clock reading.
     */
    private int GMTOffsetTime = -1;
    /**
     * Sound ID paused by onNativePause and resumed once by onNativeResumeClet; -1 means nothing is
     * waiting to resume.
     */
    private int pauseBGMID = -1;
    
    /**
     * Non-null only while a resume is waiting for the device to be unlocked; processResumeClet
     * registers at most one such receiver.
     */
    protected CUnlockReceiver unlockReceiver = null;
    
    /**
     * On USER_PRESENT it continues the resume that the lock screen held back, then unregisters
     * itself, so it acts only once.
     */
    private class CUnlockReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.USER_PRESENT")) {
				WrapperRenderer.this.onResumeClet();
				if(WrapperRenderer.this.unlockReceiver != null)
				{
					// Unregistering happens only after onResumeClet returns, and that call may
					// sleep-poll on this thread first.
					activity.unregisterReceiver(WrapperRenderer.this.unlockReceiver);
					WrapperRenderer.this.unlockReceiver = null;
				}
			}
		}
    }
    

    // The UI, GL and helper threads poll these flags, so each write must reach the others.
    protected volatile boolean isRendererInit = false;
    protected volatile boolean isRendererRestart = false;
    protected volatile boolean isPaused = false;
    /**
     * Pause moves through PAUSE_START, PAUSE_NATIVE and PAUSED; resume moves through RESUME_START,
     * RESUME_END and RESUME. The waits in onPause, onResume and onResumeClet all key off these
     * values.
     */
    protected volatile int rendererState = STATE_RESUME;
    final public static int STATE_PAUSE_START = 0;
    final public static int STATE_PAUSE_NATIVE = 1;
    final public static int STATE_PAUSED = 2;
    final public static int STATE_RESUME_START = 3;
    final public static int STATE_RESUME_END = 4;
    final public static int STATE_RESUME = 5;
    /**
     * Handshake flag for onDestroy. The UI task sets it to true, the queued GL task waits for
     * that, runs nativeDone and clears it, and clearing it releases the UI wait.
     */
    protected volatile boolean isNative = false;
    /**
     * Set to true once onDestroy has paused the view after nativeDone.
     */
    protected volatile boolean isFinish = false;
    /**
     * Static, so it is shared across instances. It keeps a second clet-resume task from being
     * queued while one is still pending on the GL thread.
     */
    protected static volatile boolean isResumeCletAddQueue = false;
    
    protected WrapperJinterface wrapperJinterface = WrapperJinterface.getInstance();
    protected WrapperEventHandler wrapperEventHandler = WrapperEventHandler.getInstance();
    protected GLSurfaceView wrapperView = null;
    protected SoundManager soundManager = SoundManager.getInstance();
    protected WrapperData wrapperData = WrapperData.getInstance();
    
    protected WrapperActivity activity;

    /**
     * setRenderer starts the GL thread with this object as its renderer. Any focus change resets
     * the event handler's pointer count.
     */
    public WrapperRenderer(GLSurfaceView _wrapperView, WrapperActivity _activity) {
        wrapperView = _wrapperView;
        wrapperView.setRenderer(this);
        wrapperView.setFocusableInTouchMode(true);
        wrapperView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                wrapperEventHandler.ResetPointCount();
            }
        });
        
        activity = _activity;
    }

    public void onPause() {
        // Busy-waits on the calling thread until onSurfaceCreated has finished native init. With no
        // surface made since the resume there is no init under way: it needs this (UI) thread.
        while (!isRendererInit) {
            if (!isRendererRestart) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if ((rendererState != STATE_PAUSED)) {
        	
        	if(WrapperJinterface.GetTexStoreEnable()) 	// 텍스쳐 유지 어플라이언스만
        	{
        		// Pending input is drained before pausing, so the GL thread will not deliver it to
        		// the paused engine.
        		while(!wrapperEventHandler.isEventEmpty()) {
        			wrapperEventHandler.getEvent();
        		}
        		
	        	// Set before queueing, so the GL thread's later states are not overwritten.
	        	rendererState = STATE_PAUSE_START;
	        	wrapperView.queueEvent(new Runnable() {
	                public void run() {
	                	onNativePause();
	                	rendererState = STATE_PAUSE_NATIVE;
	                	// wrapperView.onPause is called from a fresh thread because
	                	// GLSurfaceView.onPause waits for the GL thread to pause, and this task is
	                	// itself running on the GL thread. The call also comes only after
	                	// nativePause has returned.
	                	new Thread(new Runnable() {
	                		public void run()
	                		{
	                			wrapperView.onPause();
	                			wrapperView.setOnTouchListener(null);
	        	                // isPaused is set only after the view is paused, and it stops
	        	                // onDrawFrame from processing; setting PAUSED last releases the
	        	                // wait at the start of onResume.
	        	                isPaused = true;
	        	                rendererState = STATE_PAUSED;
	                		}
	                	}).start();
	                }
	            });
        	}
        	else onDestroy();	// 텍스쳐 유지 어플라이언스가 아닌 경우 destroy 로 대체
        }
    }

    public void onResume() {
        // Waits until any pause in flight reaches PAUSED, so the view is not resumed while the
        // helper thread is still pausing it.
        while ((rendererState == STATE_PAUSE_START) ||
        	   (rendererState == STATE_PAUSE_NATIVE)) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The touch listener is restored because pause removed it. isRendererRestart is cleared
        // before wrapperView.onResume so the delay thread can tell when a surface callback has run
        // again.
        wrapperView.setOnTouchListener(wrapperEventHandler);
        isRendererRestart = false;
        wrapperView.onResume();
        
        // Events that arrived while paused are dropped.
        while(!wrapperEventHandler.isEventEmpty()) {
			wrapperEventHandler.getEvent();
		}
        
        if (isPaused == true) {

            rendererState = STATE_RESUME_START;

            // Polls every 300 ms, up to 7 times. Native resume is queued as soon as a surface
            // callback has set isRendererRestart, or on the pass where i == 6 (about 2.1 s)
            // regardless. The loop quits without queueing if a new pause has reached PAUSED.
            Thread delayThread = new Thread() {

                public void run() {
                    for (int i = 0; i < 7; i++) {
                        try {
                            Thread.sleep(300);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (rendererState == STATE_PAUSED) break;

                        if (isRendererRestart == true || 6 <= i) {
                            wrapperView.queueEvent(new Runnable() {
                                public void run() {
                                	// Native resume, the RESUME_END state and processResumeClet
                                	// all run in this one GL task. If processResumeClet calls
                                	// onResumeClet directly, its wait therefore sees RESUME_END at
                                	// once.
                                	onNativeResume();        	                
                	                rendererState = STATE_RESUME_END;
                	                processResumeClet();
                                }
                            });
                            break;
                        }
                    }
                }
            };
            delayThread.start();
        }
    }
    
    public void onResumeClet() {
    	
    	// Blocks until native resume has run; this is called again from processResumeClet on the
    	// GL thread. A pause since then ends the wait: only the next resume can end it.
    	while (rendererState != STATE_RESUME_END) {
    		if (rendererState == STATE_PAUSED) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Only a paused renderer goes on to the clet stage; the helper thread repeats the wait so
        // that the caller does not block while the task is queued.
        if (isPaused == true) {
        	Thread delayThread = new Thread() {         
                public void run() {
                	do {					// RESUME_END 상태가 될 때까지 기다린다.
                    	try {
                            Thread.sleep(300);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    	if(rendererState == STATE_PAUSED) return;
                	} while(rendererState != STATE_RESUME_END);
                	
            		// isResumeCletAddQueue lets only one clet-resume task be queued, even if the
            		// unlock receiver and a direct call both arrive.
            		if(!isResumeCletAddQueue) {
            			isResumeCletAddQueue = true;
            			wrapperView.queueEvent(new Runnable() {
                            public void run() {
                    	         // This loop runs on the GL thread, so no frame is drawn until
                    	         // wrapperData reports the app running.
                    	         while(!wrapperData.isAppRunning())
                                 {// 앱이 실행 중이 될 때까지 기다린다.
                                     try {
                                         Thread.sleep(300);
                                     } catch (Exception e) {
                                         e.printStackTrace();
                                     }          	     
                                 }
                	             
                	             onNativeResumeClet();
                                 // The state returns to RESUME and isPaused is cleared, so
                                 // onDrawFrame starts processing again; resetting the flag lets a
                                 // later resume queue its own task.
                                 rendererState = STATE_RESUME;
                	    	     isPaused = false;
                	    	     isResumeCletAddQueue = false;
                            }
                        });
            		}
                }
            };
            delayThread.start();
        }
    }
    
    /**
     * Runs on the GL thread. After nativePause it stops the current sound, then pauses the ID that
     * GetCurrentPlaying(true) returns only when its state is 0. The ID is kept either way.
     */
    protected void onNativePause() {
    	UpdateCurTime();
        nativePause();
        soundManager.StopCurrent(false);
        pauseBGMID = soundManager.GetCurrentPlaying(true);
        if (soundManager.GetCurrentState(pauseBGMID) == 0)
        	{
        		soundManager.SoundPause(pauseBGMID);
        	}
    }
    
    /**
     * When the app is not running native resume is skipped, but the caller still moves the state
     * to RESUME_END.
     */
    protected void onNativeResume() {
    	if (wrapperData.isAppRunning() == true)
        {
    		UpdateCurTime();
            nativeResume();
        }
    }
    
    /**
     * The saved sound is resumed only once, since pauseBGMID is reset to -1. Purchase results that
     * arrived during the pause are then handed to the engine through InappPurchase.
     */
    protected void onNativeResumeClet() {
    	 if (wrapperData.isAppRunning() == true)
         {
             if (pauseBGMID != -1) {
                 soundManager.SoundResume(pauseBGMID);
                 pauseBGMID = -1;
             }
             UpdateCurTime();
             nativeResumeClet();
	         InappPurchase();
         }
    }

	protected void processResumeClet(){

		//자동록상태 체크를한다.
		KeyguardManager km = (KeyguardManager)activity.getSystemService(Context.KEYGUARD_SERVICE);

		// If the keyguard still restricts input, the clet stage is deferred to a USER_PRESENT
		// receiver, and the null check keeps to one receiver across repeated resumes. Otherwise it
		// runs now.
		if(km.inKeyguardRestrictedInputMode() ) {


			if(unlockReceiver == null)
			{
				unlockReceiver = new CUnlockReceiver();

				IntentFilter unlockReceiverfilter = new IntentFilter();
				unlockReceiverfilter.addAction("android.intent.action.USER_PRESENT");

				activity.registerReceiver(unlockReceiver, unlockReceiverfilter);
			}
		}
		else {
			onResumeClet();
		}
	}
    
    /**
     * Marks the renderer paused and frees all timer slots. On the UI thread it then queues
     * nativeDone on the GL thread and sleep-waits through the isNative handshake before pausing
     * the view.
     */
    public void onDestroy() {
    	isPaused = true;
    	
        // 타이머를 모두 해제한다.
        for (int i = 0; i <= maxIndex; i++) timerList[i] = 0;
        maxIndex = -1;
        
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wrapperView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                    	while(!isNative) {
                        	try {
                        		Thread.sleep(50);
      			            } catch (InterruptedException e) {
      			                e.printStackTrace();
      			            }
                        }
                    	UpdateCurTime();
                        nativeDone();
                        isNative = false;
                    }
                });

                // Set only after queueEvent; the GL task waits for this value before calling
                // nativeDone, so the wait below cannot end before nativeDone has run.
                isNative = true;
                
                while(isNative) {
                	try {
  			            Thread.sleep(50);
  			        } catch (InterruptedException e) {
  			            e.printStackTrace();
  			        }
                }

                // The view is paused only after nativeDone has returned and cleared isNative.
                wrapperView.onPause();
                
                isFinish = true;
            }
        });
    };
    
    @Override
    public void onDrawFrame(GL10 gl) {
        // process() returns early once isPaused is set, so the flag is read again before
        // redrawing.
        if (isPaused == false) {
            process();

            if (isPaused == false)
            	nativeReDraw();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Tells the delay thread in onResume that the surface is back, so native resume can be
        // queued early.
        isRendererRestart = true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Set on every surface creation. Native init runs only once, because this class never
        // resets isRendererInit.
        isRendererRestart = true;
        if (!isRendererInit) {
        	wrapperJinterface.initialize();
        	
        	// getRawOffset leaves out daylight saving. initialTime is set before UpdateCurTime, so
        	// AppUpTime starts near 0.
        	GMTOffsetTime = TimeZone.getDefault().getRawOffset();
        	initialTime = System.currentTimeMillis() + GMTOffsetTime;
        	UpdateCurTime();
        	wrapperJinterface.setDisplay();
        	int[] pixelSize = new int[3];
        	
        	nativePreInit(pixelSize, wrapperJinterface.GetRealScreenWidth(),wrapperJinterface.GetRealScreenHeight());
        
        	wrapperJinterface.setTextViewHeight(pixelSize[0], pixelSize[1], pixelSize[2] != 0);
			wrapperJinterface.setTextViewAdditionalLine();
        	wrapperJinterface.initTextView(activity);
        	
        	wrapperJinterface.setPixel();        	
        	// isRendererInit is set only after nativeInit, and setting it releases the wait at the
        	// start of onPause.
        	nativeInit(SystemCurrentTime, AppUpTime, wrapperJinterface.getPixel(), activity.getGyroManager().getGyro(), activity);
            isRendererInit = true;
        }
    }
    
    protected void process() {
        // 터치이벤트는 앱내부에서 맨 처음에 처리되어야 한다.
        // 나머지 이벤트들간의 순서는 상관없다.
        while(!wrapperEventHandler.isEventEmpty()) {
			// terminate 되었다면.. 이하의 이벤트 처리를 하면 안된다.
			if(isPaused)
				return;
			
    		EventItem eventItem = wrapperEventHandler.getEvent();
    		int iType = eventItem.getType();
    		int iParam1 = eventItem.getParam1();
    		int iParam2 = eventItem.getParam2();
    		int iPointCount = eventItem.getTouchCount();
			
			// The count is set before the native call and lowered by one after a TOUCH_UP or
			// MULTI_TOUCH_UP, so the engine sees the lifting finger counted. For example, with two
			// fingers down and one lifting, native gets 2 and the handler then holds 1.
			wrapperEventHandler.SetPointCount(iPointCount);
    		
    		UpdateCurTime();
            nativeEvent(iType, iParam1, iParam2, iPointCount);
    		
    		if (iType == WrapperEventHandler.TOUCH_UP || iType == WrapperEventHandler.MULTI_TOUCH_UP) {
    			wrapperEventHandler.SetPointCount(iPointCount - 1);
    		}
    	}

        UpdateCurTime();

        // A timer is due when now - firetime + loss >= 0. With firetime 1000, loss 20 and now 985,
        // interval = 5, so it fires. Setting isPaused stops the scan.
        for (int i=0; i<= maxIndex && !isPaused; i++) {
            long interval = SystemCurrentTime[0] - firetimeList[i] + losstimeList[i];
            if ((timerList[i] != 0) && (interval >= 0)) {
                // firetime is zeroed before nativeRender. If the callback re-arms the timer
                // through SetTimer, firetime becomes non-zero and the timer is kept; otherwise it
                // is treated as one-shot.
                firetimeList[i] = 0; 
                nativeRender(timerList[i]);
                
                if (firetimeList[i] == 0) {
                    timerList[i] = 0;
                    intervaltimeList[i] = 0;
                    firetimeList[i] = 0;
                    losstimeList[i] = 0;
                    // Freeing the top slot lowers maxIndex past trailing empty slots.
                    if (i == maxIndex) {
                        while (--maxIndex >= 0) {
                            if (timerList[maxIndex] != 0)
                                break;
                        }
                    }
                } else {
                    // Lateness modulo the period is carried into the next firing, which then comes
                    // that much earlier. With a period of 100 and interval 130, loss becomes 30.
                    // An interval of 0 carries nothing.
                    if (intervaltimeList[i] != 0)
                        losstimeList[i] = (interval % intervaltimeList[i]);
                }
                
                // nativeRender가 시간이 짧지 않을 수 있으므로 Update
                // native 함수응 호출이 끝난 뒤에 불려야 한다.
                UpdateCurTime();
            }
        }
    }
    
    /**
     * Returns the first free slot and raises maxIndex if that slot lies beyond it. It returns -1
     * when all 32 slots are in use.
     */
    private int getAvailableIndex() {
        for (int i = 0; i < timerList.length; i++) {
            if (timerList[i] == 0) {
                if (maxIndex < i)
                    maxIndex = i;
                return i;
            }
        }
        return -1;
    }

    /**
     * firetime is absolute, in the same offset-adjusted ms as SystemCurrentTime. An existing ID is
     * re-armed in place with its loss reset; otherwise a free slot is taken.
     */
    public void SetTimer(int timerID, long firetime, long intervaltime) {
        int i;
        
        for (i = 0; i <= maxIndex; i++) {
            if (timerList[i] == timerID) {
            	intervaltimeList[i] = intervaltime;
            	firetimeList[i] = firetime;
            	losstimeList[i] = 0;
                return;
            }
        }
        
        i = getAvailableIndex();
        timerList[i] = timerID;
        intervaltimeList[i] = intervaltime;
        firetimeList[i] = firetime;
        losstimeList[i] = 0;
    }

    /**
     * Clears the matching slot. If it was the top slot, maxIndex drops to the highest slot still
     * in use; for used slots {0, 3}, removing 3 leaves maxIndex 0.
     */
    public void UnsetTimer(int timerID) {
        for (int i=0; i<=maxIndex; i++) {
            if (timerList[i] == timerID) {
            	timerList[i] = 0;
            	intervaltimeList[i] = 0;
            	firetimeList[i] = 0;
            	losstimeList[i] = 0;
                if (i == maxIndex) {
                    while (--maxIndex >= 0) {
                        if (timerList[maxIndex] != 0)
                            break;
                    }
                    return;
                }
            }
        }
    }
    
    public void UpdateCurTime() {
        SystemCurrentTime[0] = System.currentTimeMillis() + GMTOffsetTime ;
        // Milliseconds since initialTime, cast to int.
        AppUpTime[0] = (int) (SystemCurrentTime[0] - initialTime);
    }
    
    public void Flush () {
    	
    }
    
    public void setPaused(boolean _isPaused) {
    	isPaused = _isPaused;
    }
    
    public int getRendererState() {
    	return rendererState;
    }
    
    /**
     * States 0, 1 and 2 carry a result. Its values are read into locals before clearInAppPurchase,
     * so the task queued on the GL thread still gets them after the store is cleared.
     */
    public void InappPurchase() {
    	WrapperInAppPurchase wrapperInAppPurchase = WrapperInAppPurchase.getInstance();
    	final int inAppState = wrapperInAppPurchase.getInAppState();
    	
    	switch(inAppState) {
    	case 0:
    	case 1:
    	case 2:
    		final int itemNumber	= wrapperInAppPurchase.getItemNumber();
    		final String itemID	= wrapperInAppPurchase.getItemID();
    		final int errorValue = wrapperInAppPurchase.getInAppErrorValue();
    		final int errorCode = wrapperInAppPurchase.getInAppErrorCode();
    		
    		wrapperView.queueEvent(new Runnable() {
				
				@Override
				public void run() {
					WrapperJinterface.callInAppResultCB(inAppState, itemNumber, itemID, errorValue, errorCode);
				}
			});
    		
    		wrapperInAppPurchase.clearInAppPurchase();
    		break;
    	default:
    	}
    }
}
