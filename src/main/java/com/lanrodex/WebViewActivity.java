/*
 * Shows a URL passed in the launching intent in a WebView and adds site-specific behaviour on top
 * of it. Loads of https URLs on the site host carry an access-key header read from preferences.
 * Site resources with a method query parameter act as commands: open a link outside, share text,
 * or store a new key and close. After each page load the client reads page metadata to fill the
 * share intent, show the share item and decide whether back leaves the activity. On tracking
 * pages, sharing offers the link or a GPX download, which passes through the document picker
 * before being written.
 */
package com.lanrodex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.NavUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.android.volley.toolbox.StringRequest;

import util.AppUtils;
import util.VolleyQueue;

public class WebViewActivity extends androidx.appcompat.app.AppCompatActivity {

	private WebView webView;

	/**
	 * Filled by page loads and share commands and sent by shareContent. Its action and type are
	 * set in onCreateOptionsMenu.
	 */
	private final Intent shareIntent = new Intent();
	private final Context context = this;
	/**
	 * Matched against the picker result in onActivityResult.
	 */
	private final int gpxRequestCode = 11;

	/**
	 * Set on each finished page. shareGpx and the share menu read it, so they need at least one
	 * finished load.
	 */
	private String currentUrl;
	private String gpxContent;
	private String geoOrigin;
	private GeolocationPermissions.Callback geoCallback;
	/**
	 * When true, back and up leave the activity instead of walking web history.
	 */
	private boolean rootNavigation;
	private MenuItem progressItem;
	private MenuItem shareItem;

	/**
	 * With no stored key, the default "-" is sent as the header. Only a stored empty key leaves
	 * the map empty.
	 */
	private Map<String, String> getAuthHeaders() {
		SharedPreferences sharedPref = getSharedPreferences("pref", Context.MODE_PRIVATE);
		String key = sharedPref.getString("clavekey", "-");
		Map<String, String> headers = new HashMap<String, String>();
		if (key.length() > 0) {
			headers.put("access-key", key);
		}
		return headers;
	}

	/**
	 * Only https on that exact host passes, so http and subdomains fail. Passing URLs alone
	 * receive the auth header and may issue commands.
	 */
	private static boolean isSiteUrl(String url) {
		if (url == null) return false;
		Uri uri = Uri.parse(url);
		return "https".equalsIgnoreCase(uri.getScheme()) && "www.marlin.example".equalsIgnoreCase(uri.getHost());
	}

