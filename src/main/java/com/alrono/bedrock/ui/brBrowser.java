/*
 * Builds and manages an in-app browser overlay: a FrameLayout holding a vertical layout with a top
 * bar (close button, title, progress bar) above a WebView. The constructor sets up cookie handling
 * and creates the title, button and progress bar views that every open reuses. webvcChangePage
 * builds the frame and web view on the UI thread if needed, then loads a URL while holding the
 * client's cookie list lock. Sizes from configureBrowserDimensions take effect only when the frame
 * is next built; with no size set, the frame fills the display. cleanupLayouts takes the view tree
 * apart, resets the size settings, hands the frame back to the activity and restores the window's
 * fullscreen flags.
 */
package com.alrono.bedrock.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alrono.bedrock.BedrockActivityInterface;
import com.alrono.bedrock.BedrockInterface;
import com.alrono.bedrock.webview.brGingerbreadWebView;
import com.alrono.bedrock.webview.brWebViewClient;
import com.alrono.bedrock.wrapper.BedrockWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Only one frame and web view exist at a time; m_frameLayout and m_webViewActive record whether
 * each has been built.
 */
@SuppressLint("DefaultLocale")
public class brBrowser {
	/**
	 * Supplies the activity, context and wrapper used throughout, and receives close-button
	 * clicks.
	 */
	private BedrockInterface m_parent;
	
	/**
	 * Bit flags that can be combined; configureBrowserDimensions logs any value above 15, which is
	 * the sum of all four flags.
	 */
	private static final int kBrowserConfigOrientationFlag_Portrait = 1;
	private static final int kBrowserConfigOrientationFlag_PortraitUpsideDown = 2;
	private static final int kBrowserConfigOrientationFlag_LandscapeLeft = 4;
	private static final int kBrowserConfigOrientationFlag_LandscapeRight = 8;
	/**
	 * -1 marks a size as unset; setupFrameLayout fills the display when width or height holds it.
	 */
	private static final int kDefaultBrowserConfigBehavior = -1;
	
	public CookieManager m_webViewCookieManager;
	/**
	 * Set true only by setupFrameLayout when no size is configured.
	 */
	private boolean m_phoneMode = false;
	
	//Webview Stuff
	private LinearLayout m_masterVerticalLayout = null;
	private LinearLayout m_topBarHorizontalLayout = null;
	private LinearLayout m_progressBarHorizontalLayout = null;
	private FrameLayout m_frameLayout = null;
	private ImageButton m_closeButton = null;
	private TextView m_titleText = null;
	public ProgressBar m_pageLoadProgressBar = null;
	/**
	 * True from the end of setupWebView until cleanupLayouts; it decides whether a page change
	 * builds a new web view, whether close does anything, and whether cookies are synced.
	 */
	public boolean m_webViewActive;
	/**
	 * Whether the window had FLAG_FULLSCREEN before the browser opened, so cleanupLayouts can
	 * restore the same mode.
	 */
	private boolean m_originalPreferFullscreen = true;
	
	public  brWebViewClient m_webViewClient;
	private WebView m_webView;
	/**
	 * Kept so that a user agent set before any web view exists is applied when setupWebView
	 * creates one.
	 */
	private String m_userAgent = null;
	
	//webview constants
	private static final int kWebViewID = 1;
	private static final int kCloseButtonID = 2;
	private static final int kPageTitleID = 3;
	private static final int kPageLoadProgressBarID = 4;
	
	//Frame Layout Params
	private int m_webViewPreferredWidthInDp	= 640;
	private int m_webViewPreferredHeightInDp = 500;
	/**
	 * The frame's configured height in pixels; the layout listener compares the frame's current
	 * height against it.
	 */
	private int m_frameLayoutMinimumHeight = 0;
	/**
	 * Leftover display space around the frame, which is split in half on each side.
	 */
	private int m_frameLayoutPaddingHorizontal = 0;
	private int m_frameLayoutPaddingVertical = 0;
	
	/**
	 * Unscaled values from configureBrowserDimensions; all are reset to -1 when the browser
	 * closes.
	 */
	private int m_browserConfigWidth = kDefaultBrowserConfigBehavior;
	private int m_browserConfigHeight = kDefaultBrowserConfigBehavior;
	private int m_browserConfigX = kDefaultBrowserConfigBehavior;
	private int m_browserConfigY = kDefaultBrowserConfigBehavior;
	private int m_browserConfigOrientation = kDefaultBrowserConfigBehavior;
	
