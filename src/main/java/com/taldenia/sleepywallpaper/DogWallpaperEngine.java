/*
 * Runs an Android live-wallpaper dog as a frame-by-frame state machine that loads dog and body
 * bitmaps from assets. Each drawFrame call paints the background, poo, body, bowl and dog centred
 * on the surface, then reposts itself 40 ms later while the wallpaper is visible. A touch is
 * stored by onTouchEvent and handled on the next frame by updateAndDraw. It matches the point
 * against hit rectangles keyed by the current frame name, sets pendingState, and lets changeState
 * route through a transition animation. Home-screen swipes start the swipe animations through
 * onOffsetsChanged. updateTimers counts the hunger, poo and feeding-reset timers down by the
 * measured frame delta; those values are loaded from SharedPreferences and saved when the
 * wallpaper is hidden or destroyed.
 */
package com.taldenia.sleepywallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens to its own preference file, so a settings change reloads the sleep delay, hunger and poo
 * state while the engine runs; it registers itself in onCreate.
 */
class DogWallpaperEngine extends WallpaperService.Engine implements SharedPreferences.OnSharedPreferenceChangeListener
{

	/**
	 * Outer service instance; it supplies assets, string resources, the handler that frames are
	 * posted to, and the created flag read in onVisibilityChanged.
	 */
	final LiveWallpaper		wallpaper;

	/**
	 * -1 means no launcher offset has been seen yet, so the first onOffsetsChanged only records
	 * the value and starts no swipe.
	 */
	private float			lastOffset			= -1;
	/**
	 * -1 in both coordinates means no touch is waiting; ACTION_DOWN fills them and updateAndDraw
	 * resets them after handling one tap.
	 */
	private float			touchX				= -1f;
	private float			touchY				= -1f;
	/**
	 * Raw surface size, used only to choose the density asset folder and the background image.
	 */
	private float			surfaceWidth;
	private float			surfaceHeight;
	/**
	 * Centre of the surface; the background, body, bowl and dog bitmaps are each drawn centred on
	 * this point.
	 */
	private float			centerX, centerY;

	/**
	 * While true, drawFrame keeps reposting frameCallback; false stops the frame loop after the
	 * current frame.
	 */
	private boolean			visible;
	/**
	 * lastFrameTime is in SystemClock.elapsedRealtime milliseconds; frameDelta is the milliseconds
	 * since the previous frame that the timers and animations consume.
	 */
	private long			lastFrameTime		= 0;
	private long			frameDelta			= 0;

	/**
	 * Asset path of the last dog frame loaded through loadFrame. It is the key into hitBoxes, it
	 * lets changeState pick a matching wake-up animation, and it reloads the image after bitmaps
	 * are recycled.
	 */
	private String			currentFrame		= "";
	/**
	 * Asset path of the last body frame; updateState reloads it when bodyBitmap was recycled, and
	 * eating checks it to avoid reloading body_fall.
	 */
	private String			bodyFrame			= "";

	/**
	 * Wall-clock time in ms when the wallpaper was last hidden; on return, the time away ages the
	 * hunger and poo timers.
	 */
	private long			lastVisibleTime		= 0;

	/**
	 * When true, enterSleep skips its random wake checks, so the dog sleeps until a touch or swipe
	 * wakes it.
	 */
	private boolean			noWakeAuto			= false;
	/**
	 * When true, idle always picks sleeping (state 22) instead of the random choice between
	 * sleeping and falling.
	 */
	private boolean			sleepSuccess		= false;
	/**
	 * Number of meals since the last reset; each meal shortens the next hunger interval and
	 * second-poo delay (see state 32).
	 */
	private int				timesFed			= 0;

	/**
	 * Milliseconds until the next hourly poo; it resets to one hour after it expires or after a
	 * poo is cleaned.
	 */
	private long			pooCooldown			= 0;
	/**
	 * After a meal, one extra poo is scheduled: secondPooPending arms it and secondPooCooldown
	 * counts down to it.
	 */
	private boolean			secondPooPending	= false;
	private long			secondPooCooldown	= 0;

	/**
	 * While the dog is hungry, resetTimer is pinned at 12 minutes; once fed it counts down, and
	 * reaching zero returns timesFed to 0.
	 */
	private boolean			resetTimerActive	= true;
	private long			resetTimer			= 0;
	/**
	 * Milliseconds until hunger; a value at or below zero means the dog is hungry and the value
	 * stops changing until a meal sets it again.
	 */
	private long			hungryTime			= 0;
	private boolean			isHungry			= false;
	/**
	 * Makes updateTimers load the lit empty-bowl image once per hunger period instead of every
	 * frame; it is cleared when eating finishes.
	 */
	private boolean			bowlFrontLoaded		= false;

	// current animation state
	private int				state				= -1;

	// state to switch to once the current transition has finished
	private int				pendingState		= -1;
	/**
	 * Frame index inside the current state. Most states pre-increment it before choosing a frame,
	 * so -1 means the next step shows frame 0.
	 */
	private int				stateFrame			= 0;
	/**
	 * Milliseconds left before the next animation step; updateState subtracts frameDelta and steps
	 * only when it drops to zero or below.
	 */
	private long			frameDelay			= 0;

	/**
	 * Every bitmap field may be null after recycleBitmaps; each one is reloaded lazily the next
	 * time it is needed.
	 */
	private Bitmap			dogBitmap			= null;
	private Bitmap			bodyBitmap			= null;
	private Bitmap			background			= null;
	private Bitmap			bowlFront			= null;
	private Bitmap			bowlBack			= null;
	private Bitmap			pooBitmap			= null;
	/**
	 * One entry per poo position, 1 for occupied and 0 for empty; slot i is drawn and hit-tested
	 * with poopSlotRects index i + 1.
	 */
	private int[]			pooSlots			= new int[4];
	/**
	 * Milliseconds of idle before the dog falls asleep; the preference stores seconds and is
	 * multiplied by 1000.
	 */
	private long			fallAsleepTime		= 10000;
	private int				foodStage			= 0;				// food left in the bowl, 0 to 3
	private int				poopCount			= 0;				// number of poos on screen, 0 to 4

	/**
	 * Maps a dog frame path to its touch zones; several frame names share one ScreenRects object
	 * per pose group.
	 */
	private Map<String, ScreenRects>	hitBoxes	= new HashMap<>();
	/**
	 * Index 0 is the bowl and indexes 1 to 4 are the poo slots, in the order buildHitBoxes adds
	 * them.
	 */
	private List<RectF>		poopSlotRects		= new ArrayList<>();
	/**
	 * Prefix such as "w480/" chosen from the surface size; loadBitmap puts it in front of every
	 * dog asset path.
	 */
	private String			densityFolder		= "";
	/**
	 * Background path relative to the asset root; it is loaded without the density prefix.
	 */
	private String			backgroundPath		= "";
	private AssetManager	assets				= null;
	/**
	 * Rectangle centred on the surface, sized by the detect_area image; its top and left anchor
	 * every hit rectangle.
	 */
	private Rect			detectArea			= null;

	/**
	 * Held while drawing and while onSurfaceDestroyed clears visibility, so those two cannot
	 * interleave.
	 */
	private final Object	drawLock			= new Object();
	/**
	 * drawFrame posts this to the wallpaper handler to schedule the next frame.
	 */
	private final Runnable	frameCallback		= new RefreshTask( this );

	public DogWallpaperEngine( LiveWallpaper wp )
	{
		// The engine is an inner class of WallpaperService, so the superclass constructor must be
		// called on the outer service instance.
		wp.super();
		wallpaper = wp;
		assets = wallpaper.getAssets();
		// start with empty poo slots
		for ( int i = 0; i < pooSlots.length; i++ )
		{
			pooSlots[i] = 0;
		}
	}