	private void shareGpx() {
		// part of the page url from its fifth "/", query removed
		int index = indexOfNth(currentUrl, "/", 4);
		String route = currentUrl.substring(index);
		int question = route.indexOf("?");
		if (question > 1) route = route.substring(0, question);
		int index2 = indexOfNth(route, "/", 1);
		String fileName = route.substring(index2 + 1);
		String url = "https://www.marlin.example/races" + route + "/route.gpx";
		VolleyQueue.getInstance(context.getApplicationContext()).getRequestQueue().add(new StringRequest(Request.Method.GET, url, (response) -> createGpxFile(fileName, response), (error) -> onGpxError(error)));
		AppUtils.logEvent(context.getApplicationContext(), "Share_GPX", AppUtils.getSessionId());
	}
	/**
	 * Keeps the text in gpxContent so onActivityResult can write it once the user picks a file. If
	 * no picker can start, a toast is shown and the error is logged.
	 */
	private void createGpxFile(String fileName, String content) {
		gpxContent = content;
		try {
			Intent gpxIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			gpxIntent.addCategory(Intent.CATEGORY_OPENABLE);
			gpxIntent.setType("application/gpx+xml");
			gpxIntent.putExtra(Intent.EXTRA_TITLE, fileName+".gpx");
			startActivityForResult(gpxIntent, gpxRequestCode);
		} catch (Exception e) {
			Toast.makeText(context, getString(R.string.errorGpx), Toast.LENGTH_LONG).show();
			AppUtils.logError(e);
		}
	}
	/**
	 * Returns the index of match number nth+1, or -1 when there are fewer matches; nth 0 gives the
	 * first match. Example: "a/b/c" with nth 1 gives 3.
	 */
	private static int indexOfNth(String str, String value, int nth) {
		int offset = str.indexOf(value, 0);
		while (nth-- > 0 && offset != -1) offset = str.indexOf(value, offset + 1);
		return offset;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView(String urlToLoad) {
		setContentView(R.layout.admin_view);
		webView = findViewById(R.id.web_view);

		// A registration URL carrying an access key prefers cached content over the network. A
		// match at index 0 does not count because the test is > 0.
		if (urlToLoad.indexOf("register?access_key=")>0) {
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		} else {
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}

		webView.getSettings().setDomStorageEnabled(true);
		// Inserts an app marker before "Android". A user agent without "; Android" stays
		// unchanged.
		String userAgent = webView.getSettings().getUserAgentString().replace("; Android", "; MarlinApp; Android");
		webView.getSettings().setUserAgentString(userAgent);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportMultipleWindows(true);
		
		webView.setWebViewClient(new EstelaWebViewClient());
		webView.setWebChromeClient(new GeolocationChromeClient());
		// Only site URLs get the auth header; any other URL loads with an empty header map.
		webView.loadUrl(urlToLoad, isSiteUrl(urlToLoad) ? getAuthHeaders() : new HashMap<String, String>());
		
		if (Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}	
	}

	@Override
	public Intent getParentActivityIntent() {
		// Builds the parent from the class named in the ParentClassSource extra. A missing or
		// unknown name falls back to the launching intent itself.
		Intent parentIntent = getIntent();
		try {
			String parent = parentIntent.getStringExtra("ParentClassSource");
			return new Intent(this, Class.forName(parent));
		} catch (Exception e) {   }
		return parentIntent;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		// Cancelled pickers and other request codes are ignored.
		if (resultCode == Activity.RESULT_OK && requestCode == gpxRequestCode) {
			Uri uri = resultData.getData();
			try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "w");
				 FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor())) {
				// The gpxContent field holds the downloaded text across the document picker. It is
				// written in the platform default charset. Both are closed on a failure too.
				fileOutputStream.write(gpxContent.getBytes());
				fileOutputStream.flush();
			} catch (Exception e) {
				Toast.makeText(context, getString(R.string.errorGpx), Toast.LENGTH_LONG).show();
				AppUtils.logError(e);
				return;
			}
			// Opening the saved file in a viewer is best effort, and a failure here is silently
			// dropped.
			try {
				Intent openGpxIntent = new Intent(Intent.ACTION_VIEW);
				openGpxIntent.setDataAndType(uri, "application/gpx+xml");
				openGpxIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				context.startActivity(openGpxIntent);
			} catch (Exception e) {   }
		}
	}

	@Override
	public void onBackPressed() {
		// Web history is used only when the current page is not marked as a root page.
		if (webView.canGoBack()  && ! rootNavigation) {
			webView.goBack();
		} else {
			finish();
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtils.onConfigChanged(this, newConfig);
	}
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// AppUtils.initApp runs 500 ms after creation on the main thread instead of inline.
		Handler myHandler = new Handler(Looper.getMainLooper());
		myHandler.postDelayed(() -> onDelayedCreate(), 500);

		// Tags network traffic from this thread with 7 for traffic statistics.
		TrafficStats.setThreadStatsTag(7);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		Intent receivedIntent = getIntent();
	    Bundle infoBundle = receivedIntent.getExtras();
	    // The launching intent must carry a "url" extra, because setupWebView calls indexOf on it.
	    setupWebView(infoBundle.getString("url"));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(androidx.core.content.ContextCompat.getColor(this.context, R.color.FondoNegro)));
	    setTitle("");

		getWindow().getDecorView().setKeepScreenOn(true);
		AppUtils.onConfigChanged(this, getResources().getConfiguration());
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Id 1 is the share item matched in onOptionsItemSelected. Both items start hidden, and
		// the page callbacks toggle them.
		progressItem = menu.add(0, 0, 0, "");
		progressItem.setActionView(R.layout.progress_bar);
		progressItem.setEnabled(false);
		progressItem.setVisible(false);
		progressItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		shareItem = menu.add(0, 1, 0, "Share");
		shareItem.setIcon(R.drawable.ic_menu_share_holo_dark);
		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		shareItem.setVisible(false);

	  	shareIntent.setAction(Intent.ACTION_SEND);
	  	shareIntent.setType("text/plain");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
    public void onDestroy(){
		super.onDestroy();
		((ViewGroup) getWindow().getDecorView()).removeAllViews();
		if (webView!=null) {
			webView.destroy();
		}
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
			case android.R.id.home:
				if (webView.canGoBack() && !rootNavigation) { // back en pagina web
					webView.goBack();
				} else {
					NavUtils.navigateUpFromSameTask(this); // back correcto en parent
				}
				return true;
		    case 1:
				AppUtils.logEvent(context, "Share_click", AppUtils.getSessionId());

				// Tracking pages ask whether to share a GPX file (negative button) or the link
				// (positive button). Returning true here skips the super call.
				if (currentUrl.indexOf("/tracking-")>0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.share);
					builder.setMessage(R.string.linkOGpx);
					builder.setNegativeButton(R.string.gpx, (dialog, which)-> onShareGpxClicked(dialog, which));
					builder.setPositiveButton(R.string.link, (dialog, which)-> onShareLinkClicked(dialog, which));
					AlertDialog alert = builder.create();
					alert.show();
					return true;
				} else {
					shareContent();
				}
				break;
	    }
        return super.onOptionsItemSelected(item);
	}
	@Override
	public void onPause() {
	    super.onPause();
	    overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 1: // If request is cancelled, the result arrays are empty.
				// Answers the stored WebView callback with retain set to false, and only when a
				// geolocation prompt stored one.
				boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (geoCallback!=null) {
					geoCallback.invoke(geoOrigin, granted, false);
				}
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppUtils.onConfigChanged(this, getResources().getConfiguration());
	}

	/**
	 * Any network or HTTP error shows the same toast as a failed file write.
	 */
	private void onGpxError(VolleyError error) {
		Toast.makeText(context, getString(R.string.errorGpx), Toast.LENGTH_LONG).show();
	}
	private void onDelayedCreate() {
		AppUtils.initApp(this);
	}
	private void onShareGpxClicked(DialogInterface dialog, int which) {
		shareGpx();
	}
	private void onShareLinkClicked(DialogInterface dialog, int which) {
		shareContent();
	}
	private void shareContent() {
		this.startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.compartir)));
	}

	/**
	 * Tracks page loads for the menu and share state, turns site command URLs into actions, and
	 * routes all navigation through loadUrl so site pages keep the auth header.
	 */
	private class EstelaWebViewClient extends WebViewClient {

	    @SuppressLint("WrongConstant")
	    @Override
	    public void onPageFinished(WebView webView, String url) {
	        super.onPageFinished(webView, url);
	        currentUrl = url;
	        String javascript;
	        String title = webView.getTitle();

	        // The title is left unchanged when it equals the URL.
	        if (!url.equals(title))
	            setTitle(title);

	        if (progressItem!=null) {
		        progressItem.setVisible(false);
	        }

	        // Newer platforms ask the page itself. Older ones use a fixed list of root URLs and a
	        // URL test for tracking pages.
	        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
				// A missing value arrives as the text "null", which updateShareIntent checks for.
				javascript = "(function() { return (document.getElementsByName('shareable')[0].getAttribute('content')); })();";
				webView.evaluateJavascript(javascript, result -> updateShareIntent(title, result));

				javascript = "(function() { return (document.getElementsByName('root_navigation').length >= 1 ? 'S':'N'); })();";
				webView.evaluateJavascript(javascript, result -> updateRootNavigation(result));
	        } else {
		        // On these root pages history is cleared and rootNavigation is set, so back closes
		        // the activity.
		        if ((url.indexOf("history=delete")>0) | url.equals("https://www.marlin.example/marks") | url.equals("https://www.marlin.example/dorsals") | url.equals("https://www.marlin.example/races") | url.equals("https://www.marlin.example/dashboard") | url.equals("https://www.marlin.example/clubs") | url.equals("https://www.marlin.example/polars")) {
					webView.clearHistory();
					rootNavigation = true;
				} else {
					rootNavigation = false;
				}
		        if (url.indexOf("/tracking-")>0) {
		        	String followUs = getString(R.string.followUs);
					String s1 = url.replaceFirst("key=(.*)&secret", "secret" );
		        	shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		        	shareIntent.putExtra(Intent.EXTRA_SUBJECT, "[Marlin] " + title);
		        	shareIntent.putExtra(Intent.EXTRA_TEXT, followUs + s1 + "\n@MarlinStreaming");
		        	if (shareItem!=null) {
		        		shareItem.setVisible(true);
		        	}
		        } else {
		        	if (shareItem!=null) {
		        		shareItem.setVisible(false);
		        	}
		        }
	        }
	    }

	    @SuppressLint("WrongConstant")
	    @Override
	    public void onLoadResource(WebView view, String url) {		// commands from the page come as ?method=...
	    	// getQueryParameter throws on opaque URIs, so these pass through untouched.
	    	Uri uri = Uri.parse(url);
	    	if ( ! uri.isHierarchical()) {
	    		super.onLoadResource(view, url);
	    		return;
		    }
	    	String method = uri.getQueryParameter("method");
	    	// Commands act only when both the resource and the current page are site URLs. The
	    	// current load is stopped before the command runs.
	    	if (method!=null && isSiteUrl(url) && isSiteUrl(view.getUrl())) {
		    	view.stopLoading();
			    if (method.equals("open_outside")) {
				    try {
						Intent outIntent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(outIntent);
					} catch (Exception e) {
						AppUtils.logError(e);
					}
			    }
			    if (method.equals("share")) {
				    try {
						// getQueryParameter has already decoded the value. The greedy pattern cuts
						// from the first "key=" to the last "&secret". For "a?key=k1&secret=s" the
						// result is "a?secret=s".
						String txt_content = uri.getQueryParameter("content").replaceFirst("key=(.*)&secret", "secret");
						shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
						shareIntent.putExtra(Intent.EXTRA_SUBJECT, "[Marlin]");
						shareIntent.putExtra(Intent.EXTRA_TEXT, txt_content);
						shareContent();
					} catch (Exception e) {
						AppUtils.logError(e);
					}
			    }
			    if (method.equals("auth")) {
			    	try {
			    		// A command without a key throws here, so nothing is stored and the screen stays.
			    		String key = Objects.requireNonNull(uri.getQueryParameter("key"));
			    		SharedPreferences sharedPref = getSharedPreferences( "pref", Context.MODE_PRIVATE);
					    SharedPreferences.Editor edit = sharedPref.edit();
					    // apply saves asynchronously, but later getAuthHeaders calls in this
					    // process already see the new key.
					    edit.putString("clavekey", key);
					    edit.apply();
					    Intent resultIntent = new Intent();
					    resultIntent.putExtra("intentRegistro", key);
					    finish();
				    } catch (Exception e) {
				    	AppUtils.logError(e);
				    }
			    }
	    	} else {
	    		super.onLoadResource(view, url);
			}
	    }
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	super.onPageStarted(view, url, favicon);
	    	try {
				// The menu items are null until the options menu is created, and the catch covers
				// that case.
				shareItem.setVisible(false);
				progressItem.setVisible(true);
	    	} catch (Exception e) { }
	    }
	    private void updateRootNavigation(String result) {
	    	// The script result comes back JSON-quoted, so the outer quotes are stripped first;
	    	// "\"S\"" becomes S.
	    	String s = result.substring(1,result.length()-1);
			if (s.equals("S")) {
				rootNavigation = true;
			} else {
				rootNavigation = false;
			}
	    }
	    private void updateShareIntent(String title, String result) {
	    	// Example: "\"h?key=k&secret=s\"" becomes "\"h?secret=s\"", and the quotes are then
	    	// trimmed for the shared text.
	    	String s1 = result.replaceFirst("key=(.*)&secret", "secret");
	    	if (!result.equals("null")) {
	    		shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
	    		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "[Marlin] " + title);
	    		shareIntent.putExtra(Intent.EXTRA_TEXT, s1.substring(1, s1.length()-1));
	    		if (shareItem!=null) {
	    			shareItem.setVisible(true);
	    		}
	    	} else {
	    		if (shareItem!=null) {
	    			shareItem.setVisible(false);
	    		}
	    	}
	    }
	    
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true after loadUrl keeps every link in this WebView, with the auth header
			// only on site URLs. Both overloads behave the same way.
			if (isSiteUrl(url)) {
				view.loadUrl(url, getAuthHeaders());
			} else {
				view.loadUrl(url);
			}
	        return true;
	    }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			String url = request.getUrl().toString();
			if (isSiteUrl(url)) {
				view.loadUrl(url, getAuthHeaders());
			} else {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
	    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
	    	// Finishing and returning true tells the WebView the renderer loss is handled, so the
	    	// app process is not killed.
	    	finish();
	        return true;
	    }
	}
    private class GeolocationChromeClient extends WebChromeClient {
    	@Override
    	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

    		// From M onward, fine location is a runtime permission. If it is not granted, origin
    		// and callback are kept until onRequestPermissionsResult with code 1 answers them.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (androidx.core.content.ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					androidx.core.app.ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					geoOrigin = origin;
					geoCallback = callback;
				} else {
					callback.invoke(origin, true, false);
				}
    		} else {
				callback.invoke(origin, true, false);
			}
    	}
    }
}
