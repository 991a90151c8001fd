/*
 * Renders an analog watch face with month, date and weekday sub-dials, optional hand shadows and
 * an ambient mode, and applies option messages received by local broadcast. The Engine builds five
 * transparent layer bitmaps: background, sub-dial backgrounds, sub-dial hands, main hands and
 * second hand. A one-second Handler message rebuilds these layers and onDraw stacks them onto the
 * frame, while ambient frames are drawn directly instead. When dynamic shadows are on,
 * accelerometer readings set tilt angles, and a background render thread redraws the
 * tilt-dependent layers every 300 ms straight onto the surface. That thread and the Handler share
 * the layers under a lock on the surface holder, and shadow and ambient choices are kept in shared
 * preferences so they survive restarts.
 */
package com.elvidor.pluto.aleem.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.WindowInsets;
import android.widget.Toast;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The four option flags live on the service rather than the engine, so both the engine and its
 * broadcast receiver read and change the same values.
 */
public class ClassicWearService extends CanvasWatchFaceService 
{
    /**
     * Preferences file read in onCreate and rewritten by the receiver, under the keys
     * staticShadowEnabled, sdShadowEnabled, hShadowEnabled and ambientMode.
     */
    public static final String PREFS_NAME = "PaperFreeWatchFile";
	/**
	 * 1000 ms; the Handler uses it both as the period and to align each tick to the next whole
	 * second.
	 */
	private static final long		INTERACTIVE_UPDATE_RATE_MS		= TimeUnit.SECONDS.toMillis(1);
	/**
	 * staticShadowEnabled draws hand shadows at a fixed offset; sdShadowEnabled tilts the sub-dial
	 * backgrounds; hShadowEnabled moves hand shadows with the tilt. The receiver keeps static
	 * shadows exclusive of the other two.
	 */
	private boolean staticShadowEnabled = false;
	private boolean sdShadowEnabled = false;
	private boolean hShadowEnabled = false;
	/**
	 * When true, ambient frames also draw the dial background, the sub-dial hands and the chin
	 * mask; when false, only the ambient background and the two main hands.
	 */
	private boolean full_amb_mode = false;