	/**
	 * Builds the touch rectangles once per load. The early return keeps later visibility changes
	 * from rebuilding them until recycleBitmaps clears the map. It needs dogBitmap and detectArea
	 * set, so it does nothing before the first frame is drawn. Sizes come from the pixel size of
	 * marker images. For example, a bowl marker 80 px wide gives halfWidth 40 and a bowl rect from
	 * centerX - 40 to centerX + 40.
	 */
	void buildHitBoxes()
	{
		if ( hitBoxes.size() != 0 || dogBitmap == null ) return;

		// The right edge comes from the left edge plus the current dog frame width, so the side
		// zones mirror across the dog image rather than across detectArea.
		int left = detectArea.left;
		int top = detectArea.top;
		int right = left + dogBitmap.getWidth();
		int halfWidth;

		// 0: bowl; 1-4: poo slots
		Bitmap poopBmp;
		// The bowl rect is centred on centerX at the bowl marker's width; its top sits below
		// detectArea.top by the height of the offset marker image.
		poopSlotRects.add( new RectF( (int)( centerX - ( halfWidth = loadBitmap( "dog/t_bowl.png" ).getWidth() / 2 ) ), top
				+ loadBitmap( "dog/t_bowl_offsettop.png" ).getHeight(), (int)( centerX + halfWidth ), top
				+ loadBitmap( "dog/t_bowl_offsettop.png" ).getHeight() + loadBitmap( "dog/t_bowl.png" ).getHeight() ) );

		// Slot 1 sits flush against the right edge, with its width and height taken from the poo
		// marker.
		poopSlotRects.add( new RectF( right - ( poopBmp = loadBitmap( "dog/t_0_poo.png" ) ).getWidth(), top + loadBitmap( "dog/t_0_poooffsettop.png" ).getHeight(), right, top + loadBitmap( "dog/t_0_poooffsettop.png" ).getHeight()
				+ poopBmp.getHeight() ) );

		loadBitmap( "dog/t_1_poooffsetright.png" );
		poopSlotRects.add( new RectF( right - ( poopBmp = loadBitmap( "dog/t_0_poo.png" ) ).getWidth(), top + loadBitmap( "dog/t_1_poooffsettop.png" ).getHeight(), right, top + loadBitmap( "dog/t_1_poooffsettop.png" ).getHeight()
				+ poopBmp.getHeight() ) );

		// Slot 3 starts to the right of the left edge by the width of its left-offset marker.
		poopSlotRects.add( new RectF( left + loadBitmap( "dog/t_2_poooffsetleft.png" ).getWidth(), top + loadBitmap( "dog/t_2_poooffsettop.png" ).getHeight(), left + loadBitmap( "dog/t_2_poooffsetleft.png" ).getWidth()
				+ ( poopBmp = loadBitmap( "dog/t_0_poo.png" ) ).getWidth(), top + loadBitmap( "dog/t_2_poooffsettop.png" ).getHeight() + poopBmp.getHeight() ) );

		// Slot 4 sits flush against the left edge.
		poopSlotRects.add( new RectF( left, top + loadBitmap( "dog/t_3_poooffsettop.png" ).getHeight(), left + ( poopBmp = loadBitmap( "dog/t_0_poo.png" ) ).getWidth(), top + loadBitmap( "dog/t_3_poooffsettop.png" ).getHeight()
				+ poopBmp.getHeight() ) );

		int h = 0, w = 0;
		ScreenRects sr;

		// common hit rects
		sr = new ScreenRects();
		// This group covers the usual upright frames. The forehead zone is centred horizontally,
		// and its top is offset down by the forehead marker's height.
		sr.setTopRect( new RectF( (int)( centerX - ( halfWidth = loadBitmap( "dog/t_most_petforehead.png" ).getWidth() / 2 ) ), ( h = top + loadBitmap( "dog/t_most_foreheadoffsettop.png" ).getHeight() ), (int)( centerX + halfWidth ), h
				+ loadBitmap( "dog/t_most_petforehead.png" ).getHeight() ) );

		// left rect
		w = loadBitmap( "dog/t_most_chinoffsetleft.png" ).getWidth();
		Bitmap chinBmp = loadBitmap( "dog/t_most_chinleft.png" );
		// The left and right zones mirror each other. For example, with left 100, right 400,
		// offset w 20 and a 30 px chin marker, the left rect spans 120–150 and the right rect
		// spans 350–380.
		sr.setLeftRect( new RectF( left + w, ( h = top + loadBitmap( "dog/t_most_chinoffsettop.png" ).getHeight() ), left + w + chinBmp.getWidth(), h + chinBmp.getHeight() ) );
		sr.setRightRect( new RectF( right - w - chinBmp.getWidth(), h, right - w, h + chinBmp.getHeight() ) );

		// hand rects
		w = loadBitmap( "dog/t_most_legoffsetleft.png" ).getWidth();
		Bitmap legBmp = loadBitmap( "dog/t_most_legleft.png" );
		// Hand zones use the same mirroring as the chin zones, with the leg markers for offset and
		// size.
		sr.setLeftHandRect( new RectF( left + w, ( h = top + loadBitmap( "dog/t_most_legoffsettop.png" ).getHeight() ), left + w + legBmp.getWidth(), h + legBmp.getHeight() ) );
		sr.setRightHandRect( new RectF( right - w - legBmp.getWidth(), h, right - w, h + legBmp.getHeight() ) );

		// bottom rect
		sr.setBottomRect( new RectF( (int)( centerX - ( halfWidth = loadBitmap( "dog/t_most_nose.png" ).getWidth() / 2 ) ), ( h = top + loadBitmap( "dog/t_most_noseoffsettop.png" ).getHeight() ), (int)( centerX + halfWidth ), h
				+ loadBitmap( "dog/t_most_nose.png" ).getHeight() ) );

		// Every frame name in this list gets the same zones. A frame with no entry has no dog
		// zones, so a tap on it only reaches the bowl and poo checks.
		hitBoxes.put( "dog/dh1.png", sr );
		hitBoxes.put( "dog/d0.png", sr );
		hitBoxes.put( "dog/dhungry1.png", sr );
		hitBoxes.put( "dog/dhungry2.png", sr );
		hitBoxes.put( "dog/dtnl.png", sr );
		hitBoxes.put( "dog/dtnr.png", sr );
		hitBoxes.put( "dog/dr1.png", sr );
		hitBoxes.put( "dog/dr2.png", sr );
		hitBoxes.put( "dog/dr3.png", sr );
		hitBoxes.put( "dog/dr4.png", sr );
		hitBoxes.put( "dog/dl1.png", sr );
		hitBoxes.put( "dog/dl2.png", sr );
		hitBoxes.put( "dog/dl3.png", sr );
		hitBoxes.put( "dog/dl4.png", sr );
		hitBoxes.put( "dog/d2e1.png", sr );
		hitBoxes.put( "dog/d2e2.png", sr );
		hitBoxes.put( "dog/fall_eye_same0.png", sr );
		hitBoxes.put( "dog/eye_then_fall1.png", sr );
		hitBoxes.put( "dog/eye_then_fall2.png", sr );
		hitBoxes.put( "dog/eye_then_fall3.png", sr );
		hitBoxes.put( "dog/eye_then_fall4.png", sr );
		hitBoxes.put( "dog/dupset.png", sr );

		// stage 1 hit rects
		sr = new ScreenRects();
		// Stage 1 covers the first sleepy and crying frames; its nose zone reuses the common nose
		// marker size with a stage-specific top offset.
		sr.setTopRect( new RectF( (int)( centerX - ( halfWidth = loadBitmap( "dog/t_1_petforehead.png" ).getWidth() / 2 ) ), ( h = top + loadBitmap( "dog/t_1_foreheadoffsettop.png" ).getHeight() ), (int)( centerX + halfWidth ), h
				+ loadBitmap( "dog/t_1_petforehead.png" ).getHeight() ) );
		w = loadBitmap( "dog/t_1_chinoffsetleft.png" ).getWidth();
		chinBmp = loadBitmap( "dog/t_1_chinleft.png" );
		sr.setLeftRect( new RectF( left + w, ( h = top + loadBitmap( "dog/t_1_chinoffsettop.png" ).getHeight() ), left + w + chinBmp.getWidth(), h + chinBmp.getHeight() ) );
		sr.setRightRect( new RectF( right - w - chinBmp.getWidth(), h, right - w, h + chinBmp.getHeight() ) );
		w = loadBitmap( "dog/t_1_legoffsetleft.png" ).getWidth();
		legBmp = loadBitmap( "dog/t_1_legleft.png" );
		sr.setLeftHandRect( new RectF( left + w, ( h = top + loadBitmap( "dog/t_1_legoffsettop.png" ).getHeight() ), left + w + legBmp.getWidth(), h + legBmp.getHeight() ) );
		sr.setRightHandRect( new RectF( right - w - legBmp.getWidth(), h, right - w, h + legBmp.getHeight() ) );
		sr.setBottomRect( new RectF( (int)( centerX - ( halfWidth = loadBitmap( "dog/t_most_nose.png" ).getWidth() / 2 ) ), ( h = top + loadBitmap( "dog/t_1_noseoffsettop.png" ).getHeight() ), (int)( centerX + halfWidth ), h
				+ loadBitmap( "dog/t_most_nose.png" ).getHeight() ) );

		hitBoxes.put( "dog/fall_eye_same1.png", sr );
		hitBoxes.put( "dog/eye_then_fall5.png", sr );
		hitBoxes.put( "dog/dcry1.png", sr );
		hitBoxes.put( "dog/dgoeat.png", sr );

		// stage 2 hit rects
		sr = new ScreenRects();
		// Stage 2 covers the deeper drowsy frames and both sleeping frames, so taps on a sleeping
		// dog use these zones.
		sr.setTopRect( new RectF( (int)( centerX - ( halfWidth = loadBitmap( "dog/t_2_petforehead.png" ).getWidth() / 2 ) ), ( h = top + loadBitmap( "dog/t_2_foreheadoffsettop.png" ).getHeight() ), (int)( centerX + halfWidth ), h
				+ loadBitmap( "dog/t_2_petforehead.png" ).getHeight() ) );
		w = loadBitmap( "dog/t_1_chinoffsetleft.png" ).getWidth();
		chinBmp = loadBitmap( "dog/t_1_chinleft.png" );
		sr.setLeftRect( new RectF( left + w, ( h = top + loadBitmap( "dog/t_2_chinoffsettop.png" ).getHeight() ), left + w + chinBmp.getWidth(), h + chinBmp.getHeight() ) );
		sr.setRightRect( new RectF( right - w - chinBmp.getWidth(), h, right - w, h + chinBmp.getHeight() ) );
		w = loadBitmap( "dog/t_2_legoffsetleft.png" ).getWidth();
		legBmp = loadBitmap( "dog/t_2_legleft.png" );
		sr.setLeftHandRect( new RectF( left + w, ( h = top + loadBitmap( "dog/t_2_legoffsettop.png" ).getHeight() ), left + w + legBmp.getWidth(), h + legBmp.getHeight() ) );
		sr.setRightHandRect( new RectF( right - w - legBmp.getWidth(), h, right - w, h + legBmp.getHeight() ) );
		sr.setBottomRect( new RectF( (int)( centerX - ( halfWidth = loadBitmap( "dog/t_most_nose.png" ).getWidth() / 2 ) ), ( h = top + loadBitmap( "dog/t_2_noseoffsettop.png" ).getHeight() ), (int)( centerX + halfWidth ), h
				+ loadBitmap( "dog/t_most_nose.png" ).getHeight() ) );
		hitBoxes.put( "dog/fall_eye_same2.png", sr );
		hitBoxes.put( "dog/eye_then_fall6.png", sr );
		hitBoxes.put( "dog/sleeping5.png", sr );
		hitBoxes.put( "dog/sleeping6.png", sr );

		// stage 3 hit rects
		sr = new ScreenRects();
		// Stage 3 zones apply to the last frames before the dog falls over.
		sr.setTopRect( new RectF( (int)( centerX - ( halfWidth = loadBitmap( "dog/t_3_petforehead.png" ).getWidth() / 2 ) ), ( h = top + loadBitmap( "dog/t_3_foreheadoffsettop.png" ).getHeight() ), (int)( centerX + halfWidth ), h
				+ loadBitmap( "dog/t_3_petforehead.png" ).getHeight() ) );
		w = loadBitmap( "dog/t_3_chinoffsetleft.png" ).getWidth();
		chinBmp = loadBitmap( "dog/t_3_chinleft.png" );
		sr.setLeftRect( new RectF( left + w, ( h = top + loadBitmap( "dog/t_3_chinoffsettop.png" ).getHeight() ), left + w + chinBmp.getWidth(), h + chinBmp.getHeight() ) );
		sr.setRightRect( new RectF( right - w - chinBmp.getWidth(), h, right - w, h + chinBmp.getHeight() ) );
		w = loadBitmap( "dog/t_3_legoffsetleft.png" ).getWidth();
		legBmp = loadBitmap( "dog/t_3_legleft.png" );
		sr.setLeftHandRect( new RectF( left + w, ( h = top + loadBitmap( "dog/t_3_legoffsettop.png" ).getHeight() ), left + w + legBmp.getWidth(), h + legBmp.getHeight() ) );
		sr.setRightHandRect( new RectF( right - w - legBmp.getWidth(), h, right - w, h + legBmp.getHeight() ) );
		sr.setBottomRect( new RectF( (int)( centerX - ( halfWidth = loadBitmap( "dog/t_most_nose.png" ).getWidth() / 2 ) ), ( h = top + loadBitmap( "dog/t_3_noseoffsettop.png" ).getHeight() ), (int)( centerX + halfWidth ), h
				+ loadBitmap( "dog/t_most_nose.png" ).getHeight() ) );

		hitBoxes.put( "dog/fall_eye_same3.png", sr );
		hitBoxes.put( "dog/eye_then_fall7.png", sr );
		// stage 4 hit rects
		sr = new ScreenRects();
		// Stage 4 sets forehead, chin and nose zones but no hand zones; it also serves the two
		// eating frames.
		sr.setTopRect( new RectF( (int)( centerX - ( halfWidth = loadBitmap( "dog/t_4_petforehead.png" ).getWidth() / 2 ) ), ( h = top + loadBitmap( "dog/t_4_foreheadoffsettop.png" ).getHeight() ), (int)( centerX + halfWidth ), h
				+ loadBitmap( "dog/t_4_petforehead.png" ).getHeight() ) );
		// left rect
		w = loadBitmap( "dog/t_4_chinoffsetleft.png" ).getWidth();
		chinBmp = loadBitmap( "dog/t_4_chinleft.png" );
		sr.setLeftRect( new RectF( left + w, ( h = top + loadBitmap( "dog/t_4_chinoffsettop.png" ).getHeight() ), left + w + chinBmp.getWidth(), h + chinBmp.getHeight() ) );
		sr.setRightRect( new RectF( right - w - chinBmp.getWidth(), h, right - w, h + chinBmp.getHeight() ) );
		sr.setBottomRect( new RectF( (int)( centerX - ( halfWidth = loadBitmap( "dog/t_4_nose.png" ).getWidth() / 2 ) ), ( h = top + loadBitmap( "dog/t_4_noseoffsettop.png" ).getHeight() ), (int)( centerX + halfWidth ), h
				+ loadBitmap( "dog/t_4_nose.png" ).getHeight() ) );

		hitBoxes.put( "dog/fall_eye_same4.png", sr );
		hitBoxes.put( "dog/eye_then_fall8.png", sr );
		hitBoxes.put( "dog/deat0.png", sr );
		hitBoxes.put( "dog/deat1.png", sr );
	}

