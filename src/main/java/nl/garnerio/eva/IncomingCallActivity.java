/*
 * Shows a full-screen call screen with an MJPEG webcam stream and three call buttons, driven by
 * EVASystemService through a pair of Messengers. onCreate starts and binds the service, restores a
 * stored camera value and builds the layout. Once connected, it registers its own Messenger so the
 * service can send HIDE_UI, SHOW_UI and SETCAM_IP, which IncomingHandler turns into hideUI, showUI
 * and setCamIp. showUI starts video once, guarded by mVideoOn, with the stream opened on an
 * AsyncTask and a screen wake lock held; hideUI undoes this and finishes the task's activities. A
 * "ShowUI" intent shows video straight away without waiting for the service.
 */
package nl.garnerio.eva;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.ict.mjpeg.MjpegInputStream;
import com.ict.mjpeg.MjpegInputStreamErrorListener;
import com.ict.mjpeg.MjpegView2;

import java.lang.ref.WeakReference;

import nl.garnerio.lib.RemoteLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncomingCallActivity extends Activity implements MjpegInputStreamErrorListener {
	public static final String TAG = "EVAMainActivity";
	
	/**
	 * Set to true as soon as bindService is called, whatever it returns; doUnbindService only
	 * unbinds while it is true.
	 */
	private boolean mIsBound;
    
    /**
     * The codes must match the msg.what values the service sends back through mMessenger; SHOW_UI
     * uses arg1, and SETCAM_IP a Bundle.
     */
    public static final int HIDE_UI = 0;
    public static final int SHOW_UI = 1;
    public static final int SETCAM_IP = 2;
    /**
     * Only posted internally by sendUserVideoActive, for its retry.
     */
    public static final int MSG_RESEND_USERVIDEO = 3;
    /**
     * Static, so it keeps its value across activity instances; only a "ShowUI" intent sets it.
     * While true, onResume and onPause send no user-video start or stop messages.
     */
    private static boolean mServerVideo = false;
    
    private ImageButton button1=null;
    private ImageButton button2=null;
    private ImageButton button3=null;
    
    private RelativeLayout mVideoLayout; 
    private SurfaceView mVideoSurfaceView;

    /**
     * Ensures startVideo and stopVideo each run once per show and hide. ProcessError only
     * reconnects while it is true.
     */
    private boolean mVideoOn = false;

    private EVAMainContext mMainContext=null;
    private IncomingHandler mHandler=null;
    
    private View mMainView;
    /**
     * Handed to the service as replyTo at registration; all service-to-activity messages arrive
     * through it.
     */
    Messenger mMessenger = null;
    private MjpegView2 mv;
    private static Logger mLogger = null;
    private PowerManager.WakeLock mScreenWakeLock = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		mLogger = LoggerFactory.getLogger(TAG);
		
		startService(new Intent(this, EVASystemService.class));
		
    	// Retrieve context
		mMainContext = (EVAMainContext) getApplication();
         
        // Set up handler for incoming messages from EVA Service
        mHandler = new IncomingHandler(this);
        
        // Create messenger object for two-way communication with the EVA SYstem Service
        mMessenger = new Messenger(mHandler);
        
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);		
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. Every acquire and
        // release is guarded by isHeld, so it is never acquired twice.
        mScreenWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "EVAVideoScreen");

        // Bind to system service
    	mLogger.debug("Attempting to bind to EVA service");
        doBindService();                
 
    	//See if we need to tune into a webcam
        final String tempURL = getSharedPreferences("EVA", Context.MODE_PRIVATE).getString("camip", "");
        // A missing or empty stored value leaves the current webcam URL untouched.
        if(!tempURL.equals("")) {
        	mLogger.debug("Loaded shared pref for CamIP");
        	mMainContext.setWebcamURL(tempURL);
        }
        
        //Start the activity with the Main Screen        
        startMainScreen();
    }    

    @Override
    public void onStart() {
    	super.onStart();        
        
        // Only this action shows video directly; any other intent waits for SHOW_UI from the
        // service.
        if (this.getIntent().getAction().equals("ShowUI")) {
        	mLogger.trace("Got request to immediately start video");
        	// The same flag is passed to showUI as showbuttons, so server-started video shows the
        	// call buttons and user-started video hides them.
        	mServerVideo = this.getIntent().getBooleanExtra("serverVideo", false);
        
	        //Get camera IP address from intent
	        String camIP = this.getIntent().getStringExtra("camIP");
	        if(camIP != null && camIP.length() > 7) {
        		mLogger.trace("CamIP found: " + camIP);
		        // setCamIp must come first, so that startVideo inside showUI reads the new URL.
		        setCamIp(camIP);
		        showUI(mServerVideo);
	        } else {
	        	mLogger.error("CamIP of insufficient length found, refusing to show UI");
	        	this.finish();
	        }
        }
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	mLogger.debug("onDestroy");   	
    	
        // Detach our existing connection.
        if( mIsBound )
    	    doUnbindService();
        
        // Drops queued hide and show requests so they are not run after destruction.
        mHandler.removeMessages(HIDE_UI);
        mHandler.removeMessages(SHOW_UI);
        
        // Playback ends with the screen, and so does ProcessError's reconnect loop.
        if (mVideoOn) {
        	mVideoOn = false;
        	mv.stopPlayback();
        }
        
        // Releases the screen lock if it is still held, so it does not outlive the activity.
        if (mScreenWakeLock != null) {
        	if (mScreenWakeLock.isHeld()) {
        		mScreenWakeLock.release();
        	}
        }        
    }     
   
    @Override
    public void onResume() {
		mLogger.debug("onResume");
		super.onResume();
    	
    	// Mirrors onPause: user-started video that was on tells the service again that it is
    	// active after returning.
    	if (!mServerVideo) { 
			if (mVideoOn) {
				RemoteLog.d(TAG, "Video Pressed");			
		        sendUserVideoActive();
			}			
	    }
	}

    @Override
    public void onPause() {
		mLogger.debug("onPause");
		
    	// Asks the service to stop user video when the screen leaves the foreground; nothing is
    	// sent if no messenger exists yet.
    	if (!mServerVideo) {
	    	//Send a request to stop video
	    	try {
				Messenger msger = mMainContext.getSystemServiceMessenger();
				if (msger != null) {
					msger.send(Message.obtain(null, EVASystemService.MSG_USERVIDEO_STOP));
				}
			} catch (RemoteException e) {
				mLogger.debug("Remote execution error", e);
			}
    	}
    	super.onPause();
    }
    
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }              

    @Override
    protected void onNewIntent(Intent intent) {
		mLogger.debug("onNewIntent");
    	
		// onStart reads getIntent(), so without this a reused instance would act on the old
		// intent's action and extras.
		this.setIntent(intent);
		super.onNewIntent(intent);
    }

    void doBindService() {		
        bindService(new Intent(IncomingCallActivity.this, EVASystemService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    	mLogger.debug("Binding...");
   }
   
    void doUnbindService() {
        if( mIsBound ) {        
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }
    
    /**
     * Returns true for every key event, so all keys, back included, are consumed and reach no
     * default handling.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
    	mLogger.debug("dispatchKeyEvent keycode" + event.getKeyCode() + " action " + event.getAction());
    	return true;
    }

    private ServiceConnection mConnection = new ServiceConnection() 
    {
    	public void onServiceConnected(final ComponentName className, final IBinder service) {
        	mLogger.debug("EVA service connected to us");
        	
    		// This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  We are communicating with the
            // service using a Messenger, so here we get a client-side
            // representation of that from the raw IBinder object.
            mMainContext.setSystemServiceMessenger(new Messenger(service));
            
            //First, register with the service so it can provide us the correct IP where the
            //webcam is located.
            try {
                // replyTo gives the service the messenger it uses to send HIDE_UI, SHOW_UI and
                // SETCAM_IP.
                Message msg = Message.obtain(null, EVASystemService.MSG_REGISTER);

                msg.replyTo = mMessenger;
                
                // Reads back the messenger set just above.
                mMainContext.getSystemServiceMessenger().send(msg);

            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            	mLogger.error("Service registration attempt failed!");
            }
            mLogger.debug("Service connection attempt succeeded");
        }

        public void onServiceDisconnected(final ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mMainContext.setSystemServiceMessenger(null);
            mLogger.debug("Service disconnected");
        }
    };
    
    /**
     * Only ACTION_DOWN sends a message, one per button. Returning false lets the view's own touch
     * handling run as well.
     */
    private View.OnTouchListener knopTouchListener = new View.OnTouchListener() {
    	public boolean onTouch(final View v, final MotionEvent event) {
    		switch(event.getActionMasked()) {
	    		case MotionEvent.ACTION_DOWN:
	    			Messenger msger = mMainContext.getSystemServiceMessenger();
	    			// With no service connection the press is logged and dropped, not queued.
	    			if (msger == null) {
	    				mLogger.debug("Button pressed without a valid service messenger");
	    				break;
	    			}
	        		try {
		    			if (v == button1) {
		    	    		RemoteLog.d(TAG, "knop1 Pressed");			    			
		    				msger.send(Message.obtain(null, EVASystemService.MSG_CALL_BUTTON1));
		    	    	} else if (v == button2) {
		    	    		RemoteLog.d(TAG, "knop2 Pressed");
		    	    		msger.send(Message.obtain(null, EVASystemService.MSG_CALL_BUTTON2));
		    	    	} else if (v == button3) {
		    	    		RemoteLog.d(TAG, "knop3 Pressed");
		    	    		msger.send(Message.obtain(null, EVASystemService.MSG_CALL_BUTTON3));
		    	    	}
	        		} catch (RemoteException e) {
						e.printStackTrace();
					}
	        		break;
	    		case MotionEvent.ACTION_UP:
	    			break;    			
	    		default:
    		}
    		return false;
    	}
    };
    
    /**
     * A tap anywhere on the main view asks the service to start user video.
     */
    private View.OnClickListener videoClickListener = new View.OnClickListener() {
    	public void onClick(final View v) {
    		RemoteLog.d(TAG, "Video Pressed");			
    		try {
				mMainContext.getSystemServiceMessenger().send(Message.obtain(null, EVASystemService.MSG_CALL_USERVIDEO));
			} catch (RemoteException e) {
				mLogger.debug("Exception (handled):", e);
			}
    	}    		
    };    	
    
    /**
     * Binds the buttons and the MJPEG view to this layout. The main view stays invisible until
     * showUI, so the screen shows nothing until video is requested.
     */
    private void startMainScreen() {
		mLogger.trace("Setting Main screen");
    	 
        //Set the screen layout;
        setContentView(R.layout.activity_main);
        
        button1 = (ImageButton) findViewById(R.id.pickupButton);
        button2 = (ImageButton) findViewById(R.id.unlockButton);
        button3= (ImageButton) findViewById(R.id.hangupButton);
        button1.setVisibility(View.VISIBLE);
        button2.setVisibility(View.VISIBLE);
        button3.setVisibility(View.VISIBLE);
        
        //Get surfaceview to display video in
        mVideoLayout = (RelativeLayout)findViewById(R.id.videoLayout);
        mVideoLayout.setBackgroundColor(Color.TRANSPARENT);
        mVideoLayout.setVisibility(View.VISIBLE);
        
        mVideoSurfaceView = (SurfaceView)findViewById(R.id.video);
                
        //Create MJPEGView
        mv = new MjpegView2(this, mVideoSurfaceView);
        
        mMainView = findViewById(R.id.mainLayout);
        mMainView.setVisibility(View.INVISIBLE);
        mMainView.setOnClickListener(videoClickListener);       
        mMainView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);        
                
        //setup touch listener
        button1.setOnTouchListener(knopTouchListener);
        button2.setOnTouchListener(knopTouchListener);
        button3.setOnTouchListener(knopTouchListener);
        
		mLogger.trace("Setting Main screen DONE");
    }
    
    private void startVideo() {    	
    	// Short delay before starting the stream
    	try {
			// Blocks the calling thread for 100 ms before opening the stream.
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			// NOP
		}
    	
        //Create MJPEG stream
    	final String webcamUrl = mMainContext.getWebcamURL();
    	mLogger.trace("URL to be started: " + webcamUrl);
    	if(webcamUrl != null && webcamUrl.trim().length() > 0) {
	    	RemoteLog.d(TAG, "Starting playback...");
	        // The connection is made on a background thread; onPostExecute hands the stream to mv
	        // on the main thread.
	        DoRead dr = new DoRead();
	        dr.execute(webcamUrl);	    
	        
	        mVideoLayout.setVisibility(View.VISIBLE);	
	        
	        // Dim system UI, dismiss the keyguard and keep the screen on during video
	        mMainView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);		
		    // Dismisses the keyguard and keeps the screen on only while video plays; stopVideo
		    // clears both flags.
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		    
	        if (mScreenWakeLock != null) {
        		if (mScreenWakeLock.isHeld() == false) {
        			mLogger.debug("Acquiring Wakelock...");
        			mScreenWakeLock.acquire();
        		}
	        }
    	} else {
        	RemoteLog.e(TAG, "WTF? CAM IP is empty or only whitespace");
    	}
    }
       
    /**
     * Clears the window flags and releases the wake lock before stopping playback, then finishes
     * this activity and those below it in the task with the same affinity.
     */
    private void stopVideo() {
    	mVideoLayout.setVisibility(View.INVISIBLE);
    	
		// Clear the keyguard and screen-on window flags when video stops
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mScreenWakeLock != null) {
        	if (mScreenWakeLock.isHeld() == true) {
        		mLogger.debug("Releasing Wakelock...");
        		mScreenWakeLock.release();
        	}
        } 

        mLogger.debug("Releasing wakelock and clearing window flags");
        mv.stopPlayback();

        // A diagnostic check that the release above took effect.
        if (mScreenWakeLock != null) {
        	if (mScreenWakeLock.isHeld() == true) {
        		mLogger.debug("Wakelock still held! WTF?");
        	}
        }
        
	    this.finishAffinity();	    	        
    }    
    
    /**
     * While no messenger exists, it reposts MSG_RESEND_USERVIDEO every 500 ms; each retry runs
     * this method again, with no limit, until a connection appears.
     */
    private void sendUserVideoActive() {
    	try {
    		Messenger msger = mMainContext.getSystemServiceMessenger();	    		
    		if (msger != null) {
    			msger.send(Message.obtain(null, EVASystemService.MSG_CALL_USERVIDEO));
    		} else {
    			mLogger.debug("Aiee... Starting video request without a valid service messenger...");
    			//retry in a 1/2 second
    			mHandler.sendEmptyMessageDelayed(MSG_RESEND_USERVIDEO, 500);
    		}
    	}
    	catch (RemoteException e) {
    		e.printStackTrace();
    	}    	
    }
    
    private void hideButtons() {
    	mLogger.trace("hideButtons()");
    	if (button1 != null) {
    		button1.setVisibility(View.INVISIBLE);
    	} else {
    		mLogger.trace("Button 1 == null");
    	}
    	
    	if (button2 != null) {
    		button2.setVisibility(View.INVISIBLE);
    	} else {
    		mLogger.trace("Button 2 == null");
    	}
  
    	if (button3 != null) {
    		button3.setVisibility(View.INVISIBLE);
    	} else {
    		mLogger.trace("Button 3 == null");
    	}    	
    }
    
    private void showButtons() {
    	if (button1 != null) {
    		button1.setVisibility(View.VISIBLE);
    	}
    	
    	if (button2 != null) {
    		button2.setVisibility(View.VISIBLE);
    	}
  
    	if (button3 != null) {
    		button3.setVisibility(View.VISIBLE);
    	}    	
    }    
        
    /**
     * Video starts only on the first call while off; later calls only switch the buttons'
     * visibility.
     */
    public void showUI(final boolean showbuttons) {
		mLogger.debug("showUI()");
        mMainView.setVisibility(View.VISIBLE);

		if(!mVideoOn) {
			startVideo();
			mVideoOn=true;
		}
		
		if (showbuttons) {
    		showButtons();
    	} else {
    		hideButtons();
    	}
    }
    
    /**
     * stopVideo ends with finishAffinity, so hiding while video is on also closes the screen.
     */
    public void hideUI() {
    	mLogger.debug("hideUI()");
    	if(mVideoOn) {
    		stopVideo();
    		mVideoOn=false;
    	}
    	
    	hideButtons();
    			    	
    	mMainView.setVisibility(View.INVISIBLE);
    }
    
    public void setCamIp(final String camIp) {
    	RemoteLog.d(TAG, "SET CAM IP:" + camIp);
		mMainContext.setWebcamURL("http://" + camIp + ":8080/?action=stream");
    	
		final SharedPreferences pref = getSharedPreferences("EVA", Context.MODE_MULTI_PROCESS);
		pref.edit().putString("camip", camIp).apply();
    }
    
    /**
     * Opens the stream off the main thread. On success it registers this activity as the error
     * listener on both the stream and the view; on failure it calls ProcessError from the worker
     * thread.
     */
    public class DoRead extends AsyncTask<String, Void, MjpegInputStream> {
        @Override
        protected MjpegInputStream doInBackground(final String... url) {
            // MjpegInputStream.read can return null, and the check below is what decides between
            // attaching the stream and retrying.
            MjpegInputStream is = MjpegInputStream.read(url[0]);
            if (is != null) {
            	is.seterrorlistener(IncomingCallActivity.this);
            	mv.seterrorlistener(IncomingCallActivity.this);
            } else {
            	ProcessError("Could not connect to stream");
            }
            return is;
        }
        
        @Override
        protected void onPostExecute(final MjpegInputStream result) {
        	if (result != null) {
        		mv.setDisplayMode(4);
        		mv.showFps(false);
        		mv.setSource(result);
        	} else {
        		RemoteLog.e(TAG, "Error connecting to remote!");
        	}

        	mLogger.trace("MjpegView onPostExecute executed");            
        }
    }
    
    /**
     * Called from DoRead's worker thread or by the stream and view error listeners. After 100 ms
     * it starts a new DoRead, and that attempt can fail and call back here again. This loop ends
     * only once hideUI or onDestroy clears mVideoOn.
     */
    @Override
    public void ProcessError(final String errormsg) {
    	RemoteLog.e(TAG, "Error occured while playing: " + errormsg);
    	
    	// Short delay before restarting the stream
    	try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			// NOP
		}
    	
    	if(mVideoOn) {
    		new DoRead().execute(mMainContext.getWebcamURL());
    	}
    }
    
    /**
     * Static with a weak reference, so queued messages do not keep a finished activity alive;
     * messages that arrive after the activity is collected are ignored.
     */
    private static class IncomingHandler extends Handler {
    	
    	private final WeakReference<IncomingCallActivity> mTarget;
    	
    	public IncomingHandler(final IncomingCallActivity target) {
    		mTarget = new WeakReference<IncomingCallActivity>(target);    		
    	}
    	
        @Override
        public void handleMessage(final Message msg) {
        	final IncomingCallActivity target = mTarget.get();
        	if (target != null) {
	            switch (msg.what) {
	            	case HIDE_UI:
	            		target.hideUI();
	            		break;
	            
	            	case SHOW_UI:
	            	    // An arg1 of 1 shows the buttons; any other value hides them.
	            	    target.showUI(msg.arg1 == 1);
	            	    break;	            	    	    
	            	    
           	    	case SETCAM_IP:
           	    		// The address comes in the message Bundle under the key "CAMIP".
           	    		final String camIP = msg.getData().getString("CAMIP");
           	    		target.setCamIp(camIP);           	    		
           	    		break;
           	    		
           	    	case MSG_RESEND_USERVIDEO:
           	    		target.sendUserVideoActive();
           	    		break;
           	    		
	            	default:
	            		mLogger.debug("Handling unknown message!");
	            		super.handleMessage(msg);
	            }
        	}
        }

    }

}
