/*
 * Runs an in-app WebView's navigation and keeps a master list of named cookies in step with the
 * WebView's cookie store. shouldOverrideUrlLoading admits only URLs whose host and path pass the
 * whitelist, writes the master cookies into the cookie manager with setCookiesForURL and loads the
 * page itself; other URLs go to app launches, email, SMS, the dialer or an external browser.
 * onLoadResource and onPageFinished move two loading flags, and syncCookies does its work only
 * once both are clear. It reads the WebView's cookie string back, imports changed or new internal
 * cookies and carries deletions into the master list. The walks and edits of the master list in
 * syncCookies, refreshCookie and setCookiesForURL lock on that list.
 */
package com.alrono.bedrock.webview;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alrono.bedrock.BedrockInterface;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.regex.Pattern;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lowercasing throughout uses String.toLowerCase() with the default locale, which is what this
 * lint suppression covers.
 */
@SuppressLint("DefaultLocale")
public class brWebViewClient extends WebViewClient
{
    /**
     * Cookie attribute names and separators. PATH, DOMAIN and EXPIRES build the delete strings,
     * and DOMAIN, EXPIRES and SECURE are matched ignoring case when parsing. PERIOD, PATH_DELIM
     * and QUESTION_MARK split hosts and paths.
     */
    private static final String HTTPS = "https";
    
    private static final String HTTP_ONLY = "httponly";
        
    private static final String SECURE = "secure";
    
    private static final String EXPIRES = "expires";
    
    private static final String PATH = "path";
    
    private static final String DOMAIN = "domain";
    
    private static final String MAX_AGE = "max-age";
    
    private static final char QUOTATION = '"';
    
    private static final char SEMICOLON = ';';
    
    private static final char WHITE_SPACE = ' ';
    
    private static final char PATH_DELIM = '/';
    
    private static final char PERIOD = '.';
    
    private static final char COMMA = ',';
    
    private static final char EQUAL = '=';
    
    private static final char QUESTION_MARK = '?';
         
    /**
     * Expiry written into the delete strings of syncCookies; each such write is followed by an
     * expired-cookie sweep.
     */
    public static final String EXPIRE_COOKIE_DATE = "Mon, 1 Jan 2010 11:59:59 UTC";
    
    /**
     * Fallback domain in setCookiesForURL, used for a master cookie that has no domain when the
     * URL's host cannot be read.
     */
    public static final String DEFAULT_ACTIVATE_DOMAIN = ".activate.amp.demonware.net";

    /**
     * Maps a host key, matched on a label boundary, to lowercase path substrings, where an empty
     * list accepts any path. A null map would accept every URL.
     */
    private HashMap<String, ArrayList<String>> BEDROCK_HOST_URL_WHITELIST = null;
	
    /**
     * Source of the cookie manager, progress bar, context, activity, localized strings and dialogs
     * used throughout.
     */
    private BedrockInterface m_parent;
    
    /**
     * Set when a whitelisted navigation starts and cleared when onLoadResource sees the current
     * URL or the page finishes; while it is set, skipCookieOperation returns true.
     */
    public boolean m_pendingPageChange;
    /**
     * True from an accepted navigation, or from a load of the current URL as a resource, until
     * onPageFinished; it also blocks cookie syncing.
     */
    private boolean m_pageLoading;                    
    
    /**
     * Snapshot from the previous syncCookies pass, holding the parsed cookies and the raw string.
     * A null list means there is no baseline, which turns off removal detection and the
     * unchanged-string shortcut for the next pass.
     */
    private List<BasicClientCookie> m_previousWebviewCookieList = null;
    private String m_previousCookieString = "";
    
    /**
     * Master cookie list that is written into the WebView; it is also the lock object for all
     * cookie work here.
     */
    private List<BasicClientCookie> m_cookieList;    
    /**
     * When set, the next syncCookies wipes the WebView store and rewrites the master list even
     * without a conflict; navigation and page finish clear it.
     */
    private boolean m_forceWebviewCookieFlushAndReset;
    
    /**
     * Names deleted for the current page, which syncCookies will not import again unless they are
     * dynamic; it is public, so callers can edit it directly.
     */
    public List<String> m_cookieDeletedForURLList;
    
    /**
     * Parallel to BEDROCK_APP_PACKAGE_LIST: the URL at index i launches the package at index i, so
     * both arrays must keep the same order and a package entry for every URL.
     */
    private final String[] BEDROCK_APP_LAUNCHURL_LIST = new String [] {
		"bedrockexample://",
		"skylanderscloudpatrol://",
        "pitfall://",
        "skylanderslostislands://",
        "wipeout://",
        "callofdutystriketeam://",
        "skylanderscloudpatrolkf://",
        "skylandersbattlegrounds://"
	};
		
	private final String[] BEDROCK_APP_PACKAGE_LIST = new String [] {
		"com.alrono.bedrockjavaexample",
		"com.bradaza.skylanders.cloudpatrol",
        "com.bradaza.pitfall",
        "com.bradaza.skylanders.lostislands",
        "com.bradaza.wipeout",
        "com.bradaza.callofduty.striketeam",
        "com.bradaza.skylanders.cloudpatrol",
        "com.bradaza.skylanders.battlegrounds",
	};
	
	/**
	 * Only cookies with these names, matched ignoring case, are read back from the WebView,
	 * imported into the master list or deleted from it by syncCookies.
	 */
	public final String[] BEDROCK_INTERNAL_COOKIES =  {
        "BedrockVersion",
        "GameName",
        "LogOnUser",
        "CloseBrowser",
        "LoginEvent",
        "FirstLogOnReward",
        "UiToLoad",
        "FacebookUserAccessToken",
        "PageTitle",
        "PageID",
        "FriendDataRequest",
        "FriendQueryResponse",
        "UmbrellaID",
        "UmbrellaToken",
        "AbToken",
        "AbUserID",
        "AbProfileChanged",
        "DisplayName",
        "FacebookAppRequestDialog",
        "GameCenterFriend",
        "GameCenterID",
        "DeleteForDomain",
        "LoginPath",
        "HardwareClass",
        "AppFacebookInitialized",
        "ODIN",
        "LsgUserID",
        "PreviouslyLoggedIn",
        "ActivateSwrveToken",
        "SwrveId",
        "SwrveJoined",
        };

    /**
     * Subset of the internal names that syncCookies imports again even after
     * setDeletedCookieForCurrentURL has marked them deleted.
     */
    private final String[] BEDROCK_DYNAMIC_COOKIES =  {
            "FacebookAppRequestDialog",
            "FriendDataRequest",
            "FriendQueryResponse",
            "PageTitle",
    };
	