	//Global Constants
	private final float kTitleBarTextRed	= 0.7353f;
	private final float kTitleBarTextGreen	= 0.8000f;
	private final float kTitleBarTextBlue	= 0.7961f;
	private final float kTitleBarTextAlpha	= 1.000f;
	/**
	 * Components range from 0 to 1 and are converted by calculateIntColor; for example, green
	 * 0.098 times 255 is 24.99, which truncates to 24.
	 */
	private final float kTitleBarBGRed	 = 0.000f;
	private final float kTitleBarBGGreen = 0.098f;
	private final float kTitleBarBGBlue	 = 0.1804f;
	private final float kTitleBarBGAlpha = 1.000f;
	
	/**
	 * The top bar's height is this multiple of the close icon's intrinsic height; a 24 px icon
	 * gives (int)62.4 = 62 px.
	 */
	private final float kTitleBarScale = 2.6f;
	private final float kTitleBarTextSize = 16.0f; // scale based on layout when available?
	
	//Stuff that should be loaded from the file
	private final float kOriginaliPhoneDPI = 163.0f;
	
	
	/**
	 * Forwards the click to the parent's CloseWebFromButton; no teardown happens directly in this
	 * listener.
	 */
	private View.OnClickListener CloseButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//TODO: Perform C callback here later
			m_parent.CloseWebFromButton();
		}
	};
	
	private View.OnKeyListener onKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Every key event on the web view is sent to the wrapper with its code and action, and
			// the wrapper's return value decides whether the event is consumed; true keeps the web
			// view from handling it.
			return m_parent.getM_wrapper().onKeyEvent(event.getKeyCode(), event.getAction());
		}

	};
	
    /**
     * Must run before any other method. Each later setupWebView reuses the title text, close
     * button and progress bar created here.
     */
    public brBrowser(BedrockInterface parent) {
		m_parent = parent;
		m_webViewActive = false;
	    // CookieSyncManager must exist before CookieManager is used on older platform versions.
	    CookieSyncManager.createInstance(m_parent.getM_applicationContext());
	    setM_webViewCookieManager(CookieManager.getInstance());
		getM_webViewCookieManager().setAcceptCookie(true);
		getM_webViewCookieManager().removeAllCookie();// Clean old cookied from the last session
		CookieSyncManager.getInstance().sync();
		
		m_webViewClient = new brWebViewClient(parent);
	    
        m_titleText = new TextView(m_parent.getM_applicationActivity());
	    m_titleText.setId(kPageTitleID);
	    int titleBarTextColor = calculateIntColor(kTitleBarTextRed, kTitleBarTextGreen, kTitleBarTextBlue, kTitleBarBGAlpha);
	    m_titleText.setTextColor(titleBarTextColor);
	    m_titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, kTitleBarTextSize); //font size measured in DP

	    //Setup close button objects
        m_closeButton = new ImageButton(m_parent.getM_applicationActivity());
        m_closeButton.setId(kCloseButtonID);
        m_closeButton.setOnClickListener(CloseButtonListener);
        
        // Page Load Progress Bar
        setM_pageLoadProgressBar(new ProgressBar(m_parent.getM_applicationActivity()));
        getM_pageLoadProgressBar().setId(kPageLoadProgressBarID);

    }
    
    /**
     * Below API 11 (Honeycomb) the brGingerbreadWebView subclass is used; from Honeycomb on, a
     * plain WebView.
     */
    private WebView createNewWebView() {
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    		return new brGingerbreadWebView(m_parent.getM_applicationActivity());
    	} else {
    		return new WebView(m_parent.getM_applicationActivity());
    	}
    }
    
    public void initializeUserAgentString() {
    	// NOTE: we create a web view here and immediately destroy it. This is
    	// basically just a way to get us the default Android user agent string.
    	// We need the default Android string since for some reason the Android SDK
    	// provides no other way to get just the WebView's default user agent. The
    	// only other place we get some of this data from (the platform, etc) is
    	// from Bedrock, but not letter 4 (FLASH vs Mobile).
    	WebView tempWebView = createNewWebView();
    	WebSettings webSettings = tempWebView.getSettings();
		String userAgentString = webSettings.getUserAgentString();
		tempWebView.destroy();
		
		// Append the Bedrock version to the UA string
		// NOTE: the version string isn't set until BedrockWrapper gets init'd, so here
		// we're relying on the fact that m_webVeiwActivity isn't created until it's 
		// too late to have an issue.
		userAgentString += " Bedrock/" + BedrockWrapper.brGetBedrockVersionString();
		
		// The value is only stored at this point, since no browser web view exists yet, and
		// setupWebView applies it later; the temporary web view is not kept.
		setUserAgent(userAgentString);
    }

	/**
	 * Can be called from any thread, because all view work is posted with runOnUiThread. The first
	 * call builds the frame and web view, and later calls reuse them until cleanupLayouts.
	 */
	public void webvcChangePage(String pageURL) {
		Log.i("BedrockInterface", "webvcChangePage URL: " + pageURL);
		// Copied into a final local so the anonymous Runnable can capture it.
		final String pageURLToLoad = pageURL;
		m_parent.getM_applicationActivity().runOnUiThread(new Runnable() { public void run() {
			// The frame must exist before setupWebView, which adds its finished layout to
			// m_frameLayout.
			if(m_frameLayout == null) {
		    	setupFrameLayout();
		    }
			
			if(!m_webViewActive) {
				setupWebView();
			}
			
			//Show the browser frame
			m_frameLayout.setVisibility(View.VISIBLE);
		 
			// These settings are applied again on every page change, not only when the web view is
			// created.
			WebSettings webSettings = m_webView.getSettings();

			webSettings.setJavaScriptEnabled(true);
			webSettings.setPluginState( WebSettings.PluginState.ON  );
			webSettings.setSupportZoom(false);
			webSettings.setSavePassword(false);

			List<BasicClientCookie> cookieList = m_webViewClient.getCookieList();
		    // Holding the list's lock makes the flag, the URL, the cookie reset and the load one
		    // step relative to any other code that synchronizes on the same list.
		    synchronized (cookieList) {
		    	m_webViewClient.m_pendingPageChange = true;
		    	m_webViewClient.m_currentURL = pageURLToLoad;
		    	m_webViewClient.m_cookieDeletedForURLList.clear();
			    // Cookies are set before loadUrl so they are in place when the request starts.
			    m_webViewClient.setCookiesForURL(pageURLToLoad);
			    m_webView.loadUrl(pageURLToLoad);			    
		    }
		}});
	}

	
	/**
	 * Titles arrive URL-encoded; for example, "My%20Page" becomes "My Page" and "+" becomes a
	 * space. If decoding fails, the raw string is shown.
	 */
	public void webvcSetPageTitle(String pageTitle) {
		try {
			pageTitle = URLDecoder.decode(pageTitle, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.i("BedrockInterface", "webvcSetPageTitle unsupported encoding");
		} catch (IllegalArgumentException e) {
			Log.i("BedrockInterface", "webvcSetPageTitle malformed encoding");
		}
		
		final String titleToSet = pageTitle;
		m_parent.getM_applicationActivity().runOnUiThread(new Runnable() { public void run() {
			// Can be called before the browser opens; the text stays on the reused view and
			// appears once setupWebView adds it.
			if(m_titleText != null) {
				m_titleText.setText(titleToSet);
			}
		}});	
	}
	
	public void webvcCloseBrowser() {
		Log.i("BedrockInterface", "webvcCloseBrowser");
		m_parent.getM_applicationActivity().runOnUiThread(new Runnable() { public void run() {
			// Closing when nothing is open does nothing, because cleanupLayouts dereferences
			// layouts that exist only while the browser is active.
			if ( m_webViewActive ) {
				cleanupLayouts();
			}
		}});	
	}
	
	public void webvcUpdate() {
		m_parent.getM_applicationActivity().runOnUiThread(new Runnable() { public void run() {
            // Each call posts a cookie sync that runs only while a web view is active.
            if(m_webViewActive) {
				m_webViewClient.syncCookies();
			}
		}});
	}
	
	public String webvcEvaluateJavascript(String javascriptString) {
		Log.i("BedrockInterface", "webvcEvaluateJavascript script: " + javascriptString);

		// The script runs in the current web view, if one is active; a placeholder result is returned
		final String scriptToRun = javascriptString;
		m_parent.getM_applicationActivity().runOnUiThread(new Runnable() { public void run() {
			if (m_webViewActive) {
				m_webView.loadUrl("javascript:" + scriptToRun);
			}
		}});
        return "foo";		
	}
	
	/**
	 * Scales each component from 0..1 to 0..255 with truncation and packs them as ARGB, alpha in
	 * the top byte, as Android color ints are laid out. For example, (r 0, g 0.098, b 0.1804, a 1)
	 * gives 0, 24, 46 and 255, which is 0xFF00182E, a negative int. Values are not clamped, so a
	 * component above 1 spills into the next byte.
	 */
	public int calculateIntColor(float r, float g, float b, float a) {
		r = r * 255;
		g = g * 255;
		b = b * 255;
		a = a * 255;
		
		int ir = (int)r;
		int ig = (int)g;
		int ib = (int)b;
		int ia = (int)a;
		
		int outColor = ib;
		outColor = outColor | (ig << 8);
		outColor = outColor | (ir << 16);
		outColor = outColor | (ia << 24);
		
		return outColor;
	}	
	
	/**
	 * Only stores the values; they are read the next time setupFrameLayout runs, so calling this
	 * while the browser is open does not resize it.
	 */
	public void configureBrowserDimensions(int browserWidth, int browserHeight, int browserX, int browserY, int browserOrientation) {		
		m_browserConfigWidth= browserWidth;
		m_browserConfigHeight = browserHeight;
		m_browserConfigX= browserX;
		m_browserConfigY = browserY;
		m_browserConfigOrientation = browserOrientation;
		
		// An out-of-range orientation is logged but still stored.
		if(m_browserConfigOrientation > 15) {
			Log.i("BedrockInterface", "Invalid orientation value.");
		}
	}
	
	public void setupFrameLayout() {
		int scaledWidth = m_browserConfigWidth;
		int scaledHeight = m_browserConfigHeight;
		
		float scaleXFactor = 1.0f;
		float scaleYFactor = 1.0f;
		
		//Display Metrics are required for calculating View Size
		Display display = m_parent.getM_applicationActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		if(scaledWidth == kDefaultBrowserConfigBehavior || scaledHeight == kDefaultBrowserConfigBehavior) {//If not valid configuration, then just fill the screen (potential phone)
			m_phoneMode = true;
			if(BedrockInterface.isTablet(m_parent.getM_applicationContext())) {
				//implement this behavior when the tablet doesn't have a cookie layout planned.
			}

			// The scale factors stay at 1.0, so the frame matches the display and the padding
			// computed below is zero.
			scaledWidth = (int)(metrics.widthPixels*scaleXFactor);
			scaledHeight = (int)(metrics.heightPixels*scaleYFactor);
		} else {
			// Configured sizes are treated as units at 163 dpi. Width 320 on a 326 dpi display
			// gives a ratio of 2.0 and 640 px; on a 240 dpi display the ratio is about 1.472,
			// giving (int)471.2 = 471 px.
			float scaleRatio = metrics.densityDpi/kOriginaliPhoneDPI;
			scaledWidth = (int)(scaledWidth * scaleRatio);
			scaledHeight = (int)(scaledHeight * scaleRatio);
		}
		
		Log.i("BedrockInterface", "Setting calculated pixel width: " + scaledWidth + " height: " + scaledHeight + " metrics.w " + metrics.widthPixels + " metrics.h " + metrics.heightPixels);
		
		//Lets the window resize when the software keyboard is brought up
		m_parent.getM_applicationActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				
		m_frameLayout = new FrameLayout(m_parent.getM_applicationActivity());
		FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(scaledWidth, scaledHeight, Gravity.CENTER);
		// For example, a display 1280 px wide with a 640 px frame leaves 640 px, which becomes 320
		// px of padding on each side; with an odd remainder, integer halving drops one pixel.
		m_frameLayoutPaddingVertical = metrics.heightPixels - scaledHeight;
		m_frameLayoutPaddingHorizontal = metrics.widthPixels - scaledWidth;	
		m_frameLayout.setLayoutParams(frameLayoutParams);
		m_frameLayout.setFocusable(true);
		m_frameLayout.setFocusableInTouchMode(true);
		m_frameLayout.setPadding((m_frameLayoutPaddingHorizontal/2), (m_frameLayoutPaddingVertical/2), (m_frameLayoutPaddingHorizontal/2), (m_frameLayoutPaddingVertical/2));		
		
		// Read before FLAG_FULLSCREEN is cleared, so cleanupLayouts can put back the mode the
		// window had.
		m_originalPreferFullscreen = ((m_parent.getM_applicationActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		m_parent.getM_applicationActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		m_parent.getM_applicationActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
		m_frameLayoutMinimumHeight = scaledHeight;		
		//Add a global listener for layout changes to keep top up when the keyboard comes down
		ViewTreeObserver vto = m_frameLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Nothing in this class removes this listener, so it checks whether the frame has
				// been cleared.
				if(m_frameLayout != null) {
					int newHeight = m_frameLayout.getHeight();
					// When the frame is shorter than its configured height, as when ADJUST_RESIZE
					// shrinks the window for the keyboard, the bottom padding is dropped so the
					// top stays where it was; otherwise the even padding is restored.
					if(newHeight < m_frameLayoutMinimumHeight) {
						m_frameLayout.setPadding((m_frameLayoutPaddingHorizontal/2), (m_frameLayoutPaddingVertical/2), (m_frameLayoutPaddingHorizontal/2), 0);
					} else {
						m_frameLayout.setPadding((m_frameLayoutPaddingHorizontal/2), (m_frameLayoutPaddingVertical/2), (m_frameLayoutPaddingHorizontal/2), (m_frameLayoutPaddingVertical/2));
					}
				}
			}
		});
		
		//Set the frameLayout as the result of the launch sequance
		BedrockActivityInterface activity = (BedrockActivityInterface) m_parent.getM_applicationActivity();
		// The activity must implement BedrockActivityInterface or this cast throws; it gets the
		// same frame again in onBrowserClose.
		activity.onBrowserOpen(m_frameLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}
	
	/**
	 * Requires setupFrameLayout to have run. Each call makes a new web view but reuses the
	 * constructor's button, title and progress bar, which cleanupLayouts detaches first; adding a
	 * view that still has a parent would throw.
	 */
	public void setupWebView() {
		Log.i("BedrockInterface", "Creating Webview");
		m_webView = createNewWebView();
		m_webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));            
		
		m_webView.setId(kWebViewID);
		m_webView.setVisibility(View.VISIBLE);          
		m_webView.setFocusable(true);
		m_webView.setFocusableInTouchMode(true);
		// Focus is needed for key events to reach onKeyListener.
		m_webView.requestFocus();
		m_webView.setOnKeyListener(onKeyListener);
		
		//Setup close button objects
		int buttonImageID = m_parent.getM_applicationActivity().getResources().getIdentifier("close", "drawable", m_parent.getM_applicationActivity().getPackageName());
        m_closeButton.setImageResource(buttonImageID);
        //Load image off of disk and assign button width to scaled text width
        int buttonGraphicWidth = m_closeButton.getDrawable().getIntrinsicHeight();//TODO: this is not square
        int buttonGraphicHeight = m_closeButton.getDrawable().getIntrinsicHeight();
        int titleBarHeight = (int)(buttonGraphicHeight*kTitleBarScale);
        
        Log.d("BedrockInterface", "Button Width: " + buttonGraphicWidth + " Height: " + buttonGraphicHeight);

        //Remove button background color
        int clearColor = calculateIntColor(0.0f, 0.0f, 0.0f, 0.0f);
        // Packs to 0, which is fully transparent, so only the icon shows over the top bar's
        // background.
        m_closeButton.setBackgroundColor(clearColor);
        
        // Page load progress bar
        getM_pageLoadProgressBar().setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        
        //Attatch the event listeners
        m_webView.setWebChromeClient(new WebChromeClient());
        m_webView.setWebViewClient(m_webViewClient);
        
        // Applies a user agent stored before this web view existed; setUserAgent now finds
        // m_webView set.
        if (m_userAgent != null) {
            setUserAgent(m_userAgent);
        }
        
        m_progressBarHorizontalLayout = new LinearLayout(m_parent.getM_applicationActivity());
        m_progressBarHorizontalLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        m_progressBarHorizontalLayout.setGravity(Gravity.RIGHT);
        m_progressBarHorizontalLayout.addView(getM_pageLoadProgressBar());
        
        // Do Layouting
        m_topBarHorizontalLayout = new LinearLayout(m_parent.getM_applicationActivity());
        // The top bar height comes from the icon; the web view below takes the rest of the
        // vertical layout.
        m_topBarHorizontalLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, titleBarHeight));
        m_topBarHorizontalLayout.addView(m_closeButton);
        m_topBarHorizontalLayout.addView(m_titleText);
        m_topBarHorizontalLayout.addView(m_progressBarHorizontalLayout);
        
        
        //Vertical setup of layouts
        m_masterVerticalLayout = new LinearLayout(m_parent.getM_applicationActivity());
        m_masterVerticalLayout.setOrientation(LinearLayout.VERTICAL);
        int titleBackgroundColor = calculateIntColor(kTitleBarBGRed, kTitleBarBGGreen, kTitleBarBGBlue, kTitleBarBGAlpha);
        // This background shows behind the top bar; the web view covers it below.
        m_masterVerticalLayout.setBackgroundColor(titleBackgroundColor);
        m_masterVerticalLayout.addView(m_topBarHorizontalLayout);
        m_masterVerticalLayout.addView(m_webView);
        
        //Add WebView and Button layout to the frame layout
        m_frameLayout.addView(m_masterVerticalLayout);
        
        // Set last, so the flag turns true only after the whole tree is attached to the frame.
        m_webViewActive = true;
	}
	
	/**
	 * Must run only while the browser is active, because it dereferences the layouts built by
	 * setupWebView. Children are removed from the inside out so the reused title, button and
	 * progress bar have no parent when setupWebView next adds them.
	 */
	public void cleanupLayouts() {
		// The next open fills the display unless configureBrowserDimensions is called again first.
		m_browserConfigWidth = kDefaultBrowserConfigBehavior;
		m_browserConfigHeight = kDefaultBrowserConfigBehavior;
		m_browserConfigX = kDefaultBrowserConfigBehavior;
		m_browserConfigY = kDefaultBrowserConfigBehavior;
		m_browserConfigOrientation = kDefaultBrowserConfigBehavior;
		
		m_masterVerticalLayout.removeView(m_webView);
		m_masterVerticalLayout.removeView(m_topBarHorizontalLayout);
		m_topBarHorizontalLayout.removeView(m_titleText);
		m_topBarHorizontalLayout.removeView(m_closeButton);
		m_topBarHorizontalLayout.removeView(m_progressBarHorizontalLayout);
		m_progressBarHorizontalLayout.removeView(getM_pageLoadProgressBar());
		//Remove title/button layouts from frame layout too
		m_frameLayout.removeView(m_masterVerticalLayout);
		m_frameLayout.setVisibility(View.INVISIBLE);
		
		//TODO: Make sure everything is cleaned up well
		m_masterVerticalLayout = null;
		m_topBarHorizontalLayout = null;
		m_progressBarHorizontalLayout = null;

		m_webViewClient.closeUrl();
		m_webView.stopLoading();
		m_webView.destroy();
		m_webView = null;
		
		m_webViewActive = false;
		
		BedrockActivityInterface activity = (BedrockActivityInterface) m_parent.getM_applicationActivity();
		// The activity gets the same frame it received in onBrowserOpen before the field is
		// cleared.
		activity.onBrowserClose(m_frameLayout);		
		m_frameLayout = null;
		
		// Both flags are cleared, then exactly one is added back, based on the state saved when
		// the frame was built.
		m_parent.getM_applicationActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		if (m_originalPreferFullscreen)
			m_parent.getM_applicationActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			m_parent.getM_applicationActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}
	
	/**
	 * Hides only the web view; the frame and top bar stay visible and m_webViewActive does not
	 * change.
	 */
	public void setBrowserInvisible() {
		if (m_webView != null) {
			m_webView.setVisibility(View.INVISIBLE);
		}
	}

	public CookieManager getM_webViewCookieManager() {
		return m_webViewCookieManager;
	}

	public void setM_webViewCookieManager(CookieManager m_webViewCookieManager) {
		this.m_webViewCookieManager = m_webViewCookieManager;
	}
	
	public ProgressBar getM_pageLoadProgressBar() {
		return m_pageLoadProgressBar;
	}

	public void setM_pageLoadProgressBar(ProgressBar m_pageLoadProgressBar) {
		this.m_pageLoadProgressBar = m_pageLoadProgressBar;
	}
	
	public String getUserAgent() {
		return m_userAgent;
	}
	
	/**
	 * Stored for web views created later, and applied at once to the current one if it exists.
	 */
	public void setUserAgent(String userAgentString) {
		m_userAgent = userAgentString;
		if(m_webView != null) {
    		WebSettings webSettings = m_webView.getSettings();
    		webSettings.setUserAgentString(m_userAgent);
    	}
	}
	
	/**
	 * Passes the JSON text to the web view client unchanged; parsing happens in
	 * initializeUrlWhitelistFromJsonData.
	 */
	public void setURLWhitehostList(String jsonString) {
		m_webViewClient.initializeUrlWhitelistFromJsonData(jsonString);
	}
}
