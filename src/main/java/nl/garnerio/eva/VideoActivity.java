/*
 * Full-screen activity that plays a live video stream on a SurfaceView and relays touches on three
 * call buttons to a bound background service. onCreate starts and binds EVASystemService, handles
 * the launching Intent and reads the stream settings from the default preferences. The Intent sets
 * the stream location and decides whether the call buttons show or a user-video request goes to
 * the service instead. A CodecInterface thread plays the stream once a surface holder is known and
 * mShouldStartPlaying is true; whichever of onResume or surfaceChanged first sees both creates it,
 * and onPause interrupts and drops it. Service messages use a Messenger kept in the application
 * context, and replies arrive through IncomingHandler.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

import nl.garnerio.eva.codec.CodecInterface;
import nl.garnerio.lib.RemoteLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Most state is static, so a new instance of this activity sees the player, location, surface
 * holder and start flag left by the previous one.
 */
public class VideoActivity extends Activity implements SurfaceHolder.Callback  {
	final public static String TAG = "VideoActivity";
	/**
	 * Static so that the static nested IncomingHandler, which has no outer instance, can log.
	 */
	private static Logger mLogger = null;
	private static String mLocation;
	private int mPort;
	/**
	 * These initial values only hold until onCreate reads the preferences, whose own fallbacks are
	 * 25 fps, 1000000 bps and 1280x720.
	 */
	private static int mHres = 1280;
	private static int mVres = 720;
	private static int mBitrate = 17000000;
	private static int mFramerate = 25;	
	private static SurfaceHolder mSurfaceHolder = null;
	/**
	 * True from the end of onResume until onStop; it gates player creation in both onResume and
	 * surfaceChanged.
	 */
	private static boolean mShouldStartPlaying = false;
	private static SurfaceView mVideoSurfaceView;
    private static CodecInterface mPlayer;
	private EVAMainContext mMainContext = null;
	private IncomingHandler mHandler;		
	private Messenger mMessenger;
	private ImageButton button1 = null;
	private ImageButton button2 = null;
	private ImageButton button3 = null;
	private RelativeLayout mVideoLayout;
    private View mMainView;
    private boolean mIsBound;
    
	/**
	 * HIDE_UI and MSG_RESEND_USERVIDEO are handled by IncomingHandler; any other code reaches its
	 * default branch and is only logged.
	 */
	public final static int HIDE_UI = 0;
	public final static int SHOW_UI = 1;
	public final static int SETCAM_IP = 2;
	public final static int MSG_RESEND_USERVIDEO = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLogger  = LoggerFactory.getLogger(TAG);
		// Starting the service before binding keeps it running after this activity unbinds.
		startService(new Intent(this, EVASystemService.class));
		mMainContext = ((EVAMainContext)getApplication());	
        mHandler = new IncomingHandler(this);
    	// Passed to the service as replyTo at registration so the service can post messages to
    	// IncomingHandler.
    	mMessenger = new Messenger(mHandler);

    	mLogger.trace("Setting Main screen");
    	setContentView(R.layout.activity_main);
        button1 = (ImageButton)findViewById(R.id.pickupButton);
        button2 = (ImageButton)findViewById(R.id.unlockButton);
        button3 = (ImageButton)findViewById(R.id.hangupButton);
        button1.setVisibility(View.VISIBLE); 
        button2.setVisibility(View.VISIBLE); 
        button3.setVisibility(View.VISIBLE); 
        mVideoLayout = (RelativeLayout)findViewById(R.id.videoLayout);
        mVideoLayout.setBackgroundColor(Color.TRANSPARENT);
        mVideoLayout.setVisibility(View.VISIBLE);
        mVideoSurfaceView = (SurfaceView) findViewById(R.id.video);
        mVideoSurfaceView.getHolder().addCallback(this);
        
