/*
 * Embeds a Crosswalk web view that plays an HTML game, served from the app's files directory by a
 * local web server on port 8080, and relays messages between that page and native code. CreateView
 * fixes the URL and size, adds a full-screen RelativeLayout and starts the server, then LoadGame
 * builds the view and shows a logo and spinner until the first frame document loads, when ShowGame
 * swaps them for the game. All state lives in static fields, and most methods post their work to
 * the UI thread, so that work runs in call order. Page messages reach nativeJSCallBack, while
 * SetSlotMachineConfig, SetVolume and PostMessagesToRSMachine push script into the page;
 * DestroyView, onPause and Reload tear the view down or rebuild it.
 */
package com.calnolin.bestbetvideopoker;

import android.graphics.Color;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bradaza.cywjavalib.CYWActivity;
import com.bradaza.cywjavalib.CYWUtil;

import java.io.UnsupportedEncodingException;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class SpinScreen
{

	/**
	 * Null until LoadGame's UI task creates it and again after RemoveGame destroys it; most
	 * methods skip their work while it is null.
	 */
	static XWalkView mXWalkView;
	/**
	 * Set by CreateView and read by LoadGame, so Reload loads the same address again.
	 */
	static String URL = "";
	static SimpleWebServer mWebServer;
	/**
	 * Full-screen container added to the activity by CreateView; LoadGame, ShowLoader and
	 * DestroyView do nothing while it is null.
	 */
	static RelativeLayout layout;
	/**
	 * Shared by the game view and the logo: MaximumWidth by MaximumHeight, aligned to the parent's
	 * bottom and centred horizontally.
	 */
	static RelativeLayout.LayoutParams childParams;
	/**
	 * Keeps ShowGame to one call per load, since onDocumentLoadedInFrame can fire once for each
	 * frame.
	 */
	static boolean gameShown;
	static int Width;
	static int Height;

	/**
	 * Exposed to page script as "interOps"; the script injected in LoadGame calls Callback with
	 * each message the page receives from its own origin.
	 */
	static class SpinJavaScriptInterface
	{
		@JavascriptInterface
		public void Callback( String message )
		{
			Log.i( "MyJavaScriptInterface" , message );
			JSCallBack( message );
		}
	}

	public static native void nativeJSCallBack(String jsResult) ;
	/**
	 * Posts to the UI thread, so the native handler runs there whatever thread the bridge call
	 * arrives on.
	 */
	private static void JSCallBack(final String jsResult )
	{
		CYWActivity mActivity = (CYWActivity)CYWUtil.GetInstance().GetContext();
		mActivity.runOnUiThread( new Runnable() {
			public void run() { nativeJSCallBack(jsResult) ; }  });
	}

	public static native void nativeGameLoaded();
	/**
	 * Called only from ShowGame, after the game view has been added to the layout.
	 */
	private static void GameLoaded()
	{
		CYWActivity mActivity = (CYWActivity)CYWUtil.GetInstance().GetContext();
		mActivity.runOnUiThread( new Runnable() {
			public void run() { nativeGameLoaded();

			}  });
	}
	


	public static void CreateView( String url , int MaximumWidth , int MaximumHeight )
	{
		// Root directory served by the web server, which ShowGame's page is loaded from through
		// localhost.
		final String assetPath = CYWUtil.GetInstance().GetContext().getFilesDir().getAbsolutePath() + "/SPINGAMES/";
		Log.i( "SpinGames" , "Base  : " + assetPath );
		Log.i( "SpinGames" , "URL : " + url );

		final String start = "http://localhost:8080/R7HTML/index.html?";

		// The query after the prefix is encoded as one string, e.g. "game=a b&x=1" becomes
		// "game%3Da+b%26x%3D1", so it reaches the page as a single value; other URLs are used
		// unchanged.
		if ( url.startsWith( start ) )
		{
			String first = url.replace( start , "" );
			String encoded = first;
			try
			{
				encoded = java.net.URLEncoder.encode( first , "utf-8" );
			}
			catch ( UnsupportedEncodingException e )
			{
				// On failure, encoded keeps the unencoded query.
				e.printStackTrace();
			}
			URL = start + encoded;
		}
		else
		{
			URL = url;
		}

		Log.i( "SpinGames" , "ENCODED URL : " + URL );

		Width = MaximumWidth;
		Height = MaximumHeight;

		// Built on the calling thread before any UI task runs, so ShowLoader and ShowGame can use
		// it.
		childParams = new RelativeLayout.LayoutParams( MaximumWidth , MaximumHeight );
		childParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
		childParams.addRule( RelativeLayout.CENTER_HORIZONTAL );

		CYWActivity mActivity = (CYWActivity)CYWUtil.GetInstance().GetContext();
		// LoadGame's UI task is queued after this one, or on the UI thread both run at once in
		// order, so layout already exists when LoadGame checks it.
		mActivity.runOnUiThread( new Runnable() {
			public void run() {

				layout = new RelativeLayout( CYWUtil.GetInstance().GetContext() );
				RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT , RelativeLayout.LayoutParams.MATCH_PARENT );
				mActivity.addContentView( layout , layoutParam );

				// Create and start the Web Server
				mWebServer = new SimpleWebServer( 8080 , assetPath );
				mWebServer.start();

			}  });

		LoadGame();
	}

	private static void ShowGame()
	{
		if( mXWalkView == null )
			return;

		if( layout != null )
		{
			layout.addView( mXWalkView , childParams );
			GameLoaded();
		}
	}

	/**
	 * Does nothing without a layout or when a view already exists, so a second call before
	 * RemoveGame leaves the current game in place.
	 */
	public static void LoadGame()
	{	
		CYWActivity mActivity = (CYWActivity)CYWUtil.GetInstance().GetContext();			
		mActivity.runOnUiThread( new Runnable() {
			public void run() {

				if( layout == null )
					return;

				if( mXWalkView != null )
					return;

				Log.i( "SpinGames" , "Load game called with URL : " + URL );

				mXWalkView = new XWalkView( CYWUtil.GetInstance().GetContext() );

				SpinJavaScriptInterface sjsi = new SpinJavaScriptInterface();
				mXWalkView.addJavascriptInterface( sjsi , "interOps" );

				mXWalkView.load(URL , null );
				mXWalkView.setBackgroundColor( Color.TRANSPARENT );

				// ShowLoader queues behind this task; resetting gameShown lets the next
				// frame-document load show the game.
				ShowLoader();
				gameShown = false;

				mXWalkView.setResourceClient( new XWalkResourceClient( mXWalkView ) {
					@Override
					public void onLoadFinished( XWalkView view , String url ) {
						// The injected script forwards window messages from the page's own origin
						// to Callback through the "interOps" bridge. Messages from other origins
						// are dropped. This hook fires per resource, so the flag on window keeps
						// it to one listener per page.
						String myjs = "javascript:(" +
								"function () {" +
								"if (window.interOpsListening) return; window.interOpsListening = true; " +
								"function createURL(event) {" +
								" if (event.origin !== window.location.origin) return;" +
								" window.interOps.Callback(event.data); } " +
								"window.addEventListener('message', createURL , false);  } " +
								")     (                 )";

						// Runs after every finished load; the flag set on window stops the
						// listener being added twice.
						mXWalkView.load( myjs , null);  

						super.onLoadFinished( view , url );
					}

					public void onDocumentLoadedInFrame( 
							XWalkView view ,
							long frameId 
							)
					{
						// The first document finished in any frame hides the loader and adds the
						// game; later frames only pass through to super.
						if(!gameShown)
						{
							gameShown = true;
							HideLoader();
							ShowGame();
						}

						super.onDocumentLoadedInFrame( view , frameId );
					}

					@Override
					public void onReceivedLoadError( XWalkView view , int errorCode , String description , String failingUrl )
					{
						Log.i( "View Load Error" , "onReceivedLoadError - errorCode, description, failingUrl : " + errorCode + ", " + description + ", " + failingUrl );
						super.onReceivedLoadError( view , errorCode , description , failingUrl );
					}


				}  );

			} 
		} );
	}

	private static void RemoveGame()
	{
		// Cleared at once on the calling thread, before the queued teardown runs.
		gameShown = false;

		CYWActivity mActivity = (CYWActivity)CYWUtil.GetInstance().GetContext();			
		mActivity.runOnUiThread( new Runnable() {
			public void run() {	

				if( mXWalkView == null )
					return;

				if( layout == null )
					return;

				// Removes everything in the container, including a logo and spinner still showing.
				layout.removeAllViews();
				mXWalkView.setSoundEffectsEnabled( false );

				mXWalkView.clearCache( true );

				mXWalkView.removeAllViews();

				mXWalkView.onDestroy();
				mXWalkView = null;

				System.gc();
			} 
		} );

	}

	static ImageView logo;
	static ProgressBar spinner;

	/**
	 * The logo and spinner are created once and reused until HideLoader clears them. With
	 * childParams.height 1000 the spinner is 100 by 100, centred horizontally and 850 pixels below
	 * the layout's top.
	 */
	private static void ShowLoader()
	{
		CYWActivity mActivity = (CYWActivity)CYWUtil.GetInstance().GetContext();			
		mActivity.runOnUiThread( new Runnable() {
			public void run() 
			{	
				if( layout == null )
					return;

				if( logo == null )
				{
					logo = new ImageView( CYWUtil.GetInstance().GetContext() );
					logo.setImageResource( R.drawable.logo );
				}

				if( spinner == null )
				{
					spinner = new ProgressBar( CYWUtil.GetInstance().GetContext() , null , android.R.attr.progressBarStyle );
					spinner.getIndeterminateDrawable().setColorFilter( Color.YELLOW , android.graphics.PorterDuff.Mode.MULTIPLY );
				}

				// The logo uses the game's size and placement, so it fills the area the game will
				// take.
				layout.addView( logo , childParams);

				RelativeLayout.LayoutParams spinnerParams  = new RelativeLayout.LayoutParams( childParams.height / 10 ,  childParams.height / 10 );  
				spinnerParams.addRule( RelativeLayout.CENTER_HORIZONTAL );
				spinnerParams.topMargin = (int)( childParams.height * 0.85 );

				layout.addView( spinner , spinnerParams);	
			} 
		} );
	}

	private static void HideLoader()
	{
		CYWActivity mActivity = (CYWActivity)CYWUtil.GetInstance().GetContext();			
		mActivity.runOnUiThread( new Runnable() {
			public void run() {	

				if( layout == null )
					return;

				if( logo != null )
					layout.removeView( logo );

				if( spinner != null )
					layout.removeView( spinner );
			} 
		} );

		// Cleared so the next ShowLoader builds new views.
		logo = null;
		spinner = null;
	}

	public static void DestroyView() 
	{
		Log.i( "SpinGames" , "DestroyView Called" );

		CYWActivity mActivity = (CYWActivity)CYWUtil.GetInstance().GetContext();			
		// On the UI thread, RemoveGame and HideLoader run their tasks at once, so they still see
		// layout before it is cleared below.
		mActivity.runOnUiThread( new Runnable() {
			public void run() {

				if( layout == null )
					return;

				// Set in the same CreateView task as layout, so it is present whenever layout is.
				mWebServer.stop();

				RemoveGame();

				HideLoader();

				layout.removeAllViews();

				ViewGroup vg = (ViewGroup)layout.getParent();
				vg.removeView( layout );
				layout = null;
				childParams = null;

			} 
		} );

	}

	/**
	 * Only visibility changes; the view and page state are kept, so ShowView brings the game back
	 * as it was.
	 */
	public static void HideView() 
	{
		CYWActivity mActivity = (CYWActivity)CYWUtil.GetInstance().GetContext();			
		mActivity.runOnUiThread( new Runnable() {
			public void run() {

				if( layout != null )
					layout.setVisibility( RelativeLayout.GONE );

				if( mXWalkView != null )
					mXWalkView.setVisibility( RelativeLayout.GONE );
			} 
		} );
	}

	public static void ShowView() 
	{
		CYWActivity mActivity = (CYWActivity)CYWUtil.GetInstance().GetContext();			
		mActivity.runOnUiThread( new Runnable() {
			public void run() {	

				if( layout != null )
					layout.setVisibility( RelativeLayout.VISIBLE );

				if( mXWalkView != null )
					mXWalkView.setVisibility( RelativeLayout.VISIBLE );
			} 
		} );
	}

	/**
	 * Only the server restarts; a game view removed by onPause stays gone until LoadGame or Reload
	 * runs.
	 */
	public static void onResume()
	{
		Log.i( "SpinGames" , "onResume" );

		if( mWebServer != null )
			mWebServer.start();
	}

	public static void onPause()
	{
		Log.i( "SpinGames" , "onPause" );

		if( mWebServer != null )
			mWebServer.stop();

		RemoveGame();
	}

	public static void SetSlotMachineConfig( final String jsQuery )
	{
		Log.i( "SpinGames" , "SetSlotMachineConfig : " + jsQuery );

		CYWActivity mActivity = (CYWActivity)CYWUtil.GetInstance().GetContext();			
		mActivity.runOnUiThread( new Runnable() {
			public void run() 
			{
				// Script sent before LoadGame creates the view is dropped.
				if( mXWalkView == null )
					return;

				// jsQuery is run as page script verbatim, with no escaping.
				mXWalkView.load("javascript:" + jsQuery  , null );
			} 
		} );
	}

	public static void SetVolume( final int status )
	{
		Log.i( "SpinGames" , "Set volume called " );

		CYWActivity mActivity = (CYWActivity)CYWUtil.GetInstance().GetContext();			
		mActivity.runOnUiThread( new Runnable() {
			public void run() 
			{
				if( mXWalkView == null )
					return;

				// Any nonzero status turns sound on, zero turns it off. The message comes from the
				// page's own origin, so the injected listener also forwards it to Callback.
				if( status != 0 )
					mXWalkView.load("javascript:window.postMessage(" + "JSON.stringify({ event: 'volume', volume: true }), \"*\");" , null );
				else    
					mXWalkView.load("javascript:window.postMessage(" + "JSON.stringify({ event: 'volume', volume: false }), \"*\");" , null );
			} 
		} );
	}

	public static void Reload()
	{
		Log.i( "SpinGames" , "Reload called " );
		RemoveGame();
		// RemoveGame's teardown is queued first, so the view is null again when LoadGame's task
		// checks it.
		LoadGame();
	}
	
	/**
	 * message must be a JavaScript expression, e.g. "{event:'spin'}" becomes
	 * window.postMessage(JSON.stringify({event:'spin'}), "*").
	 */
	public static void PostMessagesToRSMachine( final String message )
	{
		Log.i( "SpinGames" , "PostMessagesToRSMachine called" );

		CYWActivity mActivity = (CYWActivity)CYWUtil.GetInstance().GetContext();			
		mActivity.runOnUiThread( new Runnable() {
			public void run() 
			{
				if( mXWalkView == null )
					return;

				mXWalkView.load("javascript:window.postMessage(" + "JSON.stringify(" + message + ")" + ", \"*\");" , null );
			} 
		} );
	}
	


};