	// the current url
	public String m_currentURL;
	
	/**
	 * Both lists must exist before any callback runs, because syncCookies and setCookiesForURL
	 * lock on them and walk them. The empty current URL keeps cookie syncing off until the first
	 * whitelisted navigation.
	 */
	public brWebViewClient(BedrockInterface parent)
	{
        m_cookieList = new ArrayList<BasicClientCookie>();
        m_cookieDeletedForURLList = new ArrayList<String>();
		m_currentURL = "";
        m_pageLoading = false;
        m_pendingPageChange = false;
        m_forceWebviewCookieFlushAndReset = false;
		m_parent = parent;
        // Installs the built-in whitelist; initializeUrlWhitelistFromJsonData can replace it
        // later.
        initializeUrlWhitelist();
	}

	// initialize the url whitelist
	public void initializeUrlWhitelist()
	{
        // A key matches the host as its trailing labels, with or without the host's last label. An
        // empty path list accepts any path on that host; otherwise the lowercased path must
        // contain one of the listed substrings.
        BEDROCK_HOST_URL_WHITELIST = new HashMap<String, ArrayList<String>>();

        BEDROCK_HOST_URL_WHITELIST.put("demonware", new ArrayList<String>());
        BEDROCK_HOST_URL_WHITELIST.put("control.kochava", new ArrayList<String>());
        BEDROCK_HOST_URL_WHITELIST.put("uat.callofduty", new ArrayList<String>());
        BEDROCK_HOST_URL_WHITELIST.put("profile.callofduty", new ArrayList<String>());
        BEDROCK_HOST_URL_WHITELIST.put("account.live", new ArrayList<String>(Arrays.asList("Email")));
        BEDROCK_HOST_URL_WHITELIST.put("login.live", new ArrayList<String>(Arrays.asList("login", "post")));
        BEDROCK_HOST_URL_WHITELIST.put("sc.imp.live.com", new ArrayList<String>());
        BEDROCK_HOST_URL_WHITELIST.put("store.playstation.com", new ArrayList<String>(Arrays.asList("index.vm", "security_check", "loginDefault")));
        BEDROCK_HOST_URL_WHITELIST.put("id.nintendo.net", new ArrayList<String>(Arrays.asList("oauth")));
        
        // Lowercases the path entries in place, so "loginDefault" becomes "logindefault", because
        // the lookup compares them against a lowercased path; the keys are already written in
        // lowercase.
        Set<String> keys = BEDROCK_HOST_URL_WHITELIST.keySet();
        for (String whiteHost : keys)
        {
            ArrayList<String> inclusionPaths = BEDROCK_HOST_URL_WHITELIST.get(whiteHost);
            for (int i = 0; i < inclusionPaths.size(); i++)
            {
                inclusionPaths.set(i, inclusionPaths.get(i).toLowerCase());
            }
        }
	}