	/**
	 * Applies the request stored in pendingState. For the running state it rewinds a swipe; for
	 * another state it first turns some requests into a refusal (33) when poo is present. It then
	 * either switches directly or moves to a transition state (4, 5, 10, 11, 14, 29–31, 34) that
	 * finishes its animation and then reads pendingState.
	 */
	void changeState()
	{
		// Zero delay makes the next updateState call play the chosen frame at once instead of
		// waiting out the old frame's delay.
		frameDelay = 0;

		// A repeated swipe in the same direction moves the frame back into the middle of the swipe
		// so it replays. For example, state 1 at frame 6 becomes 3, the final decrement leaves 2,
		// and the next step shows dl4 again.
		if ( pendingState == state )
		{
			switch ( state )
			{
				case 1:
				case 2:
					switch ( stateFrame )
					{
						case 4:
							stateFrame = 3;
							break;
						case 5:
							stateFrame = 4;
							break;
						case 6:
							stateFrame = 3;
							break;
						case 7:
							stateFrame = 2;
							break;
						case 8:
							stateFrame = 1;
						default:
							break;
					}
				default:
					break;
			}
		}
		else // pending
		{
			// with poo lying around, some actions turn into a refusal
			switch ( poopCount )
			{
				case 4:
					switch ( pendingState )
					{
						case 6:
							pendingState = 33;
							break;
						default:
							break;
					}
				case 3:
					switch ( pendingState )
					{
						case 12:
						case 13:
						case 32:
							pendingState = 33;
							break;
						default:
							break;
					}
				case 2:
					switch ( pendingState )
					{
						case 8:
						case 9:
							pendingState = 33;
							break;
						default:
							break;
					}
				default:
					break;
			}
			switch ( state )
			{
				// From the rest pose or idle, the request takes effect at once; after the closing
				// decrement the new state starts at frame -1 and plays its frame 0 next.
				case 0:
				case 3:
					stateFrame = 0;
					state = pendingState;
					pendingState = -1;
					frameDelay = 0;
					break;

				// A swipe is unwound through return state 4 or 5, starting at a frame that matches
				// how far the swipe got. From dl4 (frame 3), stateFrame becomes 0 and then -1, so
				// dl3, dl2 and dl1 play. From dl1 (frame 0), it becomes 3 and then 2, so the
				// return state switches straight to pendingState.
				case 1:
				case 2:
					switch ( stateFrame )
					{
						case 0:
							stateFrame = 3;
							break;
						case 1:
							stateFrame = 2;
							break;
						case 2:
							stateFrame = 1;
							break;
						case 3:
						case 4:
						case 5:
							stateFrame = 0;
							break;
						case 6:
							stateFrame = 1;
							break;
						case 7:
							stateFrame = 2;
							break;
						case 8:
							stateFrame = 3;
						default:
							break;

					}
					if ( state == 1 )
						state = 4;
					else
						state = 5;

					break;
				case 6:
				case 7:
					stateFrame = 0;
					state = pendingState;
					pendingState = -1;
					if ( frameDelay > 200 ) frameDelay = 200;
					break;
				// Hand touches finish through state 10 (or 11) after a 200 ms hold. Frame 1 maps
				// to 0, then -1, so the raised-hand body shows once more; frames 0 and 2 map to 1,
				// then 0, so the return switches on its next step.
				case 8: // touch Left Hand
					switch ( stateFrame )
					{
						case 0:
							stateFrame = 1;
							break;
						case 1:
							stateFrame = 0;
							break;
						case 2:
							stateFrame = 1;
							break;
					}
					frameDelay = 200;
					state = 10;
					break;
				case 9: // touch Right Hand
					switch ( stateFrame )
					{
						case 0:
							stateFrame = 1;
							break;
						case 1:
							stateFrame = 0;
							break;
						case 2:
							stateFrame = 1;
							break;
					}
					frameDelay = 200;
					state = 11;
					break;
				// If a dtnl/dtnr frame is on screen, state 14 starts at frame 0 and first shows
				// d2e1; otherwise it starts at frame 1 and goes straight to the request.
				case 12: // nose tap
				case 13:
					if ( !currentFrame.equals( "dog/dtnl.png" ) && !currentFrame.equals( "dog/dtnr.png" ) )
						stateFrame = 1;
					else
						stateFrame = 0;
					state = 14;
					break;

				// Waking starts from the frame closest to the pose on screen. For example,
				// fall_eye_same2 gives stateFrame 1, then 0 after the decrement, so playWakeUp
				// shows fall_eye_same1 and then switches. eye_then_fall7 gives 0, then -1, so all
				// the wake frames play.
				case 21: // fall sleep--sleep
				case 22:
				case 23: // fall sleep --falling
				case 24:
				case 25:
					// pick the wake up animation that fits the frame shown
					if ( currentFrame.equals( "dog/fall_eye_same0.png" ) )
					{
						stateFrame = 2;
						state = 29;
					}
					else if ( currentFrame.equals( "dog/fall_eye_same1.png" ) )
					{
						stateFrame = 2;
						state = 29;
					}
					else if ( currentFrame.equals( "dog/fall_eye_same2.png" ) )
					{
						stateFrame = 1;
						state = 29;
					}
					else if ( currentFrame.equals( "dog/fall_eye_same3.png" ) )
					{
						stateFrame = 0;
						state = 29;
					}
					else if ( currentFrame.equals( "dog/fall_eye_same4.png" ) )
					{
						stateFrame = 0;
						state = 29;
					}
					else if ( currentFrame.equals( "dog/eye_then_fall1.png" ) )
					{
						stateFrame = 2;
						state = 30;
					}
					else if ( currentFrame.equals( "dog/eye_then_fall2.png" ) )
					{
						stateFrame = 2;
						state = 30;
					}
					else if ( currentFrame.equals( "dog/eye_then_fall3.png" ) )
					{
						stateFrame = 2;
						state = 30;
					}
					else if ( currentFrame.equals( "dog/eye_then_fall4.png" ) )
					{
						stateFrame = 2;
						state = 30;
					}
					else if ( currentFrame.equals( "dog/eye_then_fall5.png" ) )
					{
						stateFrame = 1;
						state = 30;
					}
					else if ( currentFrame.equals( "dog/eye_then_fall6.png" ) )
					{
						stateFrame = 1;
						state = 30;
					}
					else if ( currentFrame.equals( "dog/eye_then_fall7.png" ) )
					{
						stateFrame = 0;
						state = 30;
					}
					else if ( currentFrame.equals( "dog/eye_then_fall8.png" ) )
					{
						stateFrame = 0;
						state = 30;
					}
					else if ( currentFrame.equals( "dog/sleeping5.png" ) )
					{
						stateFrame = 0;
						state = 31;
					}
					else if ( currentFrame.equals( "dog/sleeping6.png" ) )
					{
						stateFrame = 0;
						state = 31;
					}
					break;
				default:

					break;
				// Stop eating through state 34; frame 0 or 99 skips the dgoeat frame and leaves on
				// the next step, while other frames show dgoeat once first.
				case 32:
					switch ( stateFrame )
					{
						case 0:
						case 99:
							stateFrame = 1;
							break;
						default:
							stateFrame = 0;
							break;
					}
					state = 34;
					break;
				case 35:
					frameDelay = 0;
					stateFrame = 0;
					state = pendingState;
					break;
				case 36:
					frameDelay = 0;
					stateFrame = 0;
					state = pendingState;
					break;
			}
		}

		// Each state pre-increments stateFrame before choosing a frame, so this decrement makes
		// the value picked above the frame actually shown next.
		stateFrame--;
	}

	void drawBackground( Canvas c )
	{
		// The background is kept until recycled, so it is decoded again only after a surface
		// change or a hide.
		if ( background == null )
		{
			background = loadAssetBitmap( backgroundPath );
		}
		// The image is centred without scaling, so a background smaller than the surface leaves
		// the black fill from drawFrame visible at the edges.
		c.drawBitmap( background, centerX - ( background.getWidth() / 2 ), centerY - ( background.getHeight() / 2 ), null );
	}

	/**
	 * Renders one frame and schedules the next. Elapsed time is measured first so the timers and
	 * animation steps in updateAndDraw use this frame's delta.
	 */
	void drawFrame()
	{

		updateFrameDelta();
		final SurfaceHolder holder = getSurfaceHolder();
		Canvas c = null;
		try
		{
			// lockCanvas can return null when the surface is not ready; the frame is then skipped
			// but the next one is still scheduled.
			c = holder.lockCanvas();
			if ( c != null )
			{
				synchronized ( drawLock )
				{
					// An opaque black fill clears the previous frame, because the drawn bitmaps
					// may not cover the whole surface.
					c.drawARGB( 255, 0, 0, 0 );

					drawBackground( c );
					updateAndDraw( c );
				}
			}
		}
		finally
		{
			// The canvas is posted in finally so an exception while drawing does not leave the
			// surface locked.
			if ( c != null )
			{
				holder.unlockCanvasAndPost( c );
			}
		}
		// Removing before posting keeps at most one pending frame callback, even when drawFrame is
		// also called from offset, surface or visibility events.
		wallpaper.handler.removeCallbacks( frameCallback );

		// 1000 / 25 gives a 40 ms delay, about 25 frames per second; a hidden wallpaper does not
		// repost.
		if ( visible ) wallpaper.handler.postDelayed( frameCallback, 1000 / 25 );
	}

