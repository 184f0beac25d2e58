/*
 * Shows a web page in an Android WebView laid over the whole activity and closes it when the page
 * navigates to a URL containing "webViewCall". LoadViewWith records the URL and marks the web view
 * active, then on the UI thread sizes the view to the display and installs an instance of this
 * class as both its WebViewClient and a script object named "JSInterface". A global layout
 * listener resizes the view while the soft keyboard takes up the screen. DestroyView undoes this:
 * it hides the keyboard, removes the listener and destroys the view.
 */
package com.calnolin.bestbetvideopoker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bradaza.cywjavalib.CYWUtil;

public class SupportTicketView extends WebViewClient
{

	static String URL;
	

	static WebView webView;

	
	
	/**
	 * A navigation containing "webViewCall" closes the view and updates the status bar; returning
	 * true for every other URL stops the WebView loading it.
	 */
	@Override
	public boolean shouldOverrideUrlLoading( WebView view , String url )
	{	
		if( url.contains( "webViewCall" ) )
		{
			DestroyView();
			BestBetVideoPoker.setStatusBarVisibility();
			return false;	
		}
		else 
			return true;
	}
	
	
	private static ViewTreeObserver.OnGlobalLayoutListener listener;
	/**
	 * Keyboard height from the last resize, so the layout changes only when that height changes.
	 */
	private static int mLastHeightDifference;
	

	public static void LoadViewWith( String url )
	{
		URL = url;
		
		MiscManager.WebViewActive( true );

		BestBetVideoPoker.this_class.runOnUiThread( new Runnable() {
			public void run() {
			
				
				Display display = BestBetVideoPoker.this_class.getWindowManager().getDefaultDisplay();
				
				Point size = new Point();
			
				// getRealSize includes system bars; older levels fall back to getSize and then to
				// the deprecated width and height.
				if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT ) 
			        display.getRealSize( size );
			     else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2 )
			        display.getSize(size);
			    else 
			    {
			        size.x = display.getWidth();
			        size.y = display.getHeight();
			    }
				
				int width = size.x;
			    int height = size.y;
				
				
				webView = new WebView( BestBetVideoPoker.this_class );
				
				webView.getSettings().setJavaScriptEnabled( true );
				SupportTicketView wc = new SupportTicketView();
				webView.addJavascriptInterface( wc, "JSInterface" );
				
				if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT ) {
					webView.setLayerType( View.LAYER_TYPE_SOFTWARE, null );
				}
				
				webView.requestFocus();
				
				webView.setWebViewClient( wc );
				
				webView.setFocusable( true );
				webView.requestFocus( View.FOCUS_DOWN );

				RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams( width , height );
				BestBetVideoPoker.this_class.addContentView( webView , childParams );
				

				listener = new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						CheckHeightDifference();
					}
				};
				
				webView.loadUrl( URL );
				
				
				// Added after loadUrl; CheckHeightDifference returns early once DestroyView has
				// cleared webView.
				webView.getViewTreeObserver().addOnGlobalLayoutListener( listener );
				
			} 
		} );
	}

	
	
	/**
	 * Treats a hidden strip over a third of the root height as the keyboard. Example: root 1920,
	 * visible frame 1100, difference 820 > 640, so the height becomes 1100; when the keyboard
	 * closes the difference falls and the height returns to 1920.
	 */
	private static void CheckHeightDifference()
	{
		if( webView == null )
			return;

		Rect r = new Rect();
		
		webView.getWindowVisibleDisplayFrame( r );

		int screenHeight = webView.getRootView().getHeight();

		int heightDifference = screenHeight - ( r.bottom - r.top );

		if( ( heightDifference > ( screenHeight / 3 ) ) && ( heightDifference != mLastHeightDifference ) )
		{	
			((FrameLayout.LayoutParams)webView.getLayoutParams()).height = screenHeight - heightDifference;
			webView.requestLayout();
			
			mLastHeightDifference = heightDifference;
		}
		else if( heightDifference != mLastHeightDifference )
		{
			((FrameLayout.LayoutParams)webView.getLayoutParams()).height = screenHeight;
			webView.requestLayout();

			mLastHeightDifference = heightDifference;
		}
	}
	
	
	public static void DestroyView() {
		// Cleared at once on the calling thread, before the queued teardown runs.
		MiscManager.WebViewActive( false );

		BestBetVideoPoker mActivity = (BestBetVideoPoker)CYWUtil.GetInstance().GetContext();				
		mActivity.runOnUiThread( new Runnable() {
			public void run() {					

				InputMethodManager imm = (InputMethodManager)BestBetVideoPoker.this_class.getSystemService( Context.INPUT_METHOD_SERVICE );
				// Hides the keyboard first so it does not stay on screen after the view is gone.
				if( imm.isAcceptingText() )
					imm.hideSoftInputFromWindow( BestBetVideoPoker.this_class.getCurrentFocus().getWindowToken() , 0 );

				if (webView != null) 
				{
					// Removes the listener through the method name that matches the API level.
					if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN ) 
						webView.getViewTreeObserver().removeOnGlobalLayoutListener( listener );
					else 
						webView.getViewTreeObserver().removeGlobalOnLayoutListener( listener );

					ViewGroup parent = (ViewGroup)webView.getParent();

					if ( parent != null ) 
						parent.removeView( webView );
					
					webView.setBackgroundColor( Color.TRANSPARENT );

					webView.stopLoading();

					webView.removeAllViews();
					webView.clearCache( true );

					webView.destroyDrawingCache();

					webView.destroy();
					webView = null;
				}
			}
		});
	}

};