    // initialize the url whitelist from JSON data
    public void initializeUrlWhitelistFromJsonData(String jsonData)
    {
        // Expects an object that maps host keys to arrays of path strings, such as a key with an
        // empty array (any path) or with ["login"]. Keys and paths are lowercased, and keys whose
        // value is not an array are dropped.
        HashMap<String, ArrayList<String>> urlWhitehostMap = new HashMap<String, ArrayList<String>>();

        try
        {
            JSONObject jsonObject = new JSONObject(jsonData);
            Iterator<String> keys = jsonObject.keys();

            while (keys.hasNext())
            {
                String whitehostKey = keys.next();
                Object inclusionPathsObject = jsonObject.get(whitehostKey);
                whitehostKey = whitehostKey.toLowerCase();

                if (inclusionPathsObject instanceof JSONArray)
                {
                    ArrayList<String> inclusionPaths = new ArrayList<String>();
                    JSONArray inclusionPathsJsonArray = (JSONArray)inclusionPathsObject;

                    // gather the lowercased inclusion paths for this host
                    int numInclusionPaths = inclusionPathsJsonArray.length();
                    for (int i = 0; i < numInclusionPaths; i++)
                    {
                        String inclusionPath = (String) inclusionPathsJsonArray.get(i);
                        inclusionPaths.add(inclusionPath.toLowerCase());
                    }
                    urlWhitehostMap.put(whitehostKey, inclusionPaths);
                }
            }
            
            // The new map replaces the whole whitelist only after the full object has been read;
            // on a JSONException the previous whitelist stays in force.
            BEDROCK_HOST_URL_WHITELIST = urlWhitehostMap;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Accepts a URL when a whitelist key matches its host and that key's path rule passes. A null
	 * host matches no key, and a matched host with a null path is accepted.
	 */
	private boolean isUrlHostPathInWhitehostList(String host, String path)
	{
		boolean hostPathInList = false;

		host = (host != null) ? host.toLowerCase() : null;
		path = (path != null) ? path.toLowerCase() : null;
		// the listed host must end the host name on a label boundary, or stand just before its top-level domain
		String dottedHost = "." + host;
		// Strips the last label. Host "a.b.net" gives ".a.b.net" and ".a.b", so key "b" matches
		// through the second form, while host "ab.net" gives ".ab.net" and ".ab" and does not
		// match "b".
		String dottedHostWithoutTopLevelDomain = dottedHost.replaceFirst("\\.[^.]*$", "");
		
		if (BEDROCK_HOST_URL_WHITELIST != null)
		{
			Set<String> keys = BEDROCK_HOST_URL_WHITELIST.keySet();
            
			Iterator<String> iter = keys.iterator(); 
			
            while (iter.hasNext())
            {
            	String whiteHost = iter.next();

            	// The first matching key decides the result and the loop then stops, so the path
            	// rules of other matching keys are never consulted; HashMap key order is not
            	// defined.
            	if (host != null && (dottedHost.endsWith("." + whiteHost) || dottedHostWithoutTopLevelDomain.endsWith("." + whiteHost)))
            	{
                    if (path != null)
                    {
                        ArrayList<String> inclusionPaths = BEDROCK_HOST_URL_WHITELIST.get(whiteHost);
            
                        if (!inclusionPaths.isEmpty())
                        {
                            for (String inclusionPath : inclusionPaths)
                            {
                                // A substring test anywhere in the path: "/x/login/y" passes the
                                // entry "login".
                                if (path.contains(inclusionPath))
                                {
                                    hostPathInList = true;
                                    break;
                                }
                            }
                        }
                        else
                        {
                            hostPathInList = true;
                        }
                    }
                    else
                    {
                        hostPathInList = true;
                    }
                    
            		break;
            	}
            }            
		}
		else
		{
			// Without a whitelist every URL counts as internal.
			hostPathInList = true;
		}
		
		return hostPathInList;
	}    
  	       
	/**
	 * Case-insensitive lookup in BEDROCK_INTERNAL_COOKIES; only names that pass take part in
	 * syncCookies.
	 */
	private boolean isBedrockCookieName(String cookieName)
	{
		boolean isBedrockCookie = false;
		for(String bedrockCookieName : BEDROCK_INTERNAL_COOKIES)
		{
			if (cookieName.equalsIgnoreCase(bedrockCookieName))
			{
				isBedrockCookie = true;
				break;
			}
		}
		return isBedrockCookie;
	}

    /**
     * Case-insensitive lookup in BEDROCK_DYNAMIC_COOKIES; syncCookies uses it to let these names
     * bypass the deleted-for-URL list.
     */
    public boolean isDynamicReAddCookie(String cookieName)
    {
        boolean isDynamicCookie = false;
        for(String bedrockCookieName : BEDROCK_DYNAMIC_COOKIES)
        {
            if (cookieName.equalsIgnoreCase(bedrockCookieName))
            {
                isDynamicCookie = true;
                break;
            }
        }
        return isDynamicCookie;
    }

    	// returns the host and path from a URL
    	public String[] getHostAndPath(String url)
    	{
    	  // Returns null when the URL does not parse, lacks a host or path, or has a path that
    	  // does not start with "/". Otherwise element 0 is the lowercased host, possibly
    	  // rewritten, and element 1 is the path.
    	  String[] hostAndPath = null;
    	  URI uri;
    	  try
    	  {
    	      uri = new URI(url);
    	  }
    	  catch (URISyntaxException bad)
    	  {
    	    bad.printStackTrace();
    	    Log.e("BedrockInterface", "Bad address: "+url);
    	    return null; // abandon ship, return null
    	  }

    	  String schemeString = uri.getScheme();
    	  String hostString = uri.getHost();
    	  String pathString = uri.getPath();

    	  if (hostString != null && pathString != null)
    	  {
        	  hostAndPath = new String[2];
        	  hostAndPath[0] = hostString.toLowerCase();
    	    
        	  // Hosts without a period are set to "localhost" for file URLs;
        	  // hosts with a single period get a leading ".".
        	  int dotIndex = hostAndPath[0].indexOf(PERIOD);
        	  // A file URL with the single-label host "docs" becomes "localhost"; other
        	  // single-label hosts stay as they are.
        	  if (dotIndex == -1)
        	  {
        		  if (schemeString.equalsIgnoreCase("file"))
        		  {
        			  hostAndPath[0] = "localhost";
        		  }
        	  }
        	  else if (dotIndex == hostAndPath[0].lastIndexOf(PERIOD))
        	  {
        		  // "b.net" becomes ".b.net", while "a.b.net", which has two periods, is left as
        		  // is. createListOfCurrentWebviewCookies relies on this leading period when it
        		  // builds a default domain.
        		  hostAndPath[0] = PERIOD + hostAndPath[0];
        	  }

        	  hostAndPath[1] = pathString;

        	  // make sure the path is valid
        	  if (hostAndPath[1].isEmpty() || hostAndPath[1].charAt(0) != PATH_DELIM)
        	  {
        	    hostAndPath = null;  // abandon ship, return null
        	  }
        	  else
        	  {
        		  // trim the query
        		  int queryIndex = hostAndPath[1].indexOf(QUESTION_MARK);
        		  if (queryIndex != -1)
        		  {
        			  // URI.getPath already excludes the query, so this cut only applies when the
        			  // decoded path itself holds a "?", as from an escaped %3F.
        			  hostAndPath[1] = hostAndPath[1].substring(0, queryIndex);
        		  }
        	  }
    	  }
    	  
    	  return hostAndPath;    	  
    	}
    	
    	// returns the base domain from a host
    	public String getBaseDomain(String host)
    	{
    		// Keeps the last two labels by moving past each period until the next one found is the
    		// last. For "a.b.c.net" the start moves to 2 and then to 4, giving "c.net". ".c.net"
    		// also gives "c.net", and a host with one period or none is returned whole.
    		int startIndex = 0;

    		int nextIndex = host.indexOf(PERIOD);
    		int lastIndex = host.lastIndexOf(PERIOD);
    		while (nextIndex < lastIndex)
    		{
    			startIndex = nextIndex + 1;
    			nextIndex = host.indexOf(PERIOD, startIndex);
    		}

    		if (startIndex > 0)
    		{
    			return host.substring(startIndex);
    		}

    		return host;
    	}
    	
    // override onPageFinished to capture when the page has finished loading
    @Override
    public void onPageFinished(WebView view, String url) 
    {
        // The cookie string is read here only to decide whether to log.
        String urlCookies = m_parent.getM_webViewCookieManager().getCookie(url);
        if (urlCookies != null)
        {
            Log.i("BedrockInterface", "brWebViewClient::onPageFinished: url: " + url);
        }
      
        // the web page successfully finished loading
        m_pageLoading = false;
        // Clearing both flags is what lets skipCookieOperation, and so the syncCookies call at the
        // end, go ahead.
        m_pendingPageChange = false;
  
        // hide the progress bar
        m_parent.getM_pageLoadProgressBar().setVisibility(View.INVISIBLE);
  
        // Dropping the snapshot makes the next syncCookies run in full. That pass cannot detect
        // removals, but it imports every changed internal cookie and sets a new baseline.
        m_previousWebviewCookieList = null;
        m_previousCookieString = "";

        // Any pending forced flush is discarded here, so syncCookies below flushes only if it
        // finds a duplicated master entry.
        m_forceWebviewCookieFlushAndReset = false;

        // call syncCookies
        syncCookies();
    }
	
 	// override shouldOverrideUrlLoading so we can prevent URLs that did not use Bedrock from being loaded inside the In Game Browser
 	@Override
 	public boolean shouldOverrideUrlLoading(WebView view, String url) 
 	{
        // Index into the launch URL list, used to pick the package at the same position.
        int stringIndex = 0;
        
        for (String appLaunchURL : BEDROCK_APP_LAUNCHURL_LIST)
        {
	        // Only an exact, case-insensitive match starts an app. If that package has no launch
	        // intent, the URL falls through to the whitelist check below.
	        if (url.equalsIgnoreCase(appLaunchURL))
	        {
	        	//Create the intent to launch another app
	        	String appPackage = BEDROCK_APP_PACKAGE_LIST[stringIndex];
	        	Intent launchIntent = m_parent.getM_applicationContext().getPackageManager().getLaunchIntentForPackage(appPackage);
	        	if(launchIntent != null)
	        	{
	        		// NEW_TASK starts the other app in its own task.
	        		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		m_parent.getM_applicationActivity().startActivity(launchIntent);
	        		return true;
	        	}
	        }

	        ++stringIndex;
        }
   		
        Uri uri = Uri.parse(url);
        
        // if the url host and path are in the whitelist
   		if (isUrlHostPathInWhitehostList(uri.getHost(), uri.getPath()) == true)
   		{
       		// this is now the current url
       		m_currentURL = url;
       		// These flags make syncCookies skip until onLoadResource and onPageFinished report the
       		// page. The snapshot reset and the cleared deleted list below give the new page a
       		// fresh comparison.
       		m_pendingPageChange = true;
       		m_pageLoading = true;

       		// reset the previous cookie state for this page
            m_previousWebviewCookieList = null;
            m_previousCookieString = "";

            // clear the cookie deleted for URL list
            m_cookieDeletedForURLList.clear();
            
            // reset the force reset flag
            m_forceWebviewCookieFlushAndReset = false;
       		
       		// set cookies before loading the URL
       		setCookiesForURL(url);
   			
   			Log.i("BedrockInterface", "brWebViewClient::shouldOverrideUrlLoading: internal url: " + url);
   			// The page is loaded explicitly after its cookies are written. The method returns true
   			// in every case, so the WebView never continues the original navigation on its own.
   			view.loadUrl(url);
   		}
   		else
   		{
   			Log.i("BedrockInterface", "brWebViewClient::shouldOverrideUrlLoading: external url: " + url);
            String scheme = uri.getScheme();
            // A URL with no scheme cannot be handed to another app; it is logged and still
            // reported as handled, so nothing loads.
            if (scheme == null)
            {
                Log.e("BedrockInterface", "shouldOverrideUrlLoading Bad address: " + url);
                return true;
            }
            
   			// Scheme tests are exact and case-sensitive, so "MAILTO" would fall to the browser
   			// branch.
   			if (scheme.contentEquals("mailto"))
            {
                if (!launchEmail(view, uri))
                {
                    // launch the error dialog
                    m_parent.displayErrorDialog(m_parent.getLocalizedString("loc_Error"), m_parent.getLocalizedString("loc_ErrorUnableToEmail"));
                }
            }
            else if (scheme.contentEquals("sms"))
            {
               if (!launchText(view, uri))
               {
                   // launch the error dialog
                   m_parent.displayErrorDialog(m_parent.getLocalizedString("loc_Error"), m_parent.getLocalizedString("loc_ErrorUnableToSMS"));
               }
            }
            else if (scheme.contentEquals("tel"))
            {
               if (!launchTelephone(view, uri))
               {
                   // launch the error dialog
                   m_parent.displayErrorDialog(m_parent.getLocalizedString("loc_Error"), m_parent.getLocalizedString("loc_ErrorUnableToCall"));
               }
            }
            else // default behavior; launch url in the a browser
            {
                if (!launchURL(view, uri))
                {
                    // launch the error dialog
                    m_parent.displayErrorDialog(m_parent.getLocalizedString("loc_Error"), m_parent.getLocalizedString("loc_UnableToOpenExternalPage"));
                }
            }
   		}
   		
   		// True tells the WebView that this method handled the URL, for internal and external cases
   		// alike.
   		return true;        	   	
   	}

    private boolean launchURL(WebView view, Uri uri)
    {
        // Returns false only when no activity can view the URI; the caller turns that into an
        // error dialog.
        boolean retVal = true;
        Context context = view.getContext();
        Intent intent =  new Intent(Intent.ACTION_VIEW, uri);
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            retVal = false;
        }
        return retVal;
    }

    // mailto: and sms: URIs are opaque, so their query is read from the same text parsed as a hierarchical URI
    private static Uri getQueryUri(Uri uri)
    {
        return uri.isHierarchical() ? uri : Uri.parse(uri.toString().replaceFirst(":", ":///"));
    }

    private boolean launchEmail(WebView view, Uri uri)
    {
        boolean retVal = true;
        Context context = view.getContext();
        // The intent carries a bare "mailto:", and all fields travel as extras.
        Intent intent =  new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        Uri queryUri = getQueryUri(uri);
        // The recognized keys are subject, body, to, cc and bcc, and other keys are ignored. The
        // body and address values pass through Html.fromHtml, so HTML entities in them are
        // decoded.
        for (String key : queryUri.getQueryParameterNames())
        {
            if (key.contentEquals("subject"))
            {
                intent.putExtra(Intent.EXTRA_SUBJECT, queryUri.getQueryParameter(key));
            }
            else if (key.contentEquals("body"))
            {
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(queryUri.getQueryParameter(key)));
            }
            else if (key.contentEquals("to"))
            {
                intent.putExtra(Intent.EXTRA_EMAIL, new String [] { Html.fromHtml(queryUri.getQueryParameter(key)).toString() });
            }
            else if (key.contentEquals("cc"))
            {
                intent.putExtra(Intent.EXTRA_CC, new String [] { Html.fromHtml(queryUri.getQueryParameter(key)).toString() });
            }
            else if (key.contentEquals("bcc"))
            {
                intent.putExtra(Intent.EXTRA_BCC, new String [] { Html.fromHtml(queryUri.getQueryParameter(key)).toString() });
            }
        }
        if (!uri.isHierarchical())
        {
            // the recipient stands between the scheme and the query
            String uriString = uri.toString().split("\\?")[0];
            String[] uriArray = uriString.split(":");
            if (uriArray != null && uriArray.length >= 2)
            {
                intent.putExtra(Intent.EXTRA_EMAIL, new String [] { uriArray [1] });
            }
        }
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            retVal = false;
        }
        return retVal;
    }

    private boolean launchText(WebView view, Uri uri)
    {
        boolean retVal = true;
        Context context = view.getContext();
        Intent intent =  new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
        // Only the body query parameter is forwarded, as the sms_body extra; it is null when the
        // URI has no body.
        intent.putExtra("sms_body", getQueryUri(uri).getQueryParameter("body"));
        try
        {
           context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            retVal = false;
        }
        return retVal;
    }

    private boolean launchTelephone(WebView view, Uri uri)
    {
        boolean retVal = true;
        TelephonyManager telephonyManager = (TelephonyManager)m_parent.getM_applicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // a device that can place calls reports a phone type; reading its own number is not needed to dial
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            // Without a phone radio this counts as a failure, and the caller shows the
            // unable-to-call dialog.
            retVal = false;
        }
        else
        {
            Context context = view.getContext();
            // ACTION_DIAL opens the dialer with the tel: number filled in and leaves placing the
            // call to the user.
            Intent intent =  new Intent(Intent.ACTION_DIAL);
            intent.setData(uri);
            try
            {
               context.startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                retVal = false;
            }
        }
        return retVal;
    }

 	// override onLoadResource so we can keep track of the cookies while the page is loading
    @Override
    public void onLoadResource(WebView view, String url) 
    {
        // Loads of other resources are ignored; only a load of the exact current URL string
        // counts.
        if (url.equals(m_currentURL))
        {
            Log.i("BedrockInterface", "brWebViewClient::onLoadResource: updating for current url: " + url);
            
            // Cookies are written again before the flags change. Setting m_pageLoading keeps
            // syncCookies off until onPageFinished, and m_pendingPageChange is cleared because the
            // navigation has now been seen.
            setCookiesForURL(url);
            m_pageLoading = true;
            m_pendingPageChange = false;
            m_parent.getM_pageLoadProgressBar().setVisibility(View.VISIBLE);
            String urlCookies = m_parent.getM_webViewCookieManager().getCookie(url);
            if (urlCookies != null)
            {
                Log.i("BedrockInterface", "brWebViewClient::onLoadResource: url: " + url);
            } 
        }
    }
    	    
    // override onReceivedError to prevent browser from displaying it's own error dialog.              	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
	      // Handle the error
	      Log.i("BedrockInterface", "brWebViewClient::onReceivedError: errorCode: " + errorCode + " description: " + description + "failingUrl: " + failingUrl);
	      
	      // Every load error hides the browser and shows the connection-lost dialog.
	      String titleString = m_parent.getLocalizedString("loc_Error");
	      String messageString = m_parent.getLocalizedString("loc_ErrorUnableToConnectMessage");
	      String okTextString = m_parent.getLocalizedString("loc_OK");
	      String logoutTextString = "";
	      
	      // The log-out button label stays empty when the user logged on anonymously.
	      if (m_parent.getM_wrapper().GetLoggedOnAnonymously() == false)
	      {
	    	  logoutTextString = m_parent.getLocalizedString("loc_LogOut");
	      }

	      // close the browser
	      m_parent.setBrowserInvisible();

	      // launch the error dialog
	      m_parent.displayConnectionLostDialog(titleString, messageString, okTextString, logoutTextString);
	}
	
	// clear all cookies
    public void clearCookiesForDomain(String domain)
    {
 		// Wipes every WebView cookie, then writes the master list back for the current URL, so
 		// only master cookies remain in the store.
 		m_parent.getM_webViewCookieManager().removeAllCookie();
        setCookiesForURL(m_currentURL);
    }
	
 	// Create a cookie with the supplied attributes.
	public BasicClientCookie createCookie(String name, String value, String expiration, String domain, boolean isSecure)
	{
		// The path is always "/". Expiration is either the literal "Session", matched
		// case-sensitively here, which gives no expiry date, or a yyyy-MM-dd string parsed with
		// the US locale. A string that fails to parse is logged and leaves the expiry null.
		BasicClientCookie newCookie = new BasicClientCookie(name, value);
		newCookie.setPath("/");
		newCookie.setDomain(domain);
		newCookie.setSecure(isSecure);
		if (expiration.equals("Session") == false)
		{
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date expirationDate = null;
			try 
			{
				expirationDate = dateFormatter.parse(expiration);
			} 
			catch (ParseException e1) 
			{
				e1.printStackTrace();
			}
			newCookie.setExpiryDate(expirationDate);
		}
        return newCookie;
	}

	// Returns a list of cookies for the webview
    private List<BasicClientCookie> createListOfCurrentWebviewCookies(String webviewCookieString)
    {
        // create list of webview cookies
        List<BasicClientCookie> webviewCookieList = new ArrayList<BasicClientCookie>();

        // get the cookies from the webview
        if (webviewCookieString != null)
        {
            // split the cookie on the ; delimiter
            final Pattern p = Pattern.compile(";");
            // Each segment is split again on "=", and only a segment with exactly two parts counts
            // as a pair. A value that contains "=", or an empty value as in "a=", is a lone token
            // and is dropped unless it reads "secure".
            String [] cookiesArray = p.split(webviewCookieString);
            if (cookiesArray != null)
            {
                // State of the cookie being built. Domain, expires and secure belong to it until
                // the next plain pair starts another cookie.
                String currentCookieName = "";
                String currentCookieValue = "";
                String currentDomainValue = "";
                String currentExpireValue = "";
                boolean hasNameValue = false;
                boolean hasDomain = false;
                boolean hasExpire = false;
                boolean hasSecure = false;
                for (String currentPair : cookiesArray)
                {
                    String [] pairArray = currentPair.split("=");
                    if (pairArray.length == 2)
                    {
                        // The first pair in the string becomes the first cookie's name and value.
                        if (hasNameValue == false)
                        {
                            currentCookieName = pairArray[0].trim();
                            currentCookieValue = pairArray[1].trim();
                            hasNameValue = true;
                        }
                        else
                        {
                            String key = pairArray [0].trim();
                            String value = pairArray [1].trim();
                            // domain and expires pairs attach to the current cookie instead of
                            // starting a new one.
                            if (key.equalsIgnoreCase(DOMAIN))
                            {
                                currentDomainValue = value;
                                hasDomain = true;
                            }
                            else if (key.equalsIgnoreCase(EXPIRES))
                            {
                                currentExpireValue = value;
                                hasExpire = true;
                            }
                            else
                            {
                                // Any other pair starts a new cookie, so the current one is
                                // emitted first. For "a=1; b=2", a is emitted here with an empty
                                // domain and a session expiry, and b is held.
                                if (hasDomain == false)
                                {
                                    currentDomainValue = "";
                                }
                                if (hasExpire == false)
                                {
                                    currentExpireValue = "Session";
                                }
                                BasicClientCookie newCookie = createCookie(currentCookieName, currentCookieValue, currentExpireValue, currentDomainValue, hasSecure);
                                webviewCookieList.add(newCookie);
                                hasDomain = false;
                                hasExpire = false;
                                hasSecure = false;

                                currentCookieName = key;
                                currentCookieValue = value;
                                hasNameValue = true;
                            }
                        }
                    }
                    else
                    {
                        String value = currentPair.trim();
                        // A bare secure token sets the flag on the cookie being built, which is
                        // the one before it in the string.
                        if (value.equalsIgnoreCase(SECURE))
                        {
                            hasSecure = true;
                        }
                    }
                }

                // the last cookie is added once the loop has read all its attributes
                if (hasDomain == false)
                {
                    // Only the last cookie gets a domain taken from the current URL's host. Host
                    // "a.b.net" gives ".a.b.net", while "b.net", which getHostAndPath already
                    // returned as ".b.net", is kept as is.
                    String [] hostAndPath = getHostAndPath(m_currentURL);
                    if (hostAndPath != null)
                    {
                        String host = hostAndPath[0];
                        if (host != null)
                        {
                            // a host with a single period already has its leading period
                            currentDomainValue = host.startsWith(".") ? host : "." + host;
                        }
                    }
                }
                if (hasExpire == false)
                {
                    currentExpireValue = "Session";
                }
                BasicClientCookie newCookie = createCookie(currentCookieName, currentCookieValue, currentExpireValue, currentDomainValue, hasSecure);
                webviewCookieList.add(newCookie);
            }
        }
        return webviewCookieList;
    }

    /**
     * True while a navigation is pending or a page is loading, when no URL is current, or when the
     * WebView holds no cookies for the current URL. syncCookies and unforced clearExpiredCookies
     * do nothing then.
     */
    public boolean skipCookieOperation()
    {
        return m_pendingPageChange || m_pageLoading || m_currentURL.equals("") || m_cookieList == null || m_parent.getM_webViewCookieManager().getCookie(m_currentURL) == null;
    }

    public void clearExpiredCookies(String clearUrl, boolean forceClear)
    {
        // forceClear bypasses the skip checks. The cookie strings before and after are compared
        // only to log whether the sweep removed anything.
        if (forceClear || !skipCookieOperation())
        {
            String preExpireCookies = m_parent.getM_webViewCookieManager().getCookie(clearUrl);

            m_parent.getM_webViewCookieManager().removeExpiredCookie();
            // CookieSyncManager.sync writes the in-memory removal through to cookie storage.
            CookieSyncManager.getInstance().sync();

            String postExpireCookies = m_parent.getM_webViewCookieManager().getCookie(clearUrl);
            if ((preExpireCookies != null) && (postExpireCookies != null) && (preExpireCookies.equals(postExpireCookies) == false))
            {
                Log.i("BedrockInterface", "clearExpiredCookies removed expired cookies for url: " + clearUrl);
            }
        }
    }

	// compare cookies between the webview's internal copy and our master list of cookies
	// try to keep the two in sync
 	public void syncCookies()
 	{
        if (skipCookieOperation())
        {
            return;
        }

 	    // used to track if we need to reset the webview's cookies and sync them with our master list
        boolean doWebviewCookieFlushAndReset = false;

        // The whole comparison runs under the master list's lock, so refreshCookie and
        // setCookiesForURL on other threads wait until it ends.
        synchronized (m_cookieList)
        {
            // remove any expired cookies to make sure we do not operate on them
            clearExpiredCookies(m_currentURL, false);

            // get the local webview cookies
            String currentWebviewCookieString = m_parent.getM_webViewCookieManager().getCookie(m_currentURL);
            if (currentWebviewCookieString == null)
            {
                return;
            }

            if (m_previousWebviewCookieList != null)
            {
                // An unchanged cookie string leaves nothing to compare. This shortcut needs a
                // snapshot, so the first pass after a navigation or a page finish always runs.
                if (m_previousCookieString.equals(currentWebviewCookieString))
                {
                    // no change in the cookies so no need to compare them
                    return;
                }
                else
                {
                    Log.i("BedrockInterface", "SyncCookie webview cookies changed for URL: " + m_currentURL);
                }
            }

            // reset the previous cookie string with the new cookie string
            m_previousCookieString = currentWebviewCookieString;

            // get the base domain of the current URL
            String [] hostAndPath = getHostAndPath(m_currentURL);
            String baseDomain = ".";
            if (hostAndPath != null)
            {
                String host = hostAndPath[0];
                if (host != null)
                {
                    baseDomain = getBaseDomain(host);
                }
            }

            List<BasicClientCookie> webviewCookieList = createListOfCurrentWebviewCookies(currentWebviewCookieString);

            List<BasicClientCookie> webviewRemovedCookieList = new ArrayList<BasicClientCookie>();

            // check if any of the previous cookies are missing
            if (m_previousWebviewCookieList != null)
            {
                // Removal detection: an internal cookie in the previous snapshot that is absent
                // from the current string has left the WebView since the last pass.
                for (BasicClientCookie currentPreviousCookie : m_previousWebviewCookieList)
                {
                    // check if there is an internal cookie that is missing from the current webview cookie list
                    if (isBedrockCookieName(currentPreviousCookie.getName()))
                    {
                        int currentCookieInstanceCount = 0;
                        int previousCookieInstanceCount = 0;

                        // check the instance count of this cookie in the previous webview cookie list
                        for (BasicClientCookie currentPreviousCountInstancesCookie : m_previousWebviewCookieList)
                        {
                            if (currentPreviousCountInstancesCookie.getName().equalsIgnoreCase(currentPreviousCookie.getName()))
                            {
                                ++previousCookieInstanceCount;
                            }
                        }
                        for (BasicClientCookie currentWebViewCookie : webviewCookieList)
                        {
                            if (currentWebViewCookie.getName().equalsIgnoreCase(currentPreviousCookie.getName()))
                            {
                                ++currentCookieInstanceCount;
                            }
                        }

                        // If the previous list held two "PageID" entries and the current one has
                        // none, PageID goes on the removed list and the pair of deletes below is
                        // written twice.
                        if (currentCookieInstanceCount == 0 && previousCookieInstanceCount > 0)
                        {
                            Log.i("BedrockInterface", "brWebViewClient::syncCookies adding cookie to removed list: " + currentPreviousCookie.getName()
                                    + " URL: " + m_currentURL);
                            webviewRemovedCookieList.add(currentPreviousCookie);

                            for (int i = 0; i < previousCookieInstanceCount; i ++)
                            {
                                // now try to delete this missing cookie from the webview
                                String deleteCookieString = currentPreviousCookie.getName() + "=" + "; " + PATH + "=" + PATH_DELIM + "; " + DOMAIN + "=" + "." + baseDomain + "; "
                                        + EXPIRES + "=" + EXPIRE_COOKIE_DATE;
                                Log.i("BedrockInterface", "Delete cookie string: " + deleteCookieString);
                                m_parent.getM_webViewCookieManager().setCookie(m_currentURL, deleteCookieString);

                                clearExpiredCookies(m_currentURL, false);

                                deleteCookieString = currentPreviousCookie.getName() + "=" + "; " + DOMAIN + "=" + "." + baseDomain + "; " + EXPIRES + "=" + EXPIRE_COOKIE_DATE;
                                m_parent.getM_webViewCookieManager().setCookie(m_currentURL, deleteCookieString);

                                clearExpiredCookies(m_currentURL, false);
                            }
                            Log.i("BedrockInterface", "SyncCookie webview cookies updated for URL: " + m_currentURL);
                        }
                    }
                }
            }

            // check if any of the new cookies are different from the internal bedrock browser cookies
            for (BasicClientCookie currentWebViewCookie : webviewCookieList)
            {
                // look for this cookie name in our internal cookie list
                if (isBedrockCookieName(currentWebViewCookie.getName()))
                {
                    boolean cookieInMasterList = false;
                    // updatedCookieNameList starts fresh for each WebView cookie, so it only
                    // catches master entries that share a name. If the master list holds
                    // GameName=x and GameName=y and the WebView has GameName=z, the first entry
                    // becomes z and the second, still different, sets the flush flag instead of
                    // being updated.
                    ArrayList<String> updatedCookieNameList = new ArrayList<String>();
                    for(BasicClientCookie currentMasterCookie : m_cookieList)
                    {
                        if (currentWebViewCookie.getName().equalsIgnoreCase(currentMasterCookie.getName()))
                        {
                            cookieInMasterList = true;
                            if (!currentWebViewCookie.getValue().equalsIgnoreCase(currentMasterCookie.getValue()))
                            {
                                boolean alreadyUpdated = false;
                                for (String alreadyUpdatedCookieName : updatedCookieNameList)
                                {
                                    if (currentMasterCookie.getName().equalsIgnoreCase(alreadyUpdatedCookieName))
                                    {
                                        Log.i("BedrockInterface", "Already updated cookie: " + alreadyUpdatedCookieName);
                                        alreadyUpdated = true;
                                        doWebviewCookieFlushAndReset = true;
                                    }
                                }

                                if (!alreadyUpdated)
                                {
                                    Log.i("BedrockInterface", "Updating cookie: " + currentMasterCookie.getName());
                                    updatedCookieNameList.add(currentMasterCookie.getName());
                                    currentMasterCookie.setValue(currentWebViewCookie.getValue());
                                }
                            }
                        }
                    }
                    // A name missing from the master list is added unless it was deleted for the
                    // current URL; names in BEDROCK_DYNAMIC_COOKIES are added even then.
                    if (cookieInMasterList == false)
                    {
                        boolean foundCookie = false;

                        if (!isDynamicReAddCookie(currentWebViewCookie.getName()))
                        {
                            // look to see if this cookie is in our deleted cookie list
                            for (String currentDeletedCookie : m_cookieDeletedForURLList)
                            {
                                if (currentDeletedCookie.equalsIgnoreCase(currentWebViewCookie.getName()))
                                {
                                    foundCookie = true;
                                }
                            }
                        }

                        if (foundCookie == false)
                        {
                            Log.i("BedrockInterface", "brWebViewClient::syncCookies adding new cookie from webview: " + currentWebViewCookie.getName()
                                    + " URL: " + m_currentURL);
                            // The parsed cookie object itself is added, with the domain and expiry
                            // that createListOfCurrentWebviewCookies gave it.
                            m_cookieList.add(currentWebViewCookie);
                        }
                    }
                }
            }

            // if we deleted any cookies from the webview we must remove them from our mastercookielist
            if (!webviewRemovedCookieList.isEmpty())
            {
                // Master entries are removed by name, so every entry with a removed name goes,
                // whatever its domain. The iterator's remove is used because the list is walked at
                // the same time.
                Iterator<BasicClientCookie> masterIter = m_cookieList.iterator();
                while (masterIter.hasNext())
                {
                    BasicClientCookie currentMasterCookie = masterIter.next();
                    boolean cookieFromRemoveList = false;
                    for (BasicClientCookie removedPreviousCookie : webviewRemovedCookieList)
                    {
                        if (removedPreviousCookie.getName().equalsIgnoreCase(currentMasterCookie.getName()))
                        {
                            cookieFromRemoveList = true;
                        }
                    }

                    if (cookieFromRemoveList)
                    {
                        Log.i("BedrockInterface", "brWebViewClient::syncCookies removing cookie deleted from webview: " + currentMasterCookie.getName()
                                + " for URL: " + m_currentURL);
                        masterIter.remove();
                    }
                }
            }

            // save the new webview cookie list
            m_previousWebviewCookieList = webviewCookieList;
        }

        // Runs after the lock is released. The WebView store is wiped and rebuilt from the master
        // list, so duplicate master entries are all written back.
        if (doWebviewCookieFlushAndReset || m_forceWebviewCookieFlushAndReset)
        {
            m_forceWebviewCookieFlushAndReset = false;
            Log.i("BedrockInterface", "Removing All Cookies From Webview!");
            m_parent.getM_webViewCookieManager().removeAllCookie();

            // Clearing in place empties the list just saved as the snapshot. The next pass then
            // has an empty baseline and reports no removals, while the string shortcut still
            // applies.
            m_previousWebviewCookieList.clear();

            // resync cookies back to the webview
            setCookiesForURL(m_currentURL);

            Log.i("BedrockInterface", "SyncCookie webview cookies updated for URL: " + m_currentURL);
        }
    }
		
	/**
	 * Updates every master entry with this name whose domain matches, without stopping at the
	 * first hit. With hasDomain false only entries without a domain match; with hasDomain true
	 * only entries whose domain equals currentDomainValue, ignoring case.
	 */
	public void refreshCookie(String currentCookieName, String currentCookieValue, String currentDomainValue,
                              String currentExpireValue, boolean hasDomain, boolean hasExpire, boolean hasSecure)
	{
        boolean foundExistingCookie = false;
        synchronized (m_cookieList)
        {
            for (BasicClientCookie currentCookie : m_cookieList)
            {
                // Matching cookie names:
                // If we don't have a domain, try to match any cookie with no domain.
                // If we  have a domain, try to match any cookie with the same domain.
                if (currentCookieName.equalsIgnoreCase(currentCookie.getName()) &&
                        (((hasDomain == false) && (currentCookie.getDomain() == null || currentCookie.getDomain().isEmpty())) ||
                                ((hasDomain == true) && (currentCookie.getDomain() != null && currentCookie.getDomain().equalsIgnoreCase(currentDomainValue)))))
                {
                    foundExistingCookie = true;
                    currentCookie.setValue(currentCookieValue);

                    if (hasDomain)
                    {
                        currentCookie.setDomain(currentDomainValue);
                    }

                    // The expiry changes only when one is given that is not "session" in any
                    // letter case; an unparsable date clears the expiry.
                    if (hasExpire && !currentExpireValue.equalsIgnoreCase("session"))
                    {
                        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        Date expirationDate = null;
                        try
                        {
                            expirationDate = dateFormatter.parse(currentExpireValue);
                        }
                        catch (ParseException e1)
                        {
                            e1.printStackTrace();
                        }
                        currentCookie.setExpiryDate(expirationDate);
                    }

                    // secure can only be switched on here, never off.
                    if (hasSecure)
                    {
                        currentCookie.setSecure(true);
                    }
                }
            }

            if (!foundExistingCookie)
            {
                // A new entry gets no path set, unlike createCookie; setCookiesForURL writes
                // path=/ for it all the same.
                BasicClientCookie newCookie = new BasicClientCookie(currentCookieName, currentCookieValue);
                if (hasDomain)
                {
                    newCookie.setDomain(currentDomainValue);
                }

                if (hasExpire && !currentExpireValue.equalsIgnoreCase("session"))
                {
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    Date expirationDate = null;
                    try
                    {
                        expirationDate = dateFormatter.parse(currentExpireValue);
                    }
                    catch (ParseException e1)
                    {
                        e1.printStackTrace();
                    }
                    newCookie.setExpiryDate(expirationDate);
                }

                if (hasSecure)
                {
                    newCookie.setSecure(true);
                }

                Log.i("BedrockInterface", "brWebViewClient::refreshCookie adding new cookie: " + currentCookieName);

                synchronized (m_cookieList)
                {
                    m_cookieList.add(newCookie);
                }
            }
        }
	}

 	// set the cookies for the webview before we load the URL
	public void setCookiesForURL(String url)
	{
		// Writes each master cookie whose domain appears in the URL into the WebView cookie
		// manager. Cookies already in the store are not removed.
		synchronized (m_cookieList)
		{
			for(BasicClientCookie currentCookie : m_cookieList)
			{
				// strip the leading period from the domain to compare it with the URL
				String currentDomain = currentCookie.getDomain();
                String domainCompareWithURL = currentDomain;
                boolean createdDomain = false;
                
                if (currentDomain != null)
				{
                    if (currentDomain.startsWith("."))
	                {
	                	int domainLength = currentDomain.length();
	                	domainCompareWithURL = TextUtils.substring(currentDomain, 1, domainLength);
	                	domainCompareWithURL.toLowerCase();
	                }
				}
                else
                {
                    // assume a default domain
                    String []hostAndPath = getHostAndPath(url);
                    currentDomain = DEFAULT_ACTIVATE_DOMAIN;
                    if (hostAndPath != null)
                    {
                        String host = hostAndPath[0];
                        if (host != null)
                        {
                            currentDomain = getBaseDomain(host);
                            int domainLength = currentDomain.length();
                            domainCompareWithURL = TextUtils.substring(currentDomain, 1, domainLength);
                            domainCompareWithURL.toLowerCase();
                        }
                    }
                    createdDomain = true;
                    Log.i("BedrockInterface", "brWebViewClient::setCookiesForURL created domain: " + currentDomain + " for URL: " + url);
                }
                
                String lowercaseURL = url.toLowerCase();
                
                // The domain test is a plain substring search of the lowercased URL, so it can
                // also match inside the path or query.
                if (createdDomain || lowercaseURL.lastIndexOf(domainCompareWithURL) >= 0)
                {
                    Date expireDate = currentCookie.getExpiryDate();
                    String expireString = null;
                    if (expireDate != null)
                    {
                        // The expiry is formatted in GMT as day, month abbreviation, year and
                        // time. A cookie without an expiry is written without an expires
                        // attribute.
                        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z", Locale.US);
                        dateFormatter.setTimeZone(new SimpleTimeZone(0,"GMT"));
                        expireString = dateFormatter.format(expireDate);
                    }
                    // Built as name=value;path=/;domain=D, followed by an optional "; expires=..."
                    // and "; secure".
                    String cookieString = currentCookie.getName() + "=" + currentCookie.getValue() + ";path=/" + ";domain=" + currentDomain;
                    if (expireString != null)
                    {
                        cookieString += "; " + EXPIRES + "=" + expireString;
                    }
                    if(currentCookie.isSecure() == true)
                    {
                        cookieString += "; " + SECURE;
                    }

                    Log.i("BedrockInterface", "brWebViewClient::setCookiesForURL, setting cookies for url: " + url + " cookie: " + currentCookie.getName());

                    m_parent.getM_webViewCookieManager().setCookie(url, cookieString);
                }
			}
		}
		
		// sync cookies with the webview
		CookieSyncManager.getInstance().sync();
	}
	
	// add deleted cookie to the list so that we don't sync it back from the webview for the current URL
	public void setDeletedCookieForCurrentURL(String deletedCookie)
	{
        // Each name is kept once, compared ignoring case. shouldOverrideUrlLoading clears the list
        // on every accepted navigation, so a deletion only holds for the page loaded at the time.
        boolean foundCookie = false;
        for (String currentCookie : m_cookieDeletedForURLList)
        {
            if (currentCookie.equalsIgnoreCase(deletedCookie))
            {
                foundCookie = true;
                break;
            }
        }

        if (foundCookie == false)
        {
            Log.i("BedrockInterface", "brWebViewClient::setDeletedCookieForCurrentURL, adding deleted cookie for url: " + m_currentURL + " cookie: " + deletedCookie);
            m_cookieDeletedForURLList.add(deletedCookie);
        }
	}
	
	// clears the deleted cookie list for the URL
	public void clearDeletedCookiesForCurrentURL()
	{
		// The same reset that an accepted navigation performs in shouldOverrideUrlLoading.
		m_cookieDeletedForURLList.clear();
	}
	
	// return internal cookie list
	public List<BasicClientCookie> getCookieList()
	{
		// Returns the live master list, not a copy; the methods here lock on this same object
		// while they walk it.
		return m_cookieList;
	}
	
	// return current URL
	public String getCurrentUrl()
	{
		return m_currentURL;
	}
	
	// closes the current URL
	public void closeUrl()
	{
		// An empty current URL makes skipCookieOperation true, so syncCookies and unforced expiry
		// sweeps stop until the next accepted navigation.
		m_currentURL = "";
	}
}