	/**
	 * Plays one step of one of three falling-over sequences, states 23 to 25. Each swaps to
	 * body_fall on the second-to-last frame, then lands on dh_fall with body_normal, holds it for
	 * 1000 ms, and returns to state 0. State 23 takes 250 + 500 + 450 + 250 + 435 + 210 + 470 +
	 * 200 + 160 + 105 + 30 + 90 = 3150 ms before landing.
	 */
	void enterFall()
	{
		// 23-25: falling over
		stateFrame++;
		switch ( state )
		{
			case 23:
				switch ( stateFrame )
				{
					case 0:
						dogBitmap = loadFrame( "dog/d0.png" );
						frameDelay = 250;
						break;
					case 1:
						dogBitmap = loadFrame( "dog/eye_then_fall1.png" );

						frameDelay = 500;
						break;
					case 2:
						dogBitmap = loadFrame( "dog/eye_then_fall2.png" );
						frameDelay = 450;
						break;
					case 3:
						dogBitmap = loadFrame( "dog/eye_then_fall3.png" );
						frameDelay = 250;
						break;
					case 4:
						dogBitmap = loadFrame( "dog/eye_then_fall1.png" );
						frameDelay = 435;
						break;
					case 5:
						dogBitmap = loadFrame( "dog/eye_then_fall2.png" );
						frameDelay = 210;
						break;
					case 6:
						dogBitmap = loadFrame( "dog/eye_then_fall3.png" );
						frameDelay = 470;
						break;
					case 7:
						dogBitmap = loadFrame( "dog/eye_then_fall4.png" );
						frameDelay = 200;
						break;
					case 8:
						dogBitmap = loadFrame( "dog/eye_then_fall5.png" );
						frameDelay = 160;
						break;
					case 9:
						dogBitmap = loadFrame( "dog/eye_then_fall6.png" );
						frameDelay = 105;
						break;
					case 10:
						dogBitmap = loadFrame( "dog/eye_then_fall7.png" );
						frameDelay = 30;
						break;
					case 11:
						dogBitmap = loadFrame( "dog/eye_then_fall8.png" );
						bodyBitmap = loadBodyFrame( "dog/body_fall.png" );
						frameDelay = 90;
						break;
					case 12:
						dogBitmap = loadFrame( "dog/dh_fall.png" );
						bodyBitmap = loadBodyFrame( "dog/body_normal.png" );
						frameDelay = 1000;
						state = 0;
						// -1 with state 0 makes the next step call lastFrame, which restores the
						// d0 pose and chooses the next behaviour.
						stateFrame = -1;
						break;
					default:
						break;
				}
				break;
			// State 24 is the long variant: the eyes drift half closed and back several times
			// before the fall.
			case 24:
				switch ( stateFrame )
				{
					case 0:
						dogBitmap = loadFrame( "dog/d0.png" );
						frameDelay = 250;
						break;
					case 1:
						dogBitmap = loadFrame( "dog/eye_then_fall1.png" );

						frameDelay = 500;
						break;
					case 2:
						dogBitmap = loadFrame( "dog/eye_then_fall2.png" );
						frameDelay = 450;
						break;
					case 3:
						dogBitmap = loadFrame( "dog/eye_then_fall3.png" );
						frameDelay = 250;
						break;
					case 4:
						dogBitmap = loadFrame( "dog/eye_then_fall1.png" );
						frameDelay = 435;
						break;
					case 5:
						dogBitmap = loadFrame( "dog/eye_then_fall2.png" );
						frameDelay = 210;
						break;
					case 6:
						dogBitmap = loadFrame( "dog/eye_then_fall3.png" );
						frameDelay = 470;
						break;
					case 7:
						dogBitmap = loadFrame( "dog/eye_then_fall4.png" );
						frameDelay = 200;
						break;
					case 8:
						dogBitmap = loadFrame( "dog/eye_then_fall5.png" );
						frameDelay = 500;
						break;
					case 9:
						dogBitmap = loadFrame( "dog/eye_then_fall3.png" );
						frameDelay = 160;
						break;
					case 10:
						dogBitmap = loadFrame( "dog/eye_then_fall2.png" );
						frameDelay = 750;
						break;
					case 11:
						dogBitmap = loadFrame( "dog/eye_then_fall3.png" );
						frameDelay = 500;
						break;
					case 12:
						dogBitmap = loadFrame( "dog/eye_then_fall4.png" );
						frameDelay = 420;
						break;
					case 13:
						dogBitmap = loadFrame( "dog/eye_then_fall5.png" );
						frameDelay = 300;
						break;
					case 14:
						dogBitmap = loadFrame( "dog/eye_then_fall6.png" );
						frameDelay = 100;
						break;
					case 15:
						dogBitmap = loadFrame( "dog/eye_then_fall5.png" );
						frameDelay = 200;
						break;
					case 16:
						dogBitmap = loadFrame( "dog/eye_then_fall4.png" );
						frameDelay = 50;
						break;
					case 17:
						dogBitmap = loadFrame( "dog/eye_then_fall3.png" );
						frameDelay = 160;
						break;
					case 18:
						dogBitmap = loadFrame( "dog/eye_then_fall2.png" );
						frameDelay = 120;
						break;
					case 19:
						dogBitmap = loadFrame( "dog/eye_then_fall1.png" );
						frameDelay = 750;
						break;
					case 20:
						dogBitmap = loadFrame( "dog/eye_then_fall3.png" );
						frameDelay = 160;
						break;
					case 21:
						dogBitmap = loadFrame( "dog/eye_then_fall4.png" );
						frameDelay = 750;
						break;
					case 22:
						dogBitmap = loadFrame( "dog/eye_then_fall5.png" );
						frameDelay = 420;
						break;
					case 23:
						dogBitmap = loadFrame( "dog/eye_then_fall6.png" );
						frameDelay = 150;
						break;
					case 24:
						dogBitmap = loadFrame( "dog/eye_then_fall7.png" );
						frameDelay = 70;
						break;
					case 25:
						dogBitmap = loadFrame( "dog/eye_then_fall8.png" );
						frameDelay = 30;
						bodyBitmap = loadBodyFrame( "dog/body_fall.png" );
						break;
					case 26:
						dogBitmap = loadFrame( "dog/dh_fall.png" );
						bodyBitmap = loadBodyFrame( "dog/body_normal.png" );
						frameDelay = 1000;
						state = 0;
						stateFrame = -1;
						break;
					default:
						break;
				}
				break;

			// State 25 mixes the fall_eye_same frames into the fall and ends on fall_eye_same4
			// instead of eye_then_fall8.
			case 25:
				switch ( stateFrame )
				{
					case 0:
						dogBitmap = loadFrame( "dog/d0.png" );
						frameDelay = 250;
						break;
					case 1:
						dogBitmap = loadFrame( "dog/fall_eye_same0.png" );
						frameDelay = 150;
						break;
					case 2:
						dogBitmap = loadFrame( "dog/eye_then_fall2.png" );
						frameDelay = 750;
						break;
					case 3:
						dogBitmap = loadFrame( "dog/eye_then_fall3.png" );
						frameDelay = 500;
						break;
					case 4:
						dogBitmap = loadFrame( "dog/fall_eye_same1.png" );
						frameDelay = 200;
						break;
					case 5:
						dogBitmap = loadFrame( "dog/fall_eye_same2.png" );
						frameDelay = 250;
						break;
					case 6:
						dogBitmap = loadFrame( "dog/fall_eye_same3.png" );
						frameDelay = 70;
						break;
					case 7:
						dogBitmap = loadFrame( "dog/eye_then_fall6.png" );
						frameDelay = 120;
						break;
					case 8:
						dogBitmap = loadFrame( "dog/eye_then_fall5.png" );
						frameDelay = 50;
						break;
					case 9:
						dogBitmap = loadFrame( "dog/fall_eye_same1.png" );
						frameDelay = 70;
						break;
					case 10:
						dogBitmap = loadFrame( "dog/fall_eye_same0.png" );
						frameDelay = 1250;
						break;
					case 11:
						dogBitmap = loadFrame( "dog/eye_then_fall2.png" );
						frameDelay = 750;
						break;
					case 12:
						dogBitmap = loadFrame( "dog/eye_then_fall3.png" );
						frameDelay = 750;
						break;
					case 13:
						dogBitmap = loadFrame( "dog/eye_then_fall4.png" );
						frameDelay = 500;
						break;
					case 14:
						dogBitmap = loadFrame( "dog/eye_then_fall5.png" );
						frameDelay = 200;
						break;
					case 15:
						dogBitmap = loadFrame( "dog/eye_then_fall6.png" );
						frameDelay = 80;
						break;
					case 16:
						dogBitmap = loadFrame( "dog/fall_eye_same3.png" );
						frameDelay = 50;
						break;
					case 17:
						dogBitmap = loadFrame( "dog/fall_eye_same4.png" );
						bodyBitmap = loadBodyFrame( "dog/body_fall.png" );
						frameDelay = 30;
						break;
					case 18:
						dogBitmap = loadFrame( "dog/dh_fall.png" );
						bodyBitmap = loadBodyFrame( "dog/body_normal.png" );
						frameDelay = 1000;
						state = 0;
						stateFrame = -1;
						break;
					default:
						break;
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Plays one step of falling asleep (states 21 and 22) and then loops sleeping5/sleeping6 every
	 * 1500 ms. Unless noWakeAuto is set, a random roll can end the sleep. The wake-up plays
	 * sleeping7 for 750 ms and moves to state 29 with a forehead pat (6) queued.
	 */
	void enterSleep()
	{
		// 21, 22: falling asleep
		stateFrame++;

		boolean wakeUp = false;

		// A roll of 0 to 4. Because the checks are chained, the first branch whose frame limit is
		// passed and whose roll fits wins. The wake chance per step is 1/5 after frame 10, 2/5
		// after 20, 3/5 after 30 and 4/5 after 40.
		int rand = (int)( Math.random() * 5 );

		if ( !noWakeAuto && stateFrame > 10 && rand > 3 )
			wakeUp = true;
		else if ( !noWakeAuto && stateFrame > 20 && rand > 2 )
			wakeUp = true;
		else if ( !noWakeAuto && stateFrame > 30 && rand > 1 )
			wakeUp = true;
		else if ( !noWakeAuto && stateFrame > 40 && rand > 0 )
			wakeUp = true;
		else
		{
			switch ( state )
			{
				case 21:
					switch ( stateFrame )
					{
						case 0:
							dogBitmap = loadFrame( "dog/d0.png" );
							frameDelay = 250;
							break;
						case 1:
							dogBitmap = loadFrame( "dog/fall_eye_same0.png" );

							frameDelay = 300;
							break;
						case 2:
							dogBitmap = loadFrame( "dog/fall_eye_same1.png" );
							frameDelay = 500;
							break;
						case 3:
							dogBitmap = loadFrame( "dog/fall_eye_same2.png" );
							frameDelay = 1000;
							break;
						case 4:
							dogBitmap = loadFrame( "dog/eye_then_fall6.png" );
							frameDelay = 750;
							break;
						default:
							frameDelay = 1500;
							// Even frames show sleeping5 and odd frames show sleeping6, so the
							// sleep breathes in a 3 s cycle.
							switch ( stateFrame % 2 )
							{
								case 0:
									dogBitmap = loadFrame( "dog/sleeping5.png" );

									break;
								case 1:
									dogBitmap = loadFrame( "dog/sleeping6.png" );
									break;
							}

							break;
					}

					break;

				case 22:
					switch ( stateFrame )
					{
						case 0:
							dogBitmap = loadFrame( "dog/d0.png" );
							frameDelay = 250;
							break;
						case 1:
							dogBitmap = loadFrame( "dog/eye_then_fall1.png" );

							frameDelay = 500;
							break;
						case 2:
							dogBitmap = loadFrame( "dog/eye_then_fall2.png" );
							frameDelay = 450;
							break;
						case 3:
							dogBitmap = loadFrame( "dog/eye_then_fall3.png" );
							frameDelay = 250;
							break;
						case 4:
							dogBitmap = loadFrame( "dog/eye_then_fall4.png" );
							frameDelay = 1000;
							break;
						case 5:
							dogBitmap = loadFrame( "dog/eye_then_fall5.png" );
							frameDelay = 1000;
							break;
						default:
							frameDelay = 1500;
							switch ( stateFrame % 2 )
							{
								case 0:
									dogBitmap = loadFrame( "dog/sleeping5.png" );

									break;
								case 1:
									dogBitmap = loadFrame( "dog/sleeping6.png" );
									break;
							}

							break;
					}

					break;

				default:
					break;
			}
		}

		// When it wakes, the sleep frame for this step is not loaded; sleeping7 replaces it.
		if ( wakeUp )
		{
			dogBitmap = loadFrame( "dog/sleeping7.png" );
			frameDelay = 750;
			// Starting at 0 rather than -1 makes playWakeUp begin at its second entry,
			// fall_eye_same1, and then switch to the queued state.
			stateFrame = 0;
			state = 29;
			pendingState = 6;
		}
	}

	/**
	 * Puts the dog back in the neutral pose and chooses what comes next: the upset state 35 if any
	 * poo is present, eating (32) if hungry with food in the bowl, the empty-bowl hungry state 36
	 * if hungry without food, otherwise idle (3).
	 */
	void lastFrame()
	{

		// Whatever state is chosen starts at its frame 0 on the next step; the 1000 ms hold keeps
		// d0 on screen first.
		stateFrame = -1;
		frameDelay = 1000;
		dogBitmap = loadFrame( "dog/d0.png" );
		bodyBitmap = loadBodyFrame( "dog/body_normal.png" );

		System.gc();

		if ( poopCount > 0 )
		{
			// Upset starts after 200 ms instead of the full second.
			frameDelay = 200;
			state = 35;
		}
		else if ( isHungry )
		{
			if ( foodStage > 0 )
			{
				state = 32; // eat
			}
			else
			{
				state = 36; // hungry, bowl empty
			}
		}
		else
			state = 3;

	}

	/**
	 * Loads a dog asset from the density folder. On IOException it prints the trace and returns
	 * null, and BitmapFactory may also return null for data it cannot decode. Callers that read
	 * the size directly, such as buildHitBoxes and onSurfaceChanged, need the asset to exist.
	 */
	Bitmap loadBitmap( String bmpName )
	{
		String totalBmpName = densityFolder.concat( bmpName );
		Bitmap bmp = null;
		try ( InputStream in = assets.open( totalBmpName ) )
		{
			bmp = BitmapFactory.decodeStream( in );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * Same as loadBitmap but without the density prefix; backgrounds use it because their paths
	 * already name a size.
	 */
	Bitmap loadAssetBitmap( String bmpName )
	{
		Bitmap bmp = null;
		try ( InputStream in = assets.open( bmpName ) )
		{
			bmp = BitmapFactory.decodeStream( in );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * Records the path before loading so updateState can reload the same body after
	 * recycleBitmaps.
	 */
	Bitmap loadBodyFrame( String frameName )
	{
		bodyFrame = frameName;
		return loadBitmap( frameName );
	}

	/**
	 * Records the path so hitBoxes lookups and changeState's wake-up choice follow the frame on
	 * screen, and so it can be reloaded after a recycle.
	 */
	Bitmap loadFrame( String frameName )
	{
		currentFrame = frameName;
		return loadBitmap( frameName );
	}

	/**
	 * Plays a short wake-up (states 29 to 31) at 30 ms per frame, then switches to pendingState
	 * and clears it. State 31 starts from sleeping7 held for 500 ms, so a dog woken from deep
	 * sleep opens its eyes more slowly.
	 */
	void playWakeUp()
	{
		// 29-31: waking up, then go on with the pending state
		stateFrame++;
		frameDelay = 30;
		switch ( state )
		{
			case 29:
				switch ( stateFrame )
				{
					case 0:
						dogBitmap = loadFrame( "dog/fall_eye_same2.png" );
						break;
					case 1:
						dogBitmap = loadFrame( "dog/fall_eye_same1.png" );
						break;
					case 2:
						state = pendingState;
						pendingState = -1;
						stateFrame = -1;
						break;
					default:
						break;
				}
				break;
			case 30:
				switch ( stateFrame )
				{
					case 0:
						dogBitmap = loadFrame( "dog/eye_then_fall6.png" );
						break;
					case 1:
						dogBitmap = loadFrame( "dog/eye_then_fall3.png" );
						break;
					case 2:
						state = pendingState;
						pendingState = -1;
						stateFrame = -1;
						break;
					default:
						break;
				}
				break;
			case 31:
				switch ( stateFrame )
				{
					case 0:
						frameDelay = 500;
						dogBitmap = loadFrame( "dog/sleeping7.png" );
						break;
					case 1:
						dogBitmap = loadFrame( "dog/fall_eye_same2.png" );
						break;
					case 2:
						dogBitmap = loadFrame( "dog/fall_eye_same1.png" );
						break;
					case 3:
						state = pendingState;
						pendingState = -1;
						stateFrame = -1;
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Frees every bitmap and also clears the hit rectangles so they can be rebuilt for a new
	 * density or size. The frame path strings are kept, so updateState reloads the same frames
	 * lazily.
	 */
	private void recycleBitmaps()
	{
		poopSlotRects.clear();
		hitBoxes.clear();
		if ( dogBitmap != null )
		{

			dogBitmap.recycle();
			dogBitmap = null;
		}
		if ( bodyBitmap != null )
		{

			bodyBitmap.recycle();
			bodyBitmap = null;
		}
		if ( background != null )
		{
			background.recycle();
			background = null;
		}
		if ( bowlFront != null )
		{
			bowlFront.recycle();
			bowlFront = null;
		}
		if ( bowlBack != null )
		{
			bowlBack.recycle();
			bowlBack = null;
		}
		if ( pooBitmap != null )
		{
			pooBitmap.recycle();
			pooBitmap = null;
		}

		System.gc();
	}

	/**
	 * Writes hunger, poo and visibility state with a synchronous commit. Only the poo count is
	 * stored, not which slots hold poo, so positions are re-randomised when the values are read
	 * back.
	 */
	private void saveState()
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong( wallpaper.getString( R.string.hungryTimePrefs ), hungryTime );
		editor.putBoolean( wallpaper.getString( R.string.isHungryPrefs ), isHungry );
		editor.putLong( wallpaper.getString( R.string.pooTimeCDPrefs ), pooCooldown );
		editor.putLong( wallpaper.getString( R.string.lastVisibleTimePrefs ), lastVisibleTime );
		editor.putInt( wallpaper.getString( R.string.shitlevelPrefs ), poopCount );

		// Commit the edits!
		editor.commit();

	}

	/**
	 * Opened in onCreate; it is read by onSharedPreferenceChanged and written by saveState.
	 */
	private SharedPreferences	prefs;

	/**
	 * Handles any waiting tap, advances the timers and the state machine, then draws the scene.
	 * The draw order is poo, body, bowl back, dog, then bowl front over the dog.
	 */
	void updateAndDraw( Canvas c )
	{
		// check touch area
		if ( touchX > -1 && touchY > -1 )
		{
			// A tap is matched against the zones for the frame on screen, in this order: forehead,
			// chin left, chin right, left hand, right hand, nose. The first hit wins, and both
			// chin zones request 7.
			ScreenRects sr = hitBoxes.get( currentFrame );
			if ( sr != null && sr.getTopRect() != null && sr.getTopRect().contains( touchX, touchY ) )
			{
				pendingState = 6;
				changeState();
			}
			else if ( sr != null && sr.getLeftRect() != null && sr.getLeftRect().contains( touchX, touchY ) )
			{
				pendingState = 7;
				changeState();
			}
			else if ( sr != null && sr.getRightRect() != null && sr.getRightRect().contains( touchX, touchY ) )
			{
				pendingState = 7;
				changeState();
			}
			else if ( sr != null && sr.getLeftHandRect() != null && sr.getLeftHandRect().contains( touchX, touchY ) )
			{
				pendingState = 8;
				changeState();
			}
			else if ( sr != null && sr.getRightHandRect() != null && sr.getRightHandRect().contains( touchX, touchY ) )
			{
				pendingState = 9;
				changeState();
			}
			else if ( sr != null && sr.getBottomRect() != null && sr.getBottomRect().contains( touchX, touchY ) )
			{
				// Pat nose left or right
				int rand = (int)( Math.random() * 2 );
				if ( rand == 0 )
				{
					pendingState = 12;
				}
				else
				{
					pendingState = 13;
				}
				changeState();
			}
			else
			{
				// bowl or poo
				for ( int i = 0; i < poopSlotRects.size(); i++ )
				{
					if ( poopSlotRects.get( 0 ).contains( touchX, touchY ) )
					{

						if ( isHungry )
						{
							// Tapping the bowl while hungry refills an empty bowl to stage 3 and
							// requests eating; tapping it when not hungry gets a refusal.
							if ( foodStage == 0 )
							{
								foodStage = 3;
								bowlFront = loadBitmap( "dog/food3.png" );
							}
							pendingState = 32;
						}
						else
						{
							pendingState = 33;
						}
						changeState();
						break;
					}
					else if ( poopSlotRects.get( i ).contains( touchX, touchY ) )
					{
						// Rect index i maps to slot i - 1, so rect 1 is slot 0; an empty slot
						// ignores the tap.
						if ( pooSlots[i - 1] > 0 )
						{
							// Clearing a poo restarts the hourly poo timer, so the next poo is
							// an hour away.
							pooSlots[i - 1] = 0;
							poopCount--;
							pooCooldown = 1000 * 60 * 60;
							// poop cleaned;
							pendingState = 6;
							// Clamps the count so a mismatch between slots and count cannot push
							// it below zero.
							poopCount = poopCount < 0 ? 0 : poopCount;
							changeState();
						}
					}
				}
			}

			// Clearing the stored point makes each ACTION_DOWN act on exactly one frame.
			touchX = -1;
			touchY = -1;
		}

		// Timers run before the state update so hunger and new poo are already counted when
		// lastFrame chooses the next behaviour.
		updateTimers();

		updateState();
		// Poo is drawn only once buildHitBoxes has filled the slot rects, because their positions
		// come from those rects.
		if ( poopSlotRects.size() > 1 )
		{
			for ( int i = 0; i < pooSlots.length; i++ )
			{
				if ( pooSlots[i] > 0 )
				{
					RectF poopRect = poopSlotRects.get( i + 1 );
					if ( pooBitmap == null ) pooBitmap = loadBitmap( "dog/poo.png" );
					c.drawBitmap( pooBitmap, poopRect.left, poopRect.top, null );
				}
			}
		}

		if ( bodyBitmap != null )
			c.drawBitmap( bodyBitmap, centerX - ( bodyBitmap.getWidth() / 2 ), centerY - ( bodyBitmap.getHeight() / 2 )
					, null );
		if ( bowlBack != null )
			c.drawBitmap( bowlBack, centerX - ( bowlBack.getWidth() / 2 ), centerY - ( bowlBack.getHeight() / 2 )
					, null );
		if ( dogBitmap != null )
			c.drawBitmap( dogBitmap, centerX - ( dogBitmap.getWidth() / 2 ), centerY - ( dogBitmap.getHeight() / 2 )
					, null );
		// The bowl front is drawn after the dog so the dog's head appears to go into the bowl
		// while eating.
		if ( bowlFront != null )
			c.drawBitmap( bowlFront, centerX - ( bowlFront.getWidth() / 2 ), centerY - ( bowlFront.getHeight() / 2 )
					, null );
	}

	/**
	 * Measures the time since the last frame. A gap over 500 ms counts as 0, so a pause does not
	 * rush the timers and animations; long absences are handled with wall-clock time in
	 * onVisibilityChanged. For example, last 9960 and now 10000 gives 40 ms, but last 9000 gives
	 * 0.
	 */
	void updateFrameDelta()
	{
		long now = SystemClock.elapsedRealtime();
		if ( now - lastFrameTime > 500 )
		{
			lastFrameTime = now;
		}
		frameDelta = now - lastFrameTime;
		lastFrameTime = now;
	}

	/**
	 * Advances the animation by at most one step per frame. It loads missing bowl images first,
	 * then counts frameDelay down and, once it expires, runs the current state's step, which
	 * chooses the next bitmap and delay. Missing dog and body bitmaps are reloaded from their
	 * recorded paths at the end.
	 */
	void updateState()
	{
		if ( bowlBack == null ) bowlBack = loadBitmap( "dog/bowl_back.png" );
		if ( bowlFront == null )
		{
			// The bowl front shows the lit empty bowl or one of three food levels while hungry,
			// and the unlit bowl otherwise.
			if ( isHungry )
			{
				switch ( foodStage )
				{
					case 0:
						bowlFront = loadBitmap( "dog/bowl_front_on.png" );
						break;
					case 1:
						bowlFront = loadBitmap( "dog/food1.png" );
						break;
					case 2:
						bowlFront = loadBitmap( "dog/food2.png" );
						break;
					case 3:
						bowlFront = loadBitmap( "dog/food3.png" );
						break;
				}
			}
			else
			{
				bowlFront = loadBitmap( "dog/bowl_front_off.png" );
			}
		}

		frameDelay -= frameDelta;
		if ( frameDelay <= 0 )
		{

			switch ( state )
			{
				// The first frame after creation falls through into the rest-pose handling.
				case -1: // first frame
					state = 0;
				case 0: // back to the normal pose
					lastFrame();
					break;
				// State 1 steps through dl1–dl4 and back in 20 ms steps; at 25 fps each of those
				// frames stays up for one 40 ms frame. dl3 is held for 300 ms twice, and the swipe
				// ends in the rest pose.
				case 1: // swipe, left frames
					stateFrame++;
					frameDelay = 20;
					switch ( stateFrame )
					{
						case 0:
							dogBitmap = loadFrame( "dog/dl1.png" );

							break;
						case 1:
							dogBitmap = loadFrame( "dog/dl2.png" );

							break;
						case 2:
							dogBitmap = loadFrame( "dog/dl3.png" );

							break;
						case 3:
							dogBitmap = loadFrame( "dog/dl4.png" );

							break;
						case 4:
							dogBitmap = loadFrame( "dog/dl3.png" );
							frameDelay = 300;
							break;
						case 5:
							dogBitmap = loadFrame( "dog/dl4.png" );
							break;
						case 6:
							dogBitmap = loadFrame( "dog/dl3.png" );
							frameDelay = 300;
							break;
						case 7:
							dogBitmap = loadFrame( "dog/dl2.png" );

							break;
						case 8:
							dogBitmap = loadFrame( "dog/dl1.png" );
							state = 0;
							stateFrame = -1;
							break;
					}
					break;
				case 2: // swipe, right frames
					stateFrame++;
					frameDelay = 20;

					switch ( stateFrame )
					{
						case 0:
							dogBitmap = loadFrame( "dog/dr1.png" );

							break;
						case 1:
							dogBitmap = loadFrame( "dog/dr2.png" );

							break;
						case 2:
							dogBitmap = loadFrame( "dog/dr3.png" );

							break;
						case 3:
							dogBitmap = loadFrame( "dog/dr4.png" );

							break;
						case 4:
							dogBitmap = loadFrame( "dog/dr3.png" );
							frameDelay = 300;
							break;
						case 5:
							dogBitmap = loadFrame( "dog/dr4.png" );
							break;
						case 6:
							dogBitmap = loadFrame( "dog/dr3.png" );
							frameDelay = 300;
							break;
						case 7:
							dogBitmap = loadFrame( "dog/dr2.png" );

							break;
						case 8:
							dogBitmap = loadFrame( "dog/dr1.png" );
							state = 0;
							stateFrame = -1;
							break;
					}
					break;
				// State 3 alternates d2e1 and d2e2 once a second. The sleep check divides by that
				// 1000 ms delay, so the default 10000 ms passes when stateFrame reaches 10, on the
				// eleventh idle step.
				case 3: // idle
					frameDelay = 1000;
					stateFrame++;
					switch ( stateFrame % 2 )
					{
						case 0:
							dogBitmap = loadFrame( "dog/d2e1.png" );

							break;
						case 1:
							dogBitmap = loadFrame( "dog/d2e2.png" );

							break;
					}

					// Poo ends idling at once: the delay is zeroed so the upset state starts on
					// the next frame.
					if ( poopCount > 0 )
					{
						frameDelay = 0;
						state = 35;
					}
					else
					{
						if ( stateFrame >= fallAsleepTime / frameDelay )
						{
							stateFrame = -1;
							// Sleeping and falling are each picked half the time unless
							// sleepSuccess forces sleeping; a fall picks 23, 24 or 25 evenly.
							// Calling the step method here plays its frame 0 in this same step.
							int rand = (int)( Math.random() * 2 );
							if ( sleepSuccess ) rand = 0;
							switch ( rand )
							{
								case 0:
									state = 22;
									// fall sleep--sleep
									enterSleep();
									break;
								case 1:
									state = (int)( Math.random() * 3 ) + 23;
									// fall sleep--fall
									enterFall();
									break;
							}
						}
					}
					break;
				// State 4 finishes a left swipe and then runs the queued request; state 5 does the
				// same on the right.
				case 4: // back from the left frames
					stateFrame++;
					frameDelay = 20;
					switch ( stateFrame )
					{
						case 0:
							dogBitmap = loadFrame( "dog/dl3.png" );

							break;
						case 1:
							dogBitmap = loadFrame( "dog/dl2.png" );

							break;
						case 2:
							dogBitmap = loadFrame( "dog/dl1.png" );

							break;
						case 3:
							state = pendingState;
							pendingState = -1;
							stateFrame = -1;
							break;
					}
					break;
				case 5: // back from the right frames
					stateFrame++;
					frameDelay = 20;
					switch ( stateFrame )
					{
						case 0:
							dogBitmap = loadFrame( "dog/dr3.png" );

							break;
						case 1:
							dogBitmap = loadFrame( "dog/dr2.png" );

							break;
						case 2:
							dogBitmap = loadFrame( "dog/dr1.png" );

							break;
						case 3:
							state = pendingState;
							pendingState = -1;
							stateFrame = -1;
							break;
					}
					break;
				// State 6 is a single step: dh1 is held for 1000 ms, then lastFrame chooses the
				// next behaviour.
				case 6: // forehead pat
					stateFrame++;
					frameDelay = 1000;
					switch ( stateFrame )
					{
						case 0:
							dogBitmap = loadFrame( "dog/dh1.png" );
							state = 0;
							stateFrame = -1;
							break;
					}
					break;
				// The crying frame leads back to the rest pose, or straight to the upset state if
				// any poo is present.
				case 7: // chin poke
					stateFrame++;
					frameDelay = 1000;
					switch ( stateFrame )
					{
						case 0:
							dogBitmap = loadFrame( "dog/dcry1.png" );
							if ( poopCount == 0 )
							{
								state = 0;
							}
							else
							{
								state = 35;
							}
							stateFrame = -1;
							break;
					}
					break;
				// State 8 raises the left paw for 150 ms, holds it for 500 ms, then lowers it;
				// lastFrame later restores body_normal.
				case 8: // touch left hand
					stateFrame++;
					frameDelay = 150;
					switch ( stateFrame )
					{
						case 0:
							dogBitmap = loadFrame( "dog/d0.png" );
							bodyBitmap = loadBodyFrame( "dog/body_left_hand1.png" );
							break;
						case 1:
							frameDelay = 500;
							bodyBitmap = loadBodyFrame( "dog/body_left_hand2.png" );
							break;
						case 2:
							bodyBitmap = loadBodyFrame( "dog/body_left_hand1.png" );
							frameDelay = 50;
							state = 0;
							stateFrame = -1;
							break;
					}
					break;
				case 9: // touch right hand
					stateFrame++;
					frameDelay = 150;
					switch ( stateFrame )
					{
						case 0:
							dogBitmap = loadFrame( "dog/d0.png" );
							bodyBitmap = loadBodyFrame( "dog/body_right_hand1.png" );
							break;
						case 1:
							frameDelay = 500;
							bodyBitmap = loadBodyFrame( "dog/body_right_hand2.png" );
							break;
						case 2:
							bodyBitmap = loadBodyFrame( "dog/body_right_hand1.png" );
							frameDelay = 50;
							state = 0;
							stateFrame = -1;
							break;
					}

					break;
				// States 10 and 11 finish an interrupted paw touch, restore the normal body, and
				// switch to the queued request.
				case 10: // hand left
					stateFrame++;
					frameDelay = 50;
					switch ( stateFrame )
					{
						case 0:
							dogBitmap = loadFrame( "dog/d0.png" );
							bodyBitmap = loadBodyFrame( "dog/body_left_hand1.png" );
							break;
						case 1:
							bodyBitmap = loadBodyFrame( "dog/body_normal.png" );
							state = pendingState;
							pendingState = -1;
							stateFrame = -1;
							break;
					}
					break;

				case 11: // hand right
					stateFrame++;
					frameDelay = 50;
					switch ( stateFrame )
					{
						case 0:
							dogBitmap = loadFrame( "dog/d0.png" );
							bodyBitmap = loadBodyFrame( "dog/body_right_hand1.png" );
							break;
						case 1:
							bodyBitmap = loadBodyFrame( "dog/body_normal.png" );
							state = pendingState;
							pendingState = -1;
							stateFrame = -1;
							break;
					}
					break;
				// States 12 and 13 play the nose animation in opposite directions: 50 ms, 200 ms,
				// 200 ms, 50 ms, then back to rest.
				case 12: // nose tap, left first

					stateFrame++;
					frameDelay = 50;
					switch ( stateFrame )
					{
						case 0:
							dogBitmap = loadFrame( "dog/d2e1.png" );

							break;
						case 1:
							dogBitmap = loadFrame( "dog/dtnl.png" );
							frameDelay = 200;
							break;
						case 2:
							dogBitmap = loadFrame( "dog/dtnr.png" );
							frameDelay = 200;
							break;
						case 3:
							dogBitmap = loadFrame( "dog/d2e1.png" );

							break;
						case 4:
							state = 0;
							stateFrame = -1;
							break;
					}
					break;
				case 13: // nose tap, right first

					stateFrame++;
					frameDelay = 50;
					switch ( stateFrame )
					{
						case 0:
							dogBitmap = loadFrame( "dog/d2e1.png" );

							break;
						case 1:
							dogBitmap = loadFrame( "dog/dtnr.png" );
							frameDelay = 200;
							break;
						case 2:
							dogBitmap = loadFrame( "dog/dtnl.png" );
							frameDelay = 200;
							break;
						case 3:
							dogBitmap = loadFrame( "dog/d2e1.png" );

							break;
						case 4:
							state = 0;
							stateFrame = -1;
							break;
					}
					break;
				// State 14 finishes an interrupted nose tap with one d2e1 frame, then switches to
				// the queued request.
				case 14:
					stateFrame++;
					frameDelay = 50;
					switch ( stateFrame )
					{
						case 0:
							dogBitmap = loadFrame( "dog/d2e1.png" );

							break;
						case 1:
							state = pendingState;
							pendingState = -1;
							stateFrame = -1;
							break;
					}
					break;
				case 21: // fall sleep--sleep
				case 22:
					enterSleep();
					break;
				case 23: // fall sleep --falling

				case 24:
				case 25:
					enterFall();
					break;
				case 29:
					playWakeUp();
					break;
				case 30:
					playWakeUp();
					break;
				case 31: // wake up dog
					playWakeUp();
					break;
				// Eating lasts 500 ms per frame. Frames 0–3 lead in, and from frame 4 deat0 and
				// deat1 alternate. At frames 6, 9 and 12 the bowl drops a level; from 3 food that
				// shows food2, then food1, then the empty bowl. Reaching empty sets frame 98 so
				// the next step is the finishing frame 99.
				case 32: // eat
					stateFrame++;
					frameDelay = 500;

					switch ( stateFrame )
					{
						case 0:
							dogBitmap = loadFrame( "dog/dhungry1.png" );
							break;
						case 1:
							dogBitmap = loadFrame( "dog/dhungry2.png" );
							break;
						case 2:
							dogBitmap = loadFrame( "dog/dh1.png" );
							break;
						case 3:
							frameDelay = 100;
							dogBitmap = loadFrame( "dog/dgoeat.png" );
							if ( !bodyFrame.equals( "dog/body_fall.png" ) ) bodyBitmap = loadBodyFrame( "dog/body_fall.png" );
							break;
						// Finishing a meal clears hunger, queues one extra poo, and hands over to
						// the forehead pat. The next hunger delay shrinks with each meal: 10, 5,
						// 2.5 and 1 minute, then 30 s. The extra poo follows after 5, 2.5 and 1
						// minute, then 30 s and 15 s.
						case 99:
							frameDelay = 100;
							dogBitmap = loadFrame( "dog/dgoeat.png" );
							foodStage = 0;
							state = 6;
							stateFrame = -1;
							isHungry = false;
							bowlFrontLoaded = false;
							secondPooPending = true;
							switch ( timesFed )
							{
								case 0:
									hungryTime = 1000 * 60 * 10;
									secondPooCooldown = 1000 * 60 * 5;
									break;
								case 1:
									hungryTime = 1000 * 60 * 5;
									secondPooCooldown = (long)( 1000 * 60 * 2.5f );
									break;
								case 2:
									// The float multiply gives 150000 ms; the cast back to long
									// keeps the exact value.
									hungryTime = (long)( 1000 * 60 * 2.5f );
									secondPooCooldown = 1000 * 60 * 1;
									break;
								case 3:
									hungryTime = 1000 * 60 * 1;
									secondPooCooldown = 1000 * 30;
									break;
								default:
									hungryTime = 1000 * 30;
									secondPooCooldown = 1000 * 15;
									break;
							}
							timesFed++;
							bowlFront = loadBitmap( "dog/bowl_front_off.png" );
							break;
						default:
							switch ( stateFrame % 2 )
							{
								case 0:
									dogBitmap = loadFrame( "dog/deat0.png" );
									break;
								case 1:
									dogBitmap = loadFrame( "dog/deat1.png" );
									break;
							}
							if ( stateFrame % 3 == 0 )
							{
								foodStage--;
								switch ( foodStage )
								{
									// Any stage of 0 or less means the bowl is empty.
									default:
										// bowl is empty, finish eating on the next frame
										stateFrame = 98;
										bowlFront = loadBitmap( "dog/bowl_front_on.png" );
										break;
									case 1:
										bowlFront = loadBitmap( "dog/food1.png" );
										break;
									case 2:
										bowlFront = loadBitmap( "dog/food2.png" );
										break;
									case 3:
										break;

								}

							}
							break;
					}
					break;
				// State 33 shakes the head with dnoleft, then dnoright, each for 500 ms, and
				// returns to rest.
				case 33: // refuse
					stateFrame++;
					frameDelay = 500;
					switch ( stateFrame )
					{
						case 0:
							dogBitmap = loadFrame( "dog/dnoleft.png" );
							break;
						case 1:
							dogBitmap = loadFrame( "dog/dnoright.png" );
							break;
						case 2:
							state = 0;
							stateFrame = -1;
							break;
					}
					break;
				// State 34 shows dgoeat for 100 ms, then switches to the state stored in
				// pendingState.
				case 34: // stop eating
					stateFrame++;
					frameDelay = 100;

					switch ( stateFrame )
					{
						case 0:
							dogBitmap = loadFrame( "dog/dgoeat.png" );
							break;
						case 1:
							state = pendingState;
							stateFrame = -1;
							break;
					}
					break;
				// The dog stays upset, one dupset frame per second. With 3 or more poos it stays
				// until poo is cleaned. With fewer, it falls asleep after the same idle time as
				// state 3, and a hungry dog with food switches to eating first.
				case 35: // poop/upset
					stateFrame++;
					frameDelay = 1000;

					dogBitmap = loadFrame( "dog/dupset.png" );

					if ( poopCount >= 3 )
					{
						// stay poop
					}
					else
					{
						if ( stateFrame >= fallAsleepTime / frameDelay )
						{
							stateFrame = -1;
							int rand = (int)( Math.random() * 2 );
							switch ( rand )
							{
								case 0:
									state = 22;
									// fall sleep--sleep
									enterSleep();
									break;
								case 1:
									state = (int)( Math.random() * 3 ) + 23;
									// fall sleep--fall
									enterFall();
									break;
							}
						}
						else
						{
							if ( foodStage > 0 && isHungry )
							{
								state = 32; // eat
								stateFrame = -1;
								frameDelay = 200;
							}

						}
					}
					break;
				// The hungry cycle is dhungry1, dhungry2, then d0 twice, 500 ms each. Because the
				// sleep check divides by 500 ms, the default 10000 ms allows 20 steps before
				// sleep.
				case 36: // hungry, bowl empty
					stateFrame++;
					frameDelay = 500;
					switch ( stateFrame % 4 )
					{
						case 0:
							dogBitmap = loadFrame( "dog/dhungry1.png" );
							break;
						case 1:
							dogBitmap = loadFrame( "dog/dhungry2.png" );
							break;
						case 2:
						case 3:
							dogBitmap = loadFrame( "dog/d0.png" );
							break;
					}

					if ( poopCount > 0 )
					{
						frameDelay = 200;
						state = 35;
					}
					else
					{
						if ( stateFrame >= fallAsleepTime / frameDelay )
						{
							stateFrame = -1;
							int rand = (int)( Math.random() * 2 );
							switch ( rand )
							{
								case 0:
									state = 22;
									// fall sleep--sleep
									enterSleep();
									break;
								case 1:
									state = (int)( Math.random() * 3 ) + 23;
									// fall sleep--fall
									enterFall();
									break;
							}
						}
					}
					break;
			}
		}

		// Restores images freed by recycleBitmaps from the recorded paths.
		if ( bodyBitmap == null )
		{
			bodyBitmap = loadBitmap( bodyFrame );
		}

		if ( dogBitmap == null )
		{
			dogBitmap = loadBitmap( currentFrame );
		}
	}

	/**
	 * Runs once per frame with frameDelta. It handles the feeding-count reset, the onset of
	 * hunger, the hourly poo and the extra poo after a meal.
	 */
	void updateTimers()
	{
		if ( resetTimerActive )
		{
			resetTimer -= frameDelta;
			if ( resetTimer <= 0 )
			{
				timesFed = 0;
				resetTimerActive = false;
			}
		}

		if ( hungryTime <= 0 )
		{
			isHungry = true;
			if ( !bowlFrontLoaded )
			{
				bowlFront = loadBitmap( "dog/bowl_front_on.png" );
				bowlFrontLoaded = true;
			}

			// While hungry the reset timer is pinned at 12 minutes, so timesFed returns to 0 only
			// after 12 minutes of counted frame time pass between a meal and the next hunger.
			resetTimerActive = true;
			resetTimer = 1000 * 60 * 12;
		}
		else
			hungryTime -= frameDelta;

		pooCooldown -= frameDelta;
		// When the hourly cooldown expires with a free slot, one poo goes into a random empty
		// slot; the loop retries random indexes until it lands on an empty one.
		if ( pooCooldown <= 0 && poopCount < pooSlots.length )
		{
			int randSlot = 0;
			do
			{
				randSlot = (int)( Math.random() * pooSlots.length );
			}
			while ( pooSlots[randSlot] > 0 );
			poopCount++;
			pooSlots[randSlot] = 1;
		}
		// The cooldown restarts at an hour whether or not a poo was placed, so a full screen does
		// not trigger one every frame.
		if ( pooCooldown <= 0 ) pooCooldown = 1000 * 60 * 60;

		// The extra poo from a meal fires once; if all slots are full it stays pending until one
		// is cleaned.
		if ( secondPooPending )
		{
			secondPooCooldown -= frameDelta;
			if ( secondPooCooldown <= 0 && poopCount < pooSlots.length )
			{
				int randSlot = 0;
				do
				{
					randSlot = (int)( Math.random() * pooSlots.length );
				}
				while ( pooSlots[randSlot] > 0 );
				poopCount++;
				pooSlots[randSlot] = 1;
				secondPooPending = false;
			}
		}
	}

	@Override
	public void onCreate( SurfaceHolder surfaceHolder )
	{
		super.onCreate( surfaceHolder );
		// Without this the engine receives no MotionEvents, and onTouchEvent never records taps.
		setTouchEventsEnabled( true );
		prefs = wallpaper.getSharedPreferences( "sleepySetting", Context.MODE_PRIVATE );
		prefs.registerOnSharedPreferenceChangeListener( this );
		// A null key still reloads every value, so the first load and later changes share one
		// path.
		onSharedPreferenceChanged( prefs, null );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Frame callbacks are stopped before the state is saved so no frame runs on a destroyed
		// engine.
		wallpaper.handler.removeCallbacks( frameCallback );
		prefs.unregisterOnSharedPreferenceChangeListener( this );
		saveState();
	}

	@Override
	public void onOffsetsChanged( float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset,
			int yPixelOffset )
	{

		// Rounds the offset to two decimals so tiny changes do not start swipes; for example 0.333
		// becomes 0.33.
		xOffset = (float)Math.round( xOffset * 100 ) / 100;
		if ( lastOffset == -1 )
		{
			lastOffset = xOffset;
		}
		else
		{
			// A rising offset starts the left-frame swipe (1) and a falling one starts the
			// right-frame swipe (2). From rest, idle or pat the swipe starts directly; an ongoing
			// swipe ignores the event; any other state queues it through changeState.
			if ( lastOffset < xOffset )
			{
				switch ( state )
				{
					case 0:
					case 3:
					case 6:
						state = 1;
						stateFrame = -1;
						frameDelay = 0;
						break;
					case 1:
						break;
					case 2:
						break;
					default:
						pendingState = 1;
						changeState();
						break;
				}
			}
			else if ( lastOffset > xOffset )
			{
				switch ( state )
				{
					case 0:
					case 3:
					case 6:
						state = 2;
						stateFrame = -1;
						frameDelay = 0;
						break;
					case 1:
						break;
					case 2:
						break;
					default:
						pendingState = 2;
						changeState();
						break;
				}

			}
			lastOffset = xOffset;
		}
		// Redraws straight away so the swipe shows without waiting for the next scheduled frame.
		drawFrame();
	}

	@Override
	public void onSharedPreferenceChanged( SharedPreferences prefs, String key )
	{
		// The setting is in seconds, so "10" gives 10000 ms; a value that is not an integer makes
		// Integer.parseInt throw NumberFormatException.
		fallAsleepTime = Integer.parseInt( prefs.getString( wallpaper.getString( R.string.fallasleepTimePrefs ), "10" ) ) * 1000;
		hungryTime = prefs.getLong( wallpaper.getString( R.string.hungryTimePrefs ), 0 );
		// With nothing stored, hungryTime 0 and isHungry true make the dog hungry on first run.
		isHungry = prefs.getBoolean( wallpaper.getString( R.string.isHungryPrefs ), true );
		lastVisibleTime = prefs.getLong( wallpaper.getString( R.string.lastVisibleTimePrefs ), 0 );
		pooCooldown = prefs.getLong( wallpaper.getString( R.string.pooTimeCDPrefs ), 1000 * 60 * 60 );
		noWakeAuto = prefs.getBoolean( wallpaper.getString( R.string.sleepNoWakeAutoPrefs ), false );
		sleepSuccess = prefs.getBoolean( wallpaper.getString( R.string.sleepsuccessPrefs ), false );

		int shitLevel = prefs.getInt( wallpaper.getString( R.string.shitlevelPrefs ), 0 );
		// The count can only rise here: the larger of the stored and current counts is kept.
		shitLevel = Math.max( poopCount, shitLevel );
		poopCount = Math.max( poopCount, shitLevel );
		int randSlot = 0;
		// Slots are cleared and refilled at random positions to match the count.
		for ( int i = 0; i < pooSlots.length; i++ )
		{
			pooSlots[i] = 0;
		}
		if ( shitLevel > 0 )
		{
			do
			{
				randSlot = (int)( Math.random() * pooSlots.length );
				if ( pooSlots[randSlot] == 0 )
				{
					pooSlots[randSlot] = 1;
					shitLevel--;
				}
			}
			while ( shitLevel > 0 );
		}
	}

	@Override
	public void onSurfaceChanged( SurfaceHolder holder, int format, int width, int height )
	{
		super.onSurfaceChanged( holder, format, width, height );
		// Centres are kept as floats so odd sizes centre on half pixels.
		centerX = (float)( width / 2.0 );
		centerY = (float)( height / 2.0 );
		surfaceWidth = width;
		surfaceHeight = height;

		// The first folder whose bounds fit the surface wins. For example, 480x800 misses w240 and
		// w320 and gets w480. A larger surface matches no branch and keeps the folder already set,
		// which is empty at first.
		if ( ( surfaceWidth <= 240 && surfaceHeight <= 432 ) || ( surfaceWidth <= 480 && surfaceHeight <= 320 ) )
			densityFolder = "w240/";
		else if ( ( surfaceWidth <= 320 && surfaceHeight <= 480 ) || ( surfaceWidth <= 1024 && surfaceHeight <= 600 ) )
			densityFolder = "w320/";
		else if ( ( surfaceWidth <= 600 && surfaceHeight <= 1024 ) || ( surfaceWidth <= 1280 && surfaceHeight <= 800 ) )
			densityFolder = "w480/";
		else if ( ( surfaceWidth <= 800 && surfaceHeight <= 1280 ) )
			densityFolder = "w800/";
		if ( detectArea == null ) detectArea = new Rect();

		// detect_area gives the dog's touch region size; it is centred on the surface, and its top
		// and left anchor every hit rectangle.
		Bitmap bmp = loadBitmap( "dog/detect_area.png" );

		detectArea.top = (int)( centerY - ( bmp.getHeight() / 2 ) );
		detectArea.bottom = (int)( centerY + ( bmp.getHeight() / 2 ) );
		detectArea.left = (int)( centerX - ( bmp.getWidth() / 2 ) );
		detectArea.right = (int)( centerY + ( bmp.getWidth() / 2 ) );

		// The background follows the same first-fit pattern. 480x800 gets bg/640_1024.png, and
		// anything too large for every branch, such as 1080x1920, gets bg/1280_800.png.
		if ( surfaceWidth <= 320 && surfaceHeight <= 480 )
		{
			backgroundPath = "bg/320_480.png";
		}
		else if ( surfaceWidth <= 480 && surfaceHeight <= 320 )
		{
			backgroundPath = "bg/480_320.png";
		}
		else if ( surfaceWidth <= 1024 && surfaceHeight <= 640 )
		{
			backgroundPath = "bg/1024_640.png";
		}
		else if ( surfaceWidth <= 640 && surfaceHeight <= 1024 )
		{
			backgroundPath = "bg/640_1024.png";
		}
		else if ( surfaceWidth <= 800 && surfaceHeight <= 1280 )
		{
			backgroundPath = "bg/800_1280.png";
		}
		else
		{
			backgroundPath = "bg/1280_800.png";
		}

		// The new size needs images from the new density folder, so everything is freed, the
		// current animation step runs at once, and one frame is drawn.
		frameDelay = 0;
		recycleBitmaps();
		drawFrame();
	}

	@Override
	public void onSurfaceCreated( SurfaceHolder holder )
	{
		super.onSurfaceCreated( holder );

	}

	@Override
	public void onSurfaceDestroyed( SurfaceHolder surfaceHolder )
	{
		// Holding drawLock keeps this from running during the locked part of drawFrame; clearing
		// visible stops drawFrame from reposting.
		synchronized ( drawLock )
		{
			visible = false;

			wallpaper.handler.removeCallbacks( frameCallback );
		}
		super.onSurfaceDestroyed( surfaceHolder );
	}

	@Override
	public void onTouchEvent( MotionEvent me )
	{
		// Only the press position is stored; moves and releases are ignored, and the press is
		// handled on the next frame.
		if ( me.getAction() == MotionEvent.ACTION_DOWN )
		{
			touchX = me.getX();
			touchY = me.getY();
		}
		else if ( me.getAction() == MotionEvent.ACTION_MOVE )
		{
		}
		else if ( me.getAction() == MotionEvent.ACTION_UP )
		{
		}
		super.onTouchEvent( me );
	}

	@Override
	public void onVisibilityChanged( boolean v )
	{
		visible = v;
		if ( visible )
		{
			// Builds the touch zones if they are missing. This has no effect until a frame has
			// loaded dogBitmap.
			buildHitBoxes();

			// Resetting the frame clock makes the first visible frame's delta small instead of
			// counting the hidden time.
			lastFrameTime = SystemClock.elapsedRealtime();

			if ( wallpaper.created )
			{

				// When the service's created flag is set, all four slots are filled once and the
				// flag is cleared.
				poopCount = pooSlots.length;
				Arrays.fill( pooSlots, 1 );
				wallpaper.created = false;
			}

			long now = System.currentTimeMillis();
			// Time away is wall-clock based. Each full hour adds one poo, capped at four, and the
			// remainder is taken off the poo timers. For example, 2.5 hours away with 1 poo gives
			// hourDelta 2 and 3 poos, and the leftover 1800000 ms is subtracted from both
			// cooldowns.
			if ( lastVisibleTime > 0 && lastVisibleTime < now )
			{
				long timeDelta = now - lastVisibleTime;
				// Hunger only counts down while positive; a dog already hungry stays hungry.
				if ( hungryTime > 0 )
				{
					hungryTime -= timeDelta;
				}

				int hourDelta = (int)FloatMath.floor( timeDelta / 3600000f );
				if ( hourDelta > 0 )
				{
					int shitLevel = hourDelta + poopCount;
					if ( shitLevel > pooSlots.length ) shitLevel = pooSlots.length;
					int randSlot = 0;
					for ( int i = 0; i < pooSlots.length; i++ )
					{
						pooSlots[i] = 0;
					}
					poopCount = shitLevel;
					if ( shitLevel > 0 )
					{
						do
						{
							randSlot = (int)( Math.random() * pooSlots.length );
							if ( pooSlots[randSlot] == 0 )
							{
								pooSlots[randSlot] = 1;
								shitLevel--;
							}
						}
						while ( shitLevel > 0 );
					}
				}
				pooCooldown -= timeDelta % ( 1000 * 60 * 60 );
				secondPooCooldown -= timeDelta % ( 1000 * 60 * 60 );
			}

			drawFrame();
		}
		else
		{
			// Hiding stores the time, stops the frame loop and frees bitmaps. A partly eaten bowl
			// (stage 1 or 2) becomes empty, while a full bowl is kept.
			lastVisibleTime = System.currentTimeMillis();
			wallpaper.handler.removeCallbacks( frameCallback );
			recycleBitmaps();
			if ( foodStage > 0 && foodStage < 3 ) foodStage = 0;
			// Unregistering around the save keeps this listener from reloading the values just
			// written and reshuffling the poo slots.
			prefs.unregisterOnSharedPreferenceChangeListener( this );
			saveState();
			prefs.registerOnSharedPreferenceChangeListener( this );
		}
	}
}