	@Override
	public void onCreate() 
	{
		super.onCreate();
        // Loads the persisted options before the system asks for an engine, so Engine.onCreate
        // already sees them when it decides whether to build the shadow bitmaps.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        staticShadowEnabled = settings.getBoolean("staticShadowEnabled", false);
        sdShadowEnabled = settings.getBoolean("sdShadowEnabled", false);
        hShadowEnabled = settings.getBoolean("hShadowEnabled", false);
        full_amb_mode = settings.getBoolean("ambientMode", false);
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() 
	{
		return new Engine();
	}

	/**
	 * Implements SensorEventListener for tilt input, SurfaceHolder.Callback to start and stop the
	 * render thread with the surface, and Runnable as that thread's body.
	 */
	private class Engine extends CanvasWatchFaceService.Engine implements SensorEventListener,SurfaceHolder.Callback, Runnable
	{
		private Sensor senAccelerometer;
		private SensorManager senSensorManager;
		private boolean hasChin = false;
		/**
		 * The only message the update Handler handles; removing it by this id stops the one-second
		 * chain.
		 */
		private static final int MSG_UPDATE_TIME = 0;						
		private Paint						p;
		private int							width;
		private int							height;
		private Resources					resources;
		private Matrix						matrix1;
		private Canvas						canvas;
		private Canvas						canvas1;
		private Canvas						canvas2;
		private Canvas						canvas3;
		private Canvas						canvas4;
		/**
		 * Three interactive and two ambient outline variants are loaded; onApplyWindowInsets keeps
		 * the ones matching the screen shape and recycles the rest.
		 */
		private Bitmap						mBackgroundScaledIntrcBitmap;
		private Bitmap						mBackgroundScaledIntsBitmap;
		private Bitmap						mBackgroundScaledIntrBitmap;
		private Bitmap						mBackgroundScaledAmbBitmap;
		private Bitmap						mBackgroundScaledIntsAmbBitmap;
		private Bitmap						mBackgroundScaledIntrAmbBitmap;
		private Bitmap						mBackgroundDetScaledAmbBitmap;

		/**
		 * Outline bitmaps chosen in onApplyWindowInsets; drawCanvas0 and detailed ambient mode
		 * draw these rather than the variant fields.
		 */
		private Bitmap						mBackgroundBitmap;
		private Bitmap						mBackgroundAmbBitmap;
		/**
		 * Five full-size layer bitmaps, each paired with one of canvas to canvas4, filled by
		 * drawCanvas0 to drawCanvas4 and stacked in that order by onDraw and by the render thread.
		 */
		private Bitmap						mSavedBitmap;
		private Bitmap						mSavedBitmap1;
		private Bitmap						mSavedBitmap2;
		private Bitmap						mSavedBitmap3;
		private Bitmap						mSavedBitmap4;
		private Bitmap						mScaledBackgroundBgInts;
		private Bitmap						mScaledBackgroundBg1Ints;
		private Bitmap						mScaledBackgroundDateBg;
		private Bitmap						mScaledBackgroundDayBg;
		private Bitmap						mScaledBackgroundMonthBg;
		private Bitmap						mHourScaledBitmapInt;
		private Bitmap						mHourScaledBitmapAmb;
		/**
		 * The Shd bitmaps stay null until createShadowComponents runs, which happens only when
		 * hand or static shadows are turned on.
		 */
		private Bitmap						mHourScaledBitmapShd;
		private Bitmap						mMinuteScaledBitmapInt;
		private Bitmap						mMinuteScaledBitmapAmb;
		private Bitmap						mMinuteScaledBitmapShd;
		private Bitmap						ScaledSecondBitmap;
		private Bitmap						ScaledSecondBitmapShd;
		private Bitmap						mMonthBitmap;
		private Bitmap						mMonthBitmapShd;
		private Bitmap						mDOMBitmap;
		private Bitmap						mDOMBitmapShd;
		private Bitmap						mDOWBitmap;
		private Bitmap						mDOWBitmapShd;
		private Bitmap						mMonthAmbBitmap;
		private Bitmap						mDOMAmbBitmap;
		private Bitmap						mDOWAmbBitmap;
		/**
		 * Drawn at smaskDrwY only on round screens with a chin; it is recycled on every other
		 * screen shape.
		 */
		private Bitmap						mSecondsMaskScaledBitmap;
		private Bitmap						mSecondsMaskAmbScaledBitmap;
		/**
		 * Set from the watch properties; in ambient mode it turns anti-aliasing off.
		 */
		private boolean						mLowBitAmbient;						
		/**
		 * Scale from the 500 by 500 design space to the surface; every fixed offset and hand size
		 * below is multiplied by these.
		 */
		private float 						imgHRatio;
        private float 						imgWRatio;
		private Calendar					mCalendar;
		private float						centerX;
		private float						centerY;
        private int 						bgImgWidth;
        private int 						bgImgHeight;
		/**
		 * Forces onDraw to recompute the time fields on a frame that is not at second zero; each
		 * onDraw clears it after use.
		 */
		private boolean						isExplicitDraw = false;		
		/**
		 * Sub-dial rotation centres in surface pixels, computed once from the design constants.
		 */
		private int							dayPivX;
		private int							dayPivY;
		private int							datePivX;
		private int							datePivY;
		private int							monthPivX;
		private int							monthPivY;
		/**
		 * monthDay and weekDay are zero-based and month is 0 to 11, which makes each value a
		 * direct multiplier for its sub-dial angle.
		 */
		private int							monthDay;
		private int							month;
		private int							weekDay;
		private int							sdhDrwX;
		private int							sdhDrwY;
		private int							sdh1DrwX;
		private int							sdh1DrwY;
		private int							secDrwX;
		private int							secDrwY;
		private int							hrDrwX;
		private int							hrDrwY;
		private int							minDrwX;
		private int							minDrwY;
		private int							second;
		private int							minute;
		/**
		 * Hour position from 0 to just under 12 including the minute fraction, so the hour hand
		 * moves between hour marks.
		 */
		private float						hours;
		private int							mChinSize;
		/**
		 * Tilt angles in whole degrees written by the delayed sensor task, and reset to zero when
		 * shadows stop or the face hides.
		 */
		private int							rotation = 0;
		private int							inclination = 0;
		private boolean						mIsRound;						
		/**
		 * Clamp limits in degrees for rotation and inclination before getShadowOffset maps them to
		 * pixels.
		 */
		private final int					maxRot = 100;
		private final int					maxInc = 90;
		private int							smaskDrwY;
		/**
		 * Current shadow pixel offsets for sub-dial hands (Sd) and main hands; drawCanvas4 reuses
		 * wRot and wInc for the second-hand shadow.
		 */
		private int							subDrwXY_shd;
		private int							wRotSd;
		private int							wIncSd;
		private int							mainDrwXY_shd;
		private int							wRot;
		private int							wInc;						
		private int							hrDrwX_shd;
		private int							minDrwX_shd;
		private int							sdhDrwX_shd;
		private int							sdhDrwY_shd;
		private int							sdh1DrwX_shd;
		private int							sdh1DrwY_shd;						
		/**
		 * Render thread and its loop flag; pause clears the flag and resume sets it before
		 * starting the thread.
		 */
		Thread t = null;
		boolean isItOk = false;
		private SurfaceHolder			holder;
		/**
		 * Length of the last accelerometer vector, used to normalise it to unit length.
		 */
		private float					norm_Of_g;
		/**
		 * Pivots and hand offsets in 500 by 500 design pixels, scaled to the surface in onCreate.
		 */
		private	static final int		dtx = 250,dty = 349;
		private	static final int		dyx = 363,dyy = 237;
		private	static final int		mnthx = 136,mnthy = 237;
		private static final int 		hrOffx = 16,hrOffy = 250;
		private static final int 		minOffx = 15,minOffy = 250;
		private static final int 		secOffx = 12,secOffy = 250;
		private static final int 		sd1Offx = 8,sd1Offy = 58;
		private static final int 		sdOffx = 6,sdOffy = 45;
		/**
		 * Base shadow offsets in design pixels for sub-dial hands and main hands, used when static
		 * shadows are on.
		 */
		private static final int 		sdHandShd = 3;
		private static final int 		mdHandShd = 6;
		/**
		 * Render loop period in ms; the sensor task delay is 350 ms.
		 */
		private static final int 		sleepTime = 300;
		private static final int 		senSleepTime = 350;						
		private static final int 		smaskOffy = 433;
		private MessageReceiver  mobileOptionsReceiver;
		
		ClassicWearService.Engine eng;

		public Engine() 
		{
			super();										
			// The thread is created here but not started; resume starts it once the surface
			// exists.
			t = new Thread(this);
		}		

		/**
		 * Handles option messages sent as ACTION_SEND local broadcasts: amb_message toggles the
		 * ambient detail, and shd_message carries a shadow option from 0 to 4. Each change is
		 * shown as a toast and written to preferences.
		 */
		public class MessageReceiver extends BroadcastReceiver 
		{						
		    @Override
		    public void onReceive(Context context, Intent intent) 
		    {		    	
			    if (intent.hasExtra("amb_message")) 
			    {	        	   
			    	// The extra's value is ignored, so each amb_message flips the mode.
			    	full_amb_mode = !full_amb_mode;
			        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			        SharedPreferences.Editor editor = settings.edit();
			        String tMessage;			        
			        if(full_amb_mode)
			        {			        	
			        	tMessage = "Detailed Ambient Mode";
			        	editor.putBoolean("ambientMode", true);
			        }
			        else
			        {			        	
			        	tMessage = "Minimal Ambient Mode";
			        	editor.putBoolean("ambientMode", false);
			        }		 
			        editor.apply();
			        // No invalidate here, so the new ambient style appears on the next ambient
			        // frame, such as the next time tick.
			        isExplicitDraw = true;
			        Toast.makeText(ClassicWearService.this,tMessage,Toast.LENGTH_SHORT).show();				        
			    }
			    else if(intent.hasExtra("shd_message"))
			    {			        
			        // 0 turns shadows off, 1 dynamic hand shadows, 2 dynamic sub-dial shadows, 3
			        // both dynamic kinds, 4 static hand shadows; a missing extra counts as 0.
			        int shadowOption =  intent.getIntExtra("shd_message", 0);					        
			        if(shadowOption==0)
			        {
			        	Toast.makeText(ClassicWearService.this,"No Shadows",Toast.LENGTH_SHORT).show();
			        	sdShadowEnabled = false;
			        	hShadowEnabled = false;
			        	staticShadowEnabled = false;
				        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				        SharedPreferences.Editor editor = settings.edit();			        			        
				        editor.putBoolean("staticShadowEnabled", staticShadowEnabled);
				        editor.putBoolean("sdShadowEnabled", sdShadowEnabled);
				        editor.putBoolean("hShadowEnabled", hShadowEnabled);
				        editor.apply();
				        // Without dynamic shadows no tilt input is needed, so the listener and the
				        // render thread stop, and an explicit redraw shows the flat face.
				        unregisterShdListener();	        
				        if(t != null)
					        if(t.isAlive())
					        	pause();			        
				        isExplicitDraw = true;
					    invalidate();	        
			        }
			        else if(shadowOption==1)
			        {
			        	Toast.makeText(ClassicWearService.this,"Dynamic Hand Shadows",Toast.LENGTH_SHORT).show();	
			        	registerShdListener();							        
				        // Shadow bitmaps already exist if hand or static shadows were on before,
				        // so they are built only on the first switch into a hand-shadow mode.
				        if(!hShadowEnabled && !staticShadowEnabled)
				        	createShadowComponents();
				        hShadowEnabled = true;
			        	sdShadowEnabled = false;
			        	staticShadowEnabled = false;
				        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				        SharedPreferences.Editor editor = settings.edit();			        			        
				        editor.putBoolean("staticShadowEnabled", staticShadowEnabled);
				        editor.putBoolean("sdShadowEnabled", sdShadowEnabled);
				        editor.putBoolean("hShadowEnabled", hShadowEnabled);
				        editor.apply();				        
				        // t is null only after pause; if the thread is still running it sees the
				        // new flags on its next pass.
				        if(t == null)
				            resume();				        
			        }
			        else if(shadowOption==2)
			        {
			        	Toast.makeText(ClassicWearService.this,"Sub dial Shadows",Toast.LENGTH_SHORT).show();
			        	// Sub-dial mode needs no shadow bitmaps, since drawCanvas2 and drawCanvas3
			        	// draw shadows only for hand or static modes.
			        	hShadowEnabled = false;
			        	registerShdListener();		
			        	sdShadowEnabled = true;
			        	staticShadowEnabled = false;
				        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				        SharedPreferences.Editor editor = settings.edit();			        			        
				        editor.putBoolean("staticShadowEnabled", staticShadowEnabled);
				        editor.putBoolean("sdShadowEnabled", sdShadowEnabled);
				        editor.putBoolean("hShadowEnabled", hShadowEnabled);
				        editor.apply();				        
				        if(t == null)
				            resume();				        
			        }
			        else if(shadowOption==3)
			        {
			        	Toast.makeText(ClassicWearService.this,"All Dynamic Shadows",Toast.LENGTH_SHORT).show();
			        	registerShdListener();	
			        	// The creation check runs before the flags are changed, so it sees the
			        	// previous mode.
			        	if(!hShadowEnabled && !staticShadowEnabled)
			        		createShadowComponents();
			        	staticShadowEnabled = false;			        		
			        	hShadowEnabled = true;
			        	sdShadowEnabled = true;
				        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				        SharedPreferences.Editor editor = settings.edit();			        			        
				        editor.putBoolean("staticShadowEnabled", staticShadowEnabled);
				        editor.putBoolean("sdShadowEnabled", sdShadowEnabled);
				        editor.putBoolean("hShadowEnabled", hShadowEnabled);
				        editor.apply();				        
				        if(t == null)
				            resume();				        
			        }	
			        else if(shadowOption==4)
			        {
			        	Toast.makeText(ClassicWearService.this,"Static Hand Shadows",Toast.LENGTH_SHORT).show();
						// Static shadows use fixed offsets, so the sensor listener and render
						// thread stop and the one-second Handler alone repaints.
						if(!hShadowEnabled && !staticShadowEnabled)
							createShadowComponents();
			        	sdShadowEnabled = false;
			        	hShadowEnabled = false;
			        	staticShadowEnabled = true;
				        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				        SharedPreferences.Editor editor = settings.edit();			        			        
				        editor.putBoolean("staticShadowEnabled", staticShadowEnabled);
				        editor.putBoolean("sdShadowEnabled", sdShadowEnabled);
				        editor.putBoolean("hShadowEnabled", hShadowEnabled);
				        editor.apply();	        
				        unregisterShdListener();	        
				        if(t != null)
					        if(t.isAlive())
					        	pause();			        
				        isExplicitDraw = true;
					    invalidate();			        	
			        }
			        else
			        {
			        	// Any other number leaves every flag unchanged.
			        	Toast.makeText(ClassicWearService.this,"No Change",Toast.LENGTH_SHORT).show();			        	
			        }
			    }
		    }
		}				

		@Override
		public void onSensorChanged(final SensorEvent dsensorEvent) 
		{			
			// The reading is applied 350 ms later on a Handler bound to this thread's looper, so
			// each sensor event schedules its own delayed update.
			Handler sensorHandler = new Handler();
			sensorHandler.postDelayed(new Runnable() 
			{				
				@Override
			    public void run() 
			    {
					try 
					{
						// Readings are dropped unless a dynamic shadow mode is on and the face is
						// interactive, so ambient frames keep the zero angles set elsewhere.
						if (sdShadowEnabled || hShadowEnabled) 
						{							
							if (!isInAmbientMode()) 
							{
								if (dsensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) 
								{
									// Copied so normalising does not change the event's own array.
									float[] mGravity = dsensorEvent.values.clone();
									// The sign of the y component picks which side the inclination
									// falls on, since acos alone gives only 0 to 180.
									int sign = 1;									
									if (mGravity[1] < 0) 
									{
										sign = -1;
									}
									// A zero-length vector would give NaN values; the cast to int
									// turns NaN into 0.
									norm_Of_g = (float) Math.sqrt(mGravity[0] * mGravity[0] + mGravity[1] * mGravity[1] + mGravity[2] * mGravity[2]);									
									mGravity[0] = mGravity[0] / norm_Of_g;
									mGravity[1] = mGravity[1] / norm_Of_g;
									mGravity[2] = mGravity[2] / norm_Of_g;
									/* Normalized gravity to angles in whole degrees */									
									inclination = (int) Math.round(Math.toDegrees(Math.acos(mGravity[2])));
									// Example: gravity (0, 9.8, 0) gives unit vector (0, 1, 0), so
									// inclination is acos(0) = 90, rotation is atan2(0, 1) = 0,
									// and sign stays 1, giving 90.
									rotation = (int) Math.round(Math.toDegrees(Math.atan2(mGravity[0], mGravity[1])));
									// With y negative, for example (0, -9.8, 0), inclination
									// becomes -90 and rotation 180; getShadowOffset later clamps
									// these ranges.
									inclination = inclination * sign;
								}
							}
						}
					}
					catch (Exception e) {}
			    }
			}, senSleepTime); // Time in milliseconds			
		}


		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) 
		{					
		}

		@Override
        public void onApplyWindowInsets(WindowInsets insets) 
		{
			super.onApplyWindowInsets(insets);
			// A bottom inset on a round screen marks a flat chin, which selects the chin outline
			// and enables the seconds mask.
			mIsRound = insets.isRound();
			mChinSize = insets.getSystemWindowInsetBottom();
			if(mIsRound) 
			{				
				// Round with chin: the chin outline is used for interactive frames and the round
				// ambient outline for ambient; the seconds masks are kept.
				if (mChinSize > 0) 
				{								
					hasChin = true;
					mBackgroundBitmap = mBackgroundScaledIntrcBitmap;
					mBackgroundAmbBitmap = mBackgroundScaledIntrAmbBitmap;
					mBackgroundScaledIntrBitmap.recycle();
					mBackgroundScaledIntsBitmap.recycle();
					mBackgroundScaledIntsAmbBitmap.recycle();					
				} 
				else 
				{					
					// Round without chin: the masks are recycled because hasChin stays false and
					// they are never drawn.
					mBackgroundBitmap = mBackgroundScaledIntrBitmap;						
					mBackgroundAmbBitmap = mBackgroundScaledIntrAmbBitmap;
					mBackgroundScaledIntsBitmap.recycle();	
					mBackgroundScaledIntsAmbBitmap.recycle();								
					mSecondsMaskScaledBitmap.recycle();								
					mSecondsMaskAmbScaledBitmap.recycle();										
				}					
			} 
			else
			{								
				// Square: the square outlines are used and every round-only bitmap is recycled.
				mBackgroundBitmap = mBackgroundScaledIntsBitmap;
				mBackgroundAmbBitmap = mBackgroundScaledIntsAmbBitmap;
				mBackgroundScaledIntrBitmap.recycle();
				mBackgroundScaledIntrAmbBitmap.recycle();								
				mSecondsMaskScaledBitmap.recycle();								
				mSecondsMaskAmbScaledBitmap.recycle();
				mBackgroundScaledIntrcBitmap.recycle();
			}
			System.gc();						
		}

		@Override
		public void onCreate(SurfaceHolder dholder) 
		{
			eng = new ClassicWearService.Engine();
			super.onCreate(dholder);						
			// 16-bit surface format with no alpha channel; the layers themselves stay in the
			// bitmaps' own formats.
			dholder.setFormat(PixelFormat.RGB_565);
			holder = dholder;
			// Registers this engine for surfaceCreated and surfaceDestroyed, which start and stop
			// the render thread.
			holder.addCallback(this);						
			isExplicitDraw = true;			
			// The face is laid out from the desired minimum size; the centre is the hands' pivot.
			width = super.getDesiredMinimumWidth();	
			height = super.getDesiredMinimumHeight();
			
			centerX = width/2f;
			centerY = height/2f;						
			
			// Registered with the local broadcast manager for ACTION_SEND and unregistered in
			// onDestroy.
			IntentFilter messageFilter = new IntentFilter(Intent.ACTION_SEND);
			mobileOptionsReceiver = new MessageReceiver();
			LocalBroadcastManager.getInstance(ClassicWearService.this).registerReceiver(mobileOptionsReceiver, messageFilter);						

			// Short card peeks, system time hidden, and protection behind the status bar and
			// hotword indicator.
			setWatchFaceStyle(new WatchFaceStyle.Builder(ClassicWearService.this)
				.setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
				.setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
				.setHotwordIndicatorGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
				.setStatusBarGravity(Gravity.START | Gravity.TOP)				
				.setViewProtectionMode(WatchFaceStyle.PROTECT_STATUS_BAR | WatchFaceStyle.PROTECT_HOTWORD_INDICATOR)
				.setShowSystemUiTime(false)
				.build());			

			resources = ClassicWearService.this.getResources();
			// Artwork is designed at 500 by 500.
			bgImgWidth = 500;
			bgImgHeight = 500;
			imgWRatio = width/(float)bgImgWidth;
			// Both ratios come from width; for width 400 each is 400/500 = 0.8.
			imgHRatio = width/(float)bgImgHeight;
			// Backgrounds are stretched to the full surface, so they line up with each other at
			// 0,0.
			mBackgroundScaledIntrcBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.moto_gen2_outer, null)).getBitmap(), width, height, true);
			mBackgroundScaledIntsBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.square_outer2, null)).getBitmap(), width, height, true);
			mBackgroundScaledIntrBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.round_outer2, null)).getBitmap(), width, height, true);			
			/* Ambient */
			mBackgroundScaledAmbBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.amb_bg, null)).getBitmap(), width, height, true);

			mBackgroundScaledIntsAmbBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.square_outer_amb, null)).getBitmap(), width, height, true);
			mBackgroundScaledIntrAmbBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.round_outer_amb, null)).getBitmap(), width, height, true);
			mBackgroundDetScaledAmbBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.bg5_class_amb, null)).getBitmap(), width, height, true);			
			mScaledBackgroundBgInts = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.bg0_class, null)).getBitmap(), width, height, true);
			mScaledBackgroundBg1Ints = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.bg5_class, null)).getBitmap(), width, height, true);
			
			mScaledBackgroundDateBg = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.date_dial_bg, null)).getBitmap(), width, height, true);
			mScaledBackgroundDayBg = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.day_dial_bg, null)).getBitmap(), width, height, true);
			mScaledBackgroundMonthBg = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.month_dial_bg, null)).getBitmap(), width, height, true);

			// A transparent template copied into the five layers, then recycled once copied.
			Bitmap mBackgroundScaledBitmapClear = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.clear, null)).getBitmap(), width, height, true);

			mSavedBitmap = Bitmap.createBitmap(mBackgroundScaledBitmapClear);
			mSavedBitmap1 = Bitmap.createBitmap(mBackgroundScaledBitmapClear);
			mSavedBitmap2 = Bitmap.createBitmap(mBackgroundScaledBitmapClear);
			mSavedBitmap3 = Bitmap.createBitmap(mBackgroundScaledBitmapClear);
			mSavedBitmap4 = Bitmap.createBitmap(mBackgroundScaledBitmapClear);

			// Hands keep their design proportions; at ratio 0.8 a 32 by 500 hour hand becomes 26
			// by 400.
			mHourScaledBitmapInt = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.hrhandint, null)).getBitmap(), Math.round(32*imgWRatio), Math.round(500*imgHRatio), true);
			mHourScaledBitmapAmb = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.hrhandamb, null)).getBitmap(), Math.round(32*imgWRatio), Math.round(500*imgHRatio), true);			

			mMinuteScaledBitmapInt = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.minhandint12, null)).getBitmap(), Math.round(30*imgWRatio), Math.round(500*imgHRatio), true);
			mMinuteScaledBitmapAmb = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.minhandamb, null)).getBitmap(), Math.round(30*imgWRatio), Math.round(500*imgHRatio), true);			

			ScaledSecondBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.second10, null)).getBitmap(), Math.round(24*imgWRatio), Math.round(500*imgHRatio), true);			
			
			/* Sub dial hands */
			Bitmap mScaledSubDialBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.sd1x, null)).getBitmap(), Math.round(12*imgWRatio), Math.round(62*imgHRatio), true);
			// The date hand uses a larger artwork than the month and day hands, which share one
			// source.
			Bitmap mScaledSubDial1Bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.sd2x, null)).getBitmap(), Math.round(16*imgWRatio), Math.round(81*imgHRatio), true);
			/* Ambient */
			Bitmap mScaledSubDialAmbBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.sd1_amb, null)).getBitmap(), Math.round(12*imgWRatio), Math.round(62*imgHRatio), true);
			Bitmap mScaledSubDial1AmbBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.sd2_amb, null)).getBitmap(), Math.round(16*imgWRatio), Math.round(81*imgHRatio), true);

			mMonthBitmap = Bitmap.createBitmap(mScaledSubDialBitmap);
			mDOMBitmap = Bitmap.createBitmap(mScaledSubDial1Bitmap);
			mDOWBitmap = Bitmap.createBitmap(mScaledSubDialBitmap);

			mMonthAmbBitmap = Bitmap.createBitmap(mScaledSubDialAmbBitmap);
			mDOMAmbBitmap = Bitmap.createBitmap(mScaledSubDial1AmbBitmap);
			mDOWAmbBitmap = Bitmap.createBitmap(mScaledSubDialAmbBitmap);
					
			/* Seconds mask */
			Bitmap mSecondsMaskScaledBitmapTmp = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.classic_sec_mask, null)).getBitmap(), Math.round(500*imgWRatio), Math.round(67*imgHRatio), true);
			Bitmap mSecondsMaskAmbScaledBitmapTmp = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.classic_sec_mask_amb, null)).getBitmap(), Math.round(500*imgWRatio), Math.round(67*imgHRatio), true);

			// The scaled temporaries are copied into the fields and then recycled.
			mSecondsMaskScaledBitmap = Bitmap.createBitmap(mSecondsMaskScaledBitmapTmp);		  
			mSecondsMaskAmbScaledBitmap = Bitmap.createBitmap(mSecondsMaskAmbScaledBitmapTmp);
						
			mScaledSubDialBitmap.recycle();
			mScaledSubDial1Bitmap.recycle();
			mScaledSubDialAmbBitmap.recycle();
			mScaledSubDial1AmbBitmap.recycle();

			mBackgroundScaledBitmapClear.recycle();
			mSecondsMaskScaledBitmapTmp.recycle();
			mSecondsMaskAmbScaledBitmapTmp.recycle();

			System.gc();
			// For these widths the ratios are set to the values width/500 already gives; other
			// widths keep the computed ratio. Bitmaps scaled above used the computed value.
			if(width == 480)
			{
				imgHRatio = 0.96f;
				imgWRatio = 0.96f;
			}
			else if(width == 400)
			{
				imgHRatio = 0.8f;
				imgWRatio = 0.8f;				
			}
			else if(width == 360)
			{
				imgHRatio = 0.72f;
				imgWRatio = 0.72f;				
			}
			else if(width == 320)
			{
				imgHRatio = 0.64f;
				imgWRatio = 0.64f;
			}
			else if(width == 280)
			{
				imgHRatio = 0.56f;
				imgWRatio = 0.56f;								
			}			
						
			// Example at 0.8: hour pivot offset (16, 250) becomes (13, 200), and the month pivot
			// (136, 237) becomes (109, 190).
			sdhDrwX = Math.round(sdOffx*imgWRatio);
			sdhDrwY = Math.round(sdOffy*imgHRatio);
			sdh1DrwX = Math.round(sd1Offx*imgWRatio);
			sdh1DrwY = Math.round(sd1Offy*imgHRatio);
			monthPivX = Math.round(mnthx*imgWRatio);
			monthPivY = Math.round(mnthy*imgHRatio);
			datePivX = Math.round(dtx*imgWRatio);
			datePivY = Math.round(dty*imgHRatio);
			dayPivX = Math.round(dyx*imgWRatio);
			dayPivY = Math.round(dyy*imgHRatio);												
			secDrwX = Math.round(secOffx*imgWRatio);
			secDrwY = Math.round(secOffy*imgHRatio);
			hrDrwX = Math.round(hrOffx*imgWRatio);
			hrDrwY = Math.round(hrOffy*imgHRatio);
			minDrwX = Math.round(minOffx*imgWRatio);
			minDrwY = Math.round(minOffy*imgHRatio);						
			// Truncated rather than rounded: 6 × 0.8 = 4.8 gives 4, and 3 × 0.8 = 2.4 gives 2.
			mainDrwXY_shd = (int)(mdHandShd*imgWRatio);
			subDrwXY_shd = (int)(sdHandShd*imgHRatio);
			smaskDrwY = Math.round(smaskOffy*imgWRatio);
			// Shadow bitmaps are built now only if a persisted mode needs them; the receiver
			// builds them later otherwise.
			if(hShadowEnabled || staticShadowEnabled)
				createShadowComponents();
			
			matrix1  = new Matrix();			
			mCalendar = Calendar.getInstance();
			mCalendar.setTimeInMillis(System.currentTimeMillis());
			
			p = new Paint();
			// Each canvas draws into its own layer bitmap, so rebuilding one layer leaves the
			// others intact.
			canvas = new Canvas(mSavedBitmap);
			canvas1 = new Canvas(mSavedBitmap1);
			canvas2 = new Canvas(mSavedBitmap2);
			canvas3 = new Canvas(mSavedBitmap3);
			canvas4 = new Canvas(mSavedBitmap4);			

			// One shared paint with filtering for rotated bitmaps; anti-aliasing may be toggled in
			// low-bit ambient.
			p.setFilterBitmap(true);
			p.setDither(true);
			p.setAntiAlias(true);			
		}

		@Override
		public void onDestroy() 
		{
			// Stops the one-second chain first so no rebuild runs on a destroyed engine.
			mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
			try
			{
				// An unregister of a receiver that is not registered throws
				// IllegalArgumentException; the catch ignores it.
				LocalBroadcastManager.getInstance(ClassicWearService.this).unregisterReceiver(mobileOptionsReceiver);
				if(sdShadowEnabled || hShadowEnabled)
					unregisterShdListener();
			}
			catch(IllegalArgumentException E)
			{				
			}
			super.onDestroy();
		}

		@Override
		public void onPropertiesChanged(Bundle dproperties) 
		{
			super.onPropertiesChanged(dproperties);
			// False when the property is absent.
			mLowBitAmbient = dproperties.getBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, false);					        		
		}

		@Override
		public void onTimeTick() 
		{
			super.onTimeTick();
			// Ambient updates come only from this once-a-minute tick, and the flag makes onDraw
			// recompute the hands.
			isExplicitDraw = true;
			invalidate();
		}

		@Override
		public void onAmbientModeChanged(boolean inAmbientMode) 
		{
			super.onAmbientModeChanged(inAmbientMode);			
			// Refreshes the time so the first frame in the new mode is current.
			mCalendar.setTimeInMillis(System.currentTimeMillis());							

			if (mLowBitAmbient) 
			{
				// In low-bit ambient, anti-aliasing is off while ambient and on again when
				// interactive.
				boolean antiAlias = !inAmbientMode;
				p.setAntiAlias(antiAlias);
			}				

			// Tilt shadows are meaningless in ambient, so the angles reset and the render thread
			// stops; it restarts on return if it was stopped.
			if(sdShadowEnabled || hShadowEnabled)
			{
				if(inAmbientMode)
				{		
					rotation = 0;
					inclination = 0;						
					if(t != null)
						if(t.isAlive())
							pause();
				}
				else
				{
					if(t == null)
						resume();					
				}
			}
			isExplicitDraw = true;
			invalidate();
			// Starts the one-second chain when interactive and visible, and stops it otherwise.
			updateTimer();			
		}

		@Override
		public void onInterruptionFilterChanged(int interruptionFilter)
		{
			super.onInterruptionFilterChanged(interruptionFilter);
		}

		@Override
		public void onDraw(Canvas dcanvas, Rect bounds) 
		{
			super.onDraw(dcanvas, bounds);			
			mCalendar.setTimeInMillis(System.currentTimeMillis());
			second = mCalendar.get(Calendar.SECOND);
			// Time fields are recomputed at the top of each minute, when a redraw was requested,
			// and on every ambient frame, which is drawn here. Otherwise the cached layers are
			// composited as they are.
			if(second==0 || isExplicitDraw || isInAmbientMode())
			{			
				// Calendar.HOUR is 0 to 11; 0 maps to 12 and then back to 0 below, so at 12:30
				// hours is 0.5.
				int hour = mCalendar.get(Calendar.HOUR);
				if (hour==0)
					hour=12;
				minute = mCalendar.get(Calendar.MINUTE);		
				hours = hour + minute/60f;
				// hour is at least 12 only after the mapping above, keeping hours under 12; at
				// 3:30, hours is 3.5.
				if(hour >= 12)
					hours = (hour-12f) + minute/60f;	       		        
				// Calendar.DAY_OF_WEEK starts at 1 for Sunday, so Sunday becomes 0; the first of
				// the month becomes 0.
				monthDay = mCalendar.get(Calendar.DAY_OF_MONTH)-1;
				weekDay = mCalendar.get(Calendar.DAY_OF_WEEK)-1;
				month = mCalendar.get(Calendar.MONTH);						
				
				if(isInAmbientMode())
				{						
					// Stops tilt input for ambient; the zeroed angles leave the shadow offsets at
					// 0 when interactive frames resume.
					unregisterShdListener();
					if(sdShadowEnabled || hShadowEnabled)
					{
						rotation = 0;
						inclination = 0;
					}
					// The ambient background goes under everything, and in detailed mode the
					// outline and dial art go on top of it.
					dcanvas.drawBitmap(mBackgroundScaledAmbBitmap, 0, 0, p);
					if(full_amb_mode)
					{
						dcanvas.drawBitmap(mBackgroundAmbBitmap, 0, 0, p);
						dcanvas.drawBitmap(mBackgroundDetScaledAmbBitmap, 0, 0, p);		
						/* Month hand Ambient Mode */
						matrix1.reset();
						// Each sub-dial hand moves its pivot point to the origin, rotates there,
						// then moves to the dial centre; month 2 rotates 60 degrees.
						matrix1.postTranslate(-sdhDrwX, -sdhDrwY);
						matrix1.postRotate(month*30);
						matrix1.postTranslate(monthPivX,monthPivY);
						dcanvas.drawBitmap(mMonthAmbBitmap, matrix1,p);
						/* Date hand Ambient Mode */
						matrix1.reset();
						matrix1.postTranslate(-sdh1DrwX, -sdh1DrwY);
						// Example: the 15th gives monthDay 14, 14 × 11.6129 = 162.6, rounded to
						// 163 degrees.
						matrix1.postRotate(Math.round(monthDay*11.61290322580645));
						matrix1.postTranslate(datePivX,datePivY);
						dcanvas.drawBitmap(mDOMAmbBitmap, matrix1,p);
						/* Day hand Ambient Mode */
						matrix1.reset();
						matrix1.postTranslate(-sdhDrwX, -sdhDrwY);
						// Example: Wednesday gives weekDay 3, 3 × 51.4286 = 154.3, rounded to 154
						// degrees.
						matrix1.postRotate(Math.round(weekDay*51.42857142857143));
						matrix1.postTranslate(dayPivX,dayPivY);
						dcanvas.drawBitmap(mDOWAmbBitmap, matrix1,p);		
						/* Ambient Mode chin mask */
						if(hasChin)		
							dcanvas.drawBitmap(mSecondsMaskAmbScaledBitmap, 0, smaskDrwY, p);
					}
					/* Hands Ambient Mode */
					matrix1.reset();
					// Example: hours 3.5 × 30 = 105 degrees, about the hand's pivot at its design
					// offset.
					matrix1.postTranslate(-hrDrwX, -hrDrwY);
					matrix1.postRotate(hours*30);
					matrix1.postTranslate(centerX,centerY);
					dcanvas.drawBitmap(mHourScaledBitmapAmb, matrix1,p);
					matrix1.reset();				
					matrix1.postTranslate(-minDrwX, -minDrwY);
					// Minutes step the minute hand 6 degrees each, with no seconds fraction.
					matrix1.postRotate(minute*6);
					matrix1.postTranslate(centerX,centerY);
					dcanvas.drawBitmap(mMinuteScaledBitmapAmb, matrix1,p);
					if(isExplicitDraw)
						isExplicitDraw = false;				
					// Ambient frames end here and never show the interactive layers.
					return;				
				}
			}			
			// Interactive frames only stack the prepared layers; their contents come from the
			// Handler or the render thread.
			dcanvas.drawBitmap(mSavedBitmap, 0, 0, p);			
			dcanvas.drawBitmap(mSavedBitmap1, 0, 0, p);		
			dcanvas.drawBitmap(mSavedBitmap2, 0, 0, p);
			dcanvas.drawBitmap(mSavedBitmap3, 0, 0, p);
			dcanvas.drawBitmap(mSavedBitmap4, 0, 0, p);			
			// Redrawn on top so nothing from the layers shows in the chin area.
			if(hasChin)
				dcanvas.drawBitmap(mSecondsMaskScaledBitmap, 0, smaskDrwY, p);                                                  			
                 						                        
            if(isExplicitDraw)
            	isExplicitDraw = false;            			
		}

		/**
		 * Static base layer: dial backing, the selected outline, then the dial face art.
		 */
		private void drawCanvas0()
		{
			// Both the erase and the CLEAR draw reset the layer to fully transparent before
			// redrawing.
			mSavedBitmap.eraseColor(Color.TRANSPARENT);
			canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);	                        
			/* Inner mask */
			canvas.drawBitmap(mScaledBackgroundBgInts, 0, 0, p);
			canvas.drawBitmap(mBackgroundBitmap, 0, 0, p);
			canvas.drawBitmap(mScaledBackgroundBg1Ints, 0, 0, p);									
		}

		private void drawCanvas1()
		{
			mSavedBitmap1.eraseColor(Color.TRANSPARENT);
			canvas1.drawColor(Color.TRANSPARENT, Mode.CLEAR);
			// In sub-dial shadow mode each dial background rotates about its own pivot by the tilt
			// rotation.
			if(sdShadowEnabled)
			{
				matrix1.reset();
				matrix1.postTranslate(-datePivX, -datePivY);
				matrix1.postRotate(rotation);
				matrix1.postTranslate(datePivX,datePivY);
				canvas1.drawBitmap(mScaledBackgroundDateBg, matrix1,p);
				matrix1.reset();
				matrix1.postTranslate(-dayPivX, -dayPivY);
				matrix1.postRotate(rotation);
				matrix1.postTranslate(dayPivX, dayPivY);
				canvas1.drawBitmap(mScaledBackgroundDayBg, matrix1,p);
				matrix1.reset();
				matrix1.postTranslate(-monthPivX,-monthPivY);
				matrix1.postRotate(rotation);
				matrix1.postTranslate(monthPivX,monthPivY);
				canvas1.drawBitmap(mScaledBackgroundMonthBg, matrix1,p);				 
			}
			else
			{	    
				// Without sub-dial shadows the backgrounds are drawn flat at 0,0.
				canvas1.drawBitmap(mScaledBackgroundDateBg, 0, 0, p);
				canvas1.drawBitmap(mScaledBackgroundDayBg, 0, 0, p);
				canvas1.drawBitmap(mScaledBackgroundMonthBg, 0, 0, p);
			}						
		}

		private void drawCanvas2()
		{
			mSavedBitmap2.eraseColor(Color.TRANSPARENT);
			canvas2.drawColor(Color.TRANSPARENT, Mode.CLEAR);												
			// Sub-dial hand shadows go under the hands, for hand or static shadows only.
			if(hShadowEnabled || staticShadowEnabled)
			{
				if(hShadowEnabled)
				{
					// handType 1 selects the smaller plus or minus 3 px range for sub-dial
					// shadows.
					wRotSd = getShadowOffset(rotation,1,0);
					wIncSd = getShadowOffset(inclination,1,1);
				}
				else
				{
					// Static example at 0.8: subDrwXY_shd is 2, so each shadow sits 2 px left and
					// 2 px below its hand.
					wRotSd = -subDrwXY_shd;
					wIncSd = -subDrwXY_shd;
				}				
				matrix1.reset();
				matrix1.postTranslate(-sdh1DrwX_shd, -sdh1DrwY_shd);
				matrix1.postRotate(Math.round(monthDay*11.61290322580645));
				// x adds the rotation offset and y subtracts the inclination offset, so positive
				// values move the shadow right and up.
				matrix1.postTranslate(datePivX+wRotSd,datePivY-wIncSd);
				canvas2.drawBitmap(mDOMBitmapShd, matrix1,p);
				matrix1.reset();
				matrix1.postTranslate(-sdhDrwX_shd, -sdhDrwY_shd);
				matrix1.postRotate(month*30);
				matrix1.postTranslate(monthPivX+wRotSd,monthPivY-wIncSd);
				canvas2.drawBitmap(mMonthBitmapShd, matrix1,p);								
				matrix1.reset();
				matrix1.postTranslate(-sdhDrwX_shd, -sdhDrwY_shd);
				matrix1.postRotate(Math.round(weekDay*51.42857142857143));
				matrix1.postTranslate(dayPivX+wRotSd,dayPivY-wIncSd);
				canvas2.drawBitmap(mDOWBitmapShd, matrix1,p);												
			}
			// The real sub-dial hands are drawn after the shadows so they cover them.
			matrix1.reset();
			matrix1.postTranslate(-sdhDrwX, -sdhDrwY);
			matrix1.postRotate(month*30);
			matrix1.postTranslate(monthPivX,monthPivY);
			canvas2.drawBitmap(mMonthBitmap, matrix1,p);
			matrix1.reset();
			matrix1.postTranslate(-sdh1DrwX, -sdh1DrwY);
			matrix1.postRotate(Math.round(monthDay*11.61290322580645));
			matrix1.postTranslate(datePivX,datePivY);
			canvas2.drawBitmap(mDOMBitmap, matrix1,p);						
			matrix1.reset();
			matrix1.postTranslate(-sdhDrwX, -sdhDrwY);
			matrix1.postRotate(Math.round(weekDay*51.42857142857143));
			matrix1.postTranslate(dayPivX,dayPivY);
			canvas2.drawBitmap(mDOWBitmap, matrix1,p);												
		}	

		private void drawCanvas3()
		{
			mSavedBitmap3.eraseColor(Color.TRANSPARENT);
			canvas3.drawColor(Color.TRANSPARENT, Mode.CLEAR);
			/* Shadow hands */
			if(hShadowEnabled || staticShadowEnabled)
			{
				if(hShadowEnabled)
				{
					// Main hands use the wider plus or minus 5 px range, or 4 below width 320.
					wRot = getShadowOffset(rotation,0,0);
					wInc = getShadowOffset(inclination,0,1);
				}
				else
				{
					// Static example at 0.8: mainDrwXY_shd is 4, so the main shadows sit 4 px left
					// and down.
					wRot = -mainDrwXY_shd;
					wInc = -mainDrwXY_shd;				
				}				
				matrix1.reset();
				// The shadow artwork has its own x pivot offset but shares the hand's y pivot, so
				// both turn about the same point.
				matrix1.postTranslate(-hrDrwX_shd, -hrDrwY);
				matrix1.postRotate(hours*30);
				matrix1.postTranslate(centerX+wRot,centerY-wInc);
				canvas3.drawBitmap(mHourScaledBitmapShd, matrix1,p);
				matrix1.reset();				
				matrix1.postTranslate(-minDrwX_shd, -minDrwY);
				matrix1.postRotate(minute*6);
				matrix1.postTranslate(centerX+wRot,centerY-wInc);
				canvas3.drawBitmap(mMinuteScaledBitmapShd, matrix1,p);							
			}			
			/* Hands */
			matrix1.reset();
			// Hands are drawn over their shadows with the same angles, so each pair stays
			// parallel.
			matrix1.postTranslate(-hrDrwX, -hrDrwY);
			matrix1.postRotate(hours*30);
			matrix1.postTranslate(centerX,centerY);
			canvas3.drawBitmap(mHourScaledBitmapInt, matrix1,p);
			matrix1.reset();				
			matrix1.postTranslate(-minDrwX, -minDrwY);
			matrix1.postRotate(minute*6);
			matrix1.postTranslate(centerX,centerY);
			canvas3.drawBitmap(mMinuteScaledBitmapInt, matrix1,p);									
		}			

		private void drawCanvas4()
		{
			mSavedBitmap4.eraseColor(Color.TRANSPARENT);
			canvas4.drawColor(Color.TRANSPARENT, Mode.CLEAR);
			// Reads the clock itself, so the second hand is current even when the render thread
			// calls this between ticks.
			mCalendar.setTimeInMillis(System.currentTimeMillis());
			second = mCalendar.get(Calendar.SECOND);	
			/* Shadow second hands */
			if(hShadowEnabled || staticShadowEnabled)
			{
				// Uses wRot and wInc from the last drawCanvas3, so the second-hand shadow follows
				// the main hands' offset.
				matrix1.reset();
				matrix1.postTranslate(-secDrwX, -secDrwY);
				matrix1.postRotate(second*6);
				matrix1.postTranslate(centerX+wRot,centerY-wInc);
				canvas4.drawBitmap(ScaledSecondBitmapShd, matrix1,p);						
			}			
			/* Seconds hand */
			matrix1.reset();
			matrix1.postTranslate(-secDrwX, -secDrwY);
			matrix1.postRotate(second*6);
			matrix1.postTranslate(centerX,centerY);
			canvas4.drawBitmap(ScaledSecondBitmap, matrix1,p);
			// The chin mask is also burned into this layer so the second hand never crosses the
			// chin.
			if(hasChin)
				canvas4.drawBitmap(mSecondsMaskScaledBitmap, 0, smaskDrwY, p);							
		}			

		@Override
		public void onVisibilityChanged(boolean isVisible) 
		{			
			super.onVisibilityChanged(isVisible);
			
			// On becoming visible, tilt input restarts for dynamic modes, the time zone is
			// refreshed, and a full redraw is forced.
			if (isVisible) 
			{						
				if(sdShadowEnabled || hShadowEnabled)
					registerShdListener();					
				mCalendar.setTimeZone(TimeZone.getDefault());						            
				mCalendar.setTimeInMillis(System.currentTimeMillis());							            
				isExplicitDraw = true;
				invalidate();				            
			} 	                                 
			else 
			{
				// While hidden, tilt input stops and every offset returns to 0, so the face
				// reappears with centred shadows.
				if(sdShadowEnabled || hShadowEnabled)
				{
					unregisterShdListener();
					rotation = 0;
					inclination = 0;
					wRotSd = 0;
					wIncSd = 0;
					wRot = 0;
					wInc = 0;			    }
			}
			// Visibility change also starts or stops the one-second chain.
			updateTimer();			
		}		
			
		private void updateTimer() 
		{			
			// Clearing pending messages first keeps a single chain of ticks, however often this is
			// called.
			mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);			
			if (shouldTimerBeRunning()) 
			{				
				mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
			}			
		}

		private boolean shouldTimerBeRunning() 
		{
			// Ticks run only while interactive and visible; ambient relies on onTimeTick.
			return isVisible() && !isInAmbientMode();
		}					
		
		final Handler mUpdateTimeHandler = new Handler() 
		{
			@Override
			public void handleMessage(Message message) 
			{				
				switch (message.what) 
				{					
					case MSG_UPDATE_TIME:
						isExplicitDraw = true;
						// All five layers are rebuilt in this order, and drawCanvas3 must run
						// before drawCanvas4 because the seconds shadow reuses its wRot and wInc.
						// drawCanvas1 to drawCanvas3 use the hour, minute and date fields last
						// computed in onDraw; only drawCanvas4 reads the clock itself. The render
						// thread draws the same layers while it holds the holder, so they are
						// rebuilt under that lock too.
						synchronized (holder)
						{
							drawCanvas0();
							drawCanvas1();	                    	
							drawCanvas2();
							drawCanvas3();
							drawCanvas4();
						}
						// With dynamic shadows, the render thread already draws and calls
						// postInvalidate, so the Handler invalidates only otherwise.
						if(!sdShadowEnabled && !hShadowEnabled)
							invalidate();						                         
                        if (shouldTimerBeRunning()) 
                        {
                            long timeMs = System.currentTimeMillis();
                            // Example: at 250 ms past a second, 1000 − 250 = 750, so the next tick
                            // lands on the whole second.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
						break;
				}
			}
		};		
		
		/* Maps a tilt angle to a pixel offset for the shadows */
		private int getShadowOffset(int wDegVal,int handType,int whichOff)
		{
			// Linear map from a clamped angle range to a small pixel range, then negated.
			int OldMax;
			int NewRange;
			int newValue;
			
			// Zero returns 0 directly; the formula gives 0 there as well for both ranges.
			if(wDegVal==0)
				return 0;
			else
			{
				int OldMin = -maxRot;
				OldMax = maxRot;
				// Every angle is first clamped to plus or minus 100; inclination then takes the
				// tighter 90 below.
				if(Math.abs(wDegVal)>maxRot)
				{
					if(wDegVal<0)
						wDegVal = -maxRot;
					else
						wDegVal = maxRot;
				}				
				if(whichOff==1)
				{
					OldMin = -maxInc;
					OldMax = maxInc;
					if(Math.abs(wDegVal)>maxInc)
					{
						if(wDegVal<0)
							wDegVal = -maxInc;
						else
							wDegVal = maxInc;
					}					
				}				
				int	OldRange = OldMax - OldMin;
				// Output is plus or minus 5 px for main hands and plus or minus 3 for sub-dial
				// hands.
				int NewMin = -5;
				int NewMax = 5;
				if(handType==1)
				{
					NewMin = -3;
					NewMax = 3;
				}
				// Below width 320, main hands use plus or minus 4; sub-dial hands stay at 3.
				if(width<320)	
				{
					NewMin = -4;
					NewMax = 4;
					if(handType==1)
					{
						NewMin = -3;
						NewMax = 3;
					}					
				}
				NewRange = NewMax - NewMin;
				// wDegVal − OldMin is non-negative after clamping, so integer division truncates
				// down. Example: rotation 45 for main hands gives (145 × 10) / 200 − 5 = 7 − 5 =
				// 2, and inclination −120 clamps to −90, giving 0 − 5 = −5.
				newValue = (((wDegVal - OldMin) * NewRange) / OldRange) + NewMin;
				// Negated, so rotation 45 returns −2 and inclination −120 returns 5.
				return -newValue;
			}							
		}
		
		private void createShadowComponents()
		{
			// Shadow artwork is slightly larger than the hands, so it has its own pivot offsets.
			sdhDrwX_shd = Math.round(8*imgWRatio);
			sdhDrwY_shd = Math.round(47*imgHRatio);
			sdh1DrwX_shd = Math.round(10*imgWRatio);
			sdh1DrwY_shd = Math.round(60*imgHRatio);				
			hrDrwX_shd = Math.round(18*imgWRatio);
			minDrwX_shd = Math.round(15*imgWRatio);				

			// Main hand shadows keep the 500 design height, so they reach the same length as the
			// hands.
			mHourScaledBitmapShd = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.hrhandshd3, null)).getBitmap(), Math.round(36*imgWRatio), Math.round(500*imgHRatio), true);			
			mMinuteScaledBitmapShd = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.minhandshd3, null)).getBitmap(), Math.round(30*imgWRatio), Math.round(500*imgHRatio), true);			
			ScaledSecondBitmapShd = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.secondshd3, null)).getBitmap(), Math.round(24*imgWRatio), Math.round(500*imgHRatio), true);						

			/* Sub dial hand shadows */
			Bitmap mScaledSubDialBitmapShd = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.sd1xshd2, null)).getBitmap(), Math.round(16*imgWRatio), Math.round(66*imgHRatio), true);
			Bitmap mScaledSubDial1BitmapShd = Bitmap.createScaledBitmap(((BitmapDrawable) resources.getDrawable(R.drawable.sd2xshd2, null)).getBitmap(), Math.round(20*imgWRatio), Math.round(85*imgHRatio), true);				
			// Month and day shadows share the smaller sub-dial artwork; the date shadow uses the
			// larger one.
			mMonthBitmapShd = Bitmap.createBitmap(mScaledSubDialBitmapShd);
			mDOMBitmapShd = Bitmap.createBitmap(mScaledSubDial1BitmapShd);
			mDOWBitmapShd = Bitmap.createBitmap(mScaledSubDialBitmapShd);
			mScaledSubDialBitmapShd.recycle();
			mScaledSubDial1BitmapShd.recycle();
			System.gc();		
		}
		
		private void unregisterShdListener()
		{
			try
			{
				// senSensorManager is null until registerShdListener first runs.
				if(senSensorManager!=null)
					senSensorManager.unregisterListener(this);
			}
			catch(IllegalArgumentException E)
			{				
			}							
		}		
		
		private void registerShdListener()
		{
			// Each call looks up the manager again and registers this engine at normal sensor
			// rate.
			senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			senSensorManager.registerListener(this, senAccelerometer , SensorManager.SENSOR_DELAY_NORMAL);
		}		

		@Override
		public void surfaceCreated(SurfaceHolder holder) 
		{
			// The render thread starts once the surface can be locked.
			resume();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format,int width, int height) 
		{			
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) 
		{
			// Stops and joins the render thread before the surface goes away.
			pause();
		}

		@Override
		public void run() 
		{			
			Canvas dxcanvas;
			
			// Runs until pause clears isItOk; each pass sleeps, then draws only when needed.
			while (isItOk) 
			{
				try 
				{
					// pause interrupts this sleep so the loop ends without waiting the full 300
					// ms.
					Thread.sleep(sleepTime);
				}
				catch (InterruptedException e) 
				{
				}
				// Nothing is drawn in ambient or without a dynamic shadow mode, but the loop keeps
				// polling.
				if(!isInAmbientMode())
				{
					if (sdShadowEnabled || hShadowEnabled)
					{
						// An invalid surface skips the pass rather than blocking on the lock.
						if (holder.getSurface().isValid()) 
						{
							dxcanvas = null;
							try 
							{
								// lockCanvas returns null when the surface is not ready; nothing
								// is drawn then.
								dxcanvas = holder.lockCanvas(null);
								if (dxcanvas != null) 
								{
									// Locks the holder so the Handler cannot rebuild a layer while
									// this pass reads it.
									synchronized (holder) 
									{								
										dxcanvas.drawBitmap(mSavedBitmap, 0, 0, p);
										/* Sub dial backgrounds */
										if(sdShadowEnabled)
											drawCanvas1();
										// Sub-dial backgrounds are redrawn here only when they
										// follow the tilt; otherwise the Handler's copy is used.
										dxcanvas.drawBitmap(mSavedBitmap1, 0, 0, p);
										/* Sub dial hands and their shadows */
										if(hShadowEnabled)
											drawCanvas2();
										dxcanvas.drawBitmap(mSavedBitmap2, 0, 0, p);
										/* On axis hands */
										if(hShadowEnabled)
											drawCanvas3();
										dxcanvas.drawBitmap(mSavedBitmap3, 0, 0, p);
										// The second hand is redrawn every pass so it stays
										// current between Handler ticks.
										drawCanvas4();
										dxcanvas.drawBitmap(mSavedBitmap4, 0, 0, p);
								        if(hasChin)
								        	dxcanvas.drawBitmap(mSecondsMaskScaledBitmap, 0, smaskDrwY, p);	
									} 								
								}
							} 
							catch (IllegalArgumentException e) 
							{
							} 
							finally 
							{
								if (dxcanvas != null) 
								{
									holder.unlockCanvasAndPost(dxcanvas);
								}
								// Also asks for a normal frame, so onDraw stacks the same layers.
								postInvalidate();
							}							
						}
					}					
				}				
			}
		}

		public void pause() 
		{
			// Clearing the flag before interrupting lets the loop end right after its sleep.
			isItOk = false;
			unregisterShdListener();
			try 
			{
				if(t !=null)
				{
					t.interrupt();
					// join waits for the last pass, so the layers are not erased while being
					// drawn.
					t.join();
				}			
			} 
			catch (Exception e) 
			{
			}			
			// Erased layers stay blank until the next Handler tick rebuilds them.
			mSavedBitmap.eraseColor(Color.TRANSPARENT);
			mSavedBitmap1.eraseColor(Color.TRANSPARENT);
			mSavedBitmap2.eraseColor(Color.TRANSPARENT);	
			mSavedBitmap3.eraseColor(Color.TRANSPARENT);
			mSavedBitmap4.eraseColor(Color.TRANSPARENT);
			// A null thread tells resume and the receiver that a new thread is needed.
			t = null;
		}

		public void resume() 
		{
			mSavedBitmap.eraseColor(Color.TRANSPARENT);
			mSavedBitmap1.eraseColor(Color.TRANSPARENT);
			mSavedBitmap2.eraseColor(Color.TRANSPARENT);
			mSavedBitmap3.eraseColor(Color.TRANSPARENT);
			mSavedBitmap4.eraseColor(Color.TRANSPARENT);
			// A missing or finished thread is replaced, since a Thread cannot be started twice.
			if(t==null || (t != null && t.getState() == Thread.State.TERMINATED))
			{						
				t = null;
				t = new Thread(this);
				isItOk = true;
				registerShdListener();
				t.start();
			}
			else
			{
				// This branch starts the unstarted thread made in the constructor.
				isItOk = true;
				registerShdListener();
				t.start();
			}
		}
	
	}	
}