        mMainView = findViewById(R.id.mainLayout);     
        // Hides the status and navigation bars and lays the content out beneath them.
        mMainView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE 
        		| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        		| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        		| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        		| View.SYSTEM_UI_FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Keeps the screen on and shows the window over the keyguard, so video appears even when
		// launched on a locked device.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | 
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON );
        button1.setOnTouchListener(knopTouchListener);
        button2.setOnTouchListener(knopTouchListener);
        button3.setOnTouchListener(knopTouchListener);        	
    	mLogger.trace("Setting Main screen DONE");
        
    	mLogger.debug("Attempting to bind to EVA service");        
    	// Binding is asynchronous, so the service messenger is usually still null when
    	// handleIntent runs just below.
    	doBindService();
        
    	/* Handle all Intents */
        Intent intent = getIntent();
        // handleIntent may call finish(), but onCreate still continues and reads the preferences.
        handleIntent(intent);
	
        /* Grab settings from preferences */
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // parseInt throws NumberFormatException if a stored preference is not a number, which ends
        // onCreate with that exception.
        mFramerate = Integer.parseInt(prefs.getString("pref_stream_fps", "25"));
        mBitrate = Integer.parseInt(prefs.getString("pref_stream_bitrate", "1000000"));        
        mHres   = Integer.parseInt(prefs.getString("pref_stream_width","1280"));
        mVres = Integer.parseInt(prefs.getString("pref_stream_height","720"));    
    }

	@Override
	public void onDestroy() {
		mLogger.debug("onDestroy");
		if (mIsBound)
			doUnbindService();
		// Drops any queued HIDE_UI so finishAffinity is not called for an activity that is already
		// going away.
		mHandler.removeMessages(HIDE_UI);
		
    	// onPause normally clears mPlayer first, so this only runs when a player still exists at
    	// destroy time.
    	if (mPlayer!=null) {
    		mLogger.debug("Stopping decoder thread...");
    		mPlayer.interrupt();
    		try {
    			// Blocks the main thread until the decoder thread has exited.
    			mPlayer.join();
    		} catch (InterruptedException e) {
    			mLogger.error("Error waiting for decoder thread: ",e);
    		}
    		mLogger.debug("Decoder thread stopped.");
    	}
		super.onDestroy();
	}
	
	@Override
	public void onResume() {	    
		mLogger.debug("onResume");
		/* If we get resumed and mPlayer = null, and both mSurfaceHolder != null and mPlayer is not started, then
		 * lets start it */
    	if (mPlayer==null && mSurfaceHolder != null && mShouldStartPlaying) {
    		mLogger.trace("Creating new CodecInterface");
    		mPlayer = new CodecInterface(mSurfaceHolder.getSurface(),mLocation,mPort);
    		mPlayer.setFps(mFramerate);
    		mPlayer.setVRes(mVres);
    		mPlayer.setHRes(mHres);
    		mLogger.trace("Starting CodecInterface");
			mPlayer.setBitrate(mBitrate);
    		mPlayer.start();		
    	}
    	// Set after the check, so the check above only passes once an earlier onResume has run
    	// with no onStop since.
    	mShouldStartPlaying = true;
	    super.onResume();
	}
	 
	@Override
	public void onPause() {
		mLogger.debug("onPause");
    	// Only asks the decoder thread to stop without waiting, then forgets it so the next start
    	// builds a fresh CodecInterface.
    	if (mPlayer!=null) {
    		if (mPlayer.isAlive() == true)
			mPlayer.interrupt();
    		mPlayer = null;
    	}
	    super.onPause();
	}

	@Override
	public void onStop() {
		// Clearing the flag stops surfaceChanged from starting a player while the activity is not
		// visible.
		mShouldStartPlaying = false;
		super.onStop();
	}
	
	/* Triggered on configuration change, e.g. orientation */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		mLogger.debug("onNewIntent");		
		handleIntent(intent);		
		// Stores the new Intent so later getIntent calls return it rather than the launching one.
		setIntent(intent);
		super.onNewIntent(intent);		
	}

	private void handleIntent(Intent intent)
	{
        /* If the Intent has no action, then why are we running? */
        if (intent.getAction() == null) {
        	finish();
        }        
        /* ShowUI: Show video window */
        else if (intent.getAction().equals("ShowUI")) {
        	mLogger.trace("Got request to immediately start video");
        	boolean serverVideo = intent.getBooleanExtra("serverVideo", false);        
        	String camIp = intent.getStringExtra("camIP");
        
    		/* If we do NOT know our own cam IP, we can't do anything here, bail out */
    		if (camIp != null) { 
    			mLogger.trace("camIP received: " + camIp);
    			if (camIp.startsWith("http://"))
    				mLocation = camIp;
    			else
    				mLocation = "http://" + camIp + ":8080";    			

    			/* Depending on location of originator, we show user controls for this call */
    			if (serverVideo) {
    				mLogger.debug("Showing call manipulation UI");
    				showButtons();
    			} else {
    				mLogger.debug("Not showing call manipulation UI");
    				hideButtons();
                	sendUserVideoActive();
    			}
    		} else {
    			mLogger.error("No camIp received, bailing out!");
    			finish();
    		}    		
    	}		   
	}
	
	/* We intend to use the main threads looper */
	private static class IncomingHandler extends Handler {
	    private final WeakReference<VideoActivity> mTarget;
	    
	    public IncomingHandler(VideoActivity target) {
	    	mTarget = new WeakReference<VideoActivity>(target);
	    }

	    @Override
	    public void handleMessage(Message msg)
	    {	    	
	        // The weak reference lets the activity be collected while messages are queued; once it
	        // is gone, messages go to the base Handler.
	        final VideoActivity target = mTarget.get();
	        if (target != null) {
		        switch (msg.what)
		        {
		        case HIDE_UI:
		        	// Closes this activity and those below it in the task that share its affinity.
		        	target.finishAffinity();
		        	break;
		            
		        /* Auto timed resend of video (re)start */
		        case MSG_RESEND_USERVIDEO:
		        	target.sendUserVideoActive();
		        	break;
		        default:
		        	mLogger.debug("Handling unknown message!");
		        	break;
		        }
	        } else {
	        	super.handleMessage(msg);
	        }
	    }
	}
		
	private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
        	mLogger.debug("EVA service connected to us");
        	// Kept in the application context so code outside this activity can reach the service
        	// too.
        	mMainContext.setSystemServiceMessenger(new Messenger(service));
        	try {
        		/* Register this client with the service */
        		Message msg = Message.obtain(null, EVASystemService.MSG_REGISTER);
        		msg.replyTo = mMessenger;
        		mMainContext.getSystemServiceMessenger().send(msg);
        	} catch (RemoteException e) {
        		mLogger.error("Service registration attempt failed!");
        	}      
        	mLogger.debug("Service connection attempt succeeded");
        }

        public void onServiceDisconnected(ComponentName className) {
        	// Clearing it makes button touches and sendUserVideoActive treat the service as
        	// absent.
        	mMainContext.setSystemServiceMessenger(null);
        	mLogger.debug("Service disconnected");    	        	
        }
    };

    void doBindService() {
        bindService(new Intent(this, EVASystemService.class), mConnection, Context.BIND_AUTO_CREATE);
        // The flag lets onDestroy and doUnbindService unbind only once.
        mIsBound = true;
        mLogger.debug("Binding...");    
    }

    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }

   private void sendUserVideoActive() {
    	try {
    		// While the service is not yet connected, the request is retried every 500 ms; if the
    		// connection arrives 1.2 s after the first try, the send succeeds on the retry at 1.5
    		// s.
    		Messenger msger = mMainContext.getSystemServiceMessenger();
    		if (msger != null) {
    			/* Start Video */
    			msger.send(Message.obtain(null, EVASystemService.MSG_USERVIDEO));
    		} else {
    			mLogger.debug("Aiee... Starting video request without a valid service messenger...");    			
    			mHandler.sendEmptyMessageDelayed(MSG_RESEND_USERVIDEO, 500);
    		}
    	} catch (RemoteException e) {
    		e.printStackTrace();
    	}
    }
   
   /**
    * Each button is checked for null separately, so a missing view hides the others and logs the
    * gap.
    */
   private void hideButtons()
   {
	   mLogger.trace("hideButtons()");	   
	   if (button1 != null)
		   button1.setVisibility(View.INVISIBLE); 
	   else
		   mLogger.trace("Button 1 == null");   
	   if (button2 != null)
		   button2.setVisibility(View.INVISIBLE); 
	   else
		   mLogger.trace("Button 2 == null");
	   if (button3 != null)
		   button3.setVisibility(View.INVISIBLE);
	   else
		   mLogger.trace("Button 3 == null");
   }
   
   private void showButtons()
   {
	   if (button1 != null)
		   button1.setVisibility(View.VISIBLE); 
	   if (button2 != null)
		   button2.setVisibility(View.VISIBLE); 
	   if (button3 != null)
		   button3.setVisibility(View.VISIBLE); 
   }
      
    /**
     * Acts only on ACTION_DOWN, so one press sends one message, and returns false so the
     * ImageButton still gets its normal pressed state and click handling.
     */
    private View.OnTouchListener knopTouchListener = new View.OnTouchListener() {
    	public boolean onTouch(View v, MotionEvent event) {
    		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
    			Messenger msger = mMainContext.getSystemServiceMessenger();
    			if (msger == null) {
    				// Pressed before the service connects, or after it disconnected
    				mLogger.debug("Button pressed without a valid service messenger");
    				return(false);
    			}
    			try {
    				// Buttons are told apart by reference; a view that matches none sends nothing.
    				if (v == button1) {
    					RemoteLog.d(TAG, "knop1 Pressed");
    					msger.send(Message.obtain(null, EVASystemService.MSG_BUTTON1));
    				} else if (v == button2) {
    					RemoteLog.d(TAG, "knop2 Pressed");
    					msger.send(Message.obtain(null, EVASystemService.MSG_BUTTON2));
    				} else if  (v == button3) {
    					RemoteLog.d(TAG, "knop3 Pressed");
    					msger.send(Message.obtain(null, EVASystemService.MSG_BUTTON3));
    				}
    			} catch (RemoteException e) {
    				e.printStackTrace();
    			}
    		}
    		return(false);
    	}
    };

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Stores the holder so a later onResume can build a player on the same surface.
		mSurfaceHolder = holder;		
    	if (mPlayer==null && mShouldStartPlaying) {
    		mPlayer = new CodecInterface(holder.getSurface(),mLocation,mPort);
    		mPlayer.setFps(mFramerate);
    		mPlayer.setVRes(mVres);
    		mPlayer.setHRes(mHres);
			mPlayer.setBitrate(mBitrate);
    		mPlayer.start();
    	}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so onResume does not create a player for a surface that no longer exists.
		mSurfaceHolder = null;
	}
	
	/**
	 * ip must be non-null; it is normalised as in handleIntent, but stored in the application
	 * context, while the unmodified value is saved under "camip" in the "EVA" preferences, written
	 * asynchronously by apply().
	 */
	public void setCamIp(String ip) {
		RemoteLog.d(TAG, "SET CAM IP: "+ ip);
		if (ip.startsWith("http://") == true) {
			mMainContext.setWebcamURL(ip);
		}
		else {
			mMainContext.setWebcamURL("http://" + ip + ":8080");		
		}
		SharedPreferences pref = getSharedPreferences("EVA", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("camip", ip);
		editor.apply(); 
	}
}
