/*
 * Shows a web page for a given title and URL. On SDK 11 and later it hands the URL to an external
 * viewer; on older versions it uses an in-app window. That window is a lazily created singleton
 * that keeps the web view hidden behind a progress spinner until MyWebViewClient reports the page
 * loaded, and it tracks redirects so intermediate pages are not revealed. hide clears the client
 * and the instance, so each open builds a new window.
 */
package gui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import engine.SSActivity;

import managers.WindowManager;

@SuppressLint("SetJavaScriptEnabled")
public class WebView extends Window {

	private static WebView instance;
	
	private ImageView close;
	private TextView title;
	private ProgressBar loading;
	private android.webkit.WebView webview;
	private WebViewClient client;
    
	public WebView() {
		
		super(SSActivity.getLayoutResourceID("webview"), AnimationStart.FROM_BOTTOM, AnimationEnd.TO_BOTTOM,false);
	}
	
	// *************************************
	// Statics
	// *************************************
	
	public static void open(String title, String url){
		
		// On API 11 and above the window is never shown; the URL goes to whichever activity
		// handles ACTION_VIEW.
		if (Build.VERSION.SDK_INT >= 11) {
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			SSActivity.instance.startActivity(intent);
			
		} else if (!isOpen()) {
			
			WebView.checkInstance();
			
			// Both views start hidden: onPageStarted shows the spinner, and onPageFinished reveals
			// the page.
			instance.webview.setVisibility(View.GONE);
			instance.loading.setVisibility(View.GONE);
			
			instance.webview.clearView();
			instance.webview.getSettings().setJavaScriptEnabled(true);
			instance.webview.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.2; en-ca; SGH-T959D Build/FROYO) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1"); 
			
			// A fresh client for each open resets the loading and redirect flags.
			instance.client = new MyWebViewClient();
			instance.webview.setWebViewClient(instance.client);
			instance.webview.loadUrl(url);
			
			instance.title.setText(title);
			
			instance.show();
		}
	}
	
	// -------------------------------------
	
	public static void close() {
		
		if (instance != null) {
		
			instance.hide();
		}
	}
	
	// -------------------------------------
	
	public void hide() {
		
		super.hide();

		// Dropping the client and the instance lets the next open build a new window.
		if (instance != null) {
			instance.client = null;
		}
		
		instance = null;
	}
	
	// -------------------------------------
	
	public static void checkInstance() {
		
		if (instance == null)
		{
			instance = new WebView();
			instance.inflate();
		}
	}
	
	// -------------------------------------

	public static boolean isOpen() {
		
		return instance != null && WindowManager.isVisible(WebView.class.getName());
	}

	// *************************************
	// Overrides
	// *************************************
	
	@Override
	public void getElements() {

		View view = getView();
		
		webview = (android.webkit.WebView)SSActivity.instance.findViewByName(view,"webview_content");
		loading = (ProgressBar)SSActivity.instance.findViewByName(view,"webview_loading");
		title = (TextView)SSActivity.instance.findViewByName(view,"webview_title");
		close = (ImageView)SSActivity.instance.findViewByName(view,"close");
	}

	// -------------------------------------
	
	@Override
	public void addListeners() {
		
		close.setOnClickListener(new View.OnClickListener() {
				
			public void onClick(View v) {
				if (hasFocus()) {
					hide();
				}
			}
		});
	}
	
	// *************************************
	// Sub-classes
	// *************************************
	
	static class MyWebViewClient extends WebViewClient {

		/**
		 * True between loads; set false when a page starts or a link is followed.
		 */
		private boolean loadingFinished = true;
		/**
		 * Set when a new URL is requested while a load is still running, so the earlier page
		 * finishing does not reveal the view.
		 */
		private boolean redirect = false;
		
		@Override
		public void onReceivedSslError(android.webkit.WebView view,
		                               SslErrorHandler handler, SslError error) {
		   // Any SSL error cancels the load instead of proceeding.
		   handler.cancel();
		}

		// -------------------------------------
		
		@Override
		public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String urlNewString) {
			
			if (instance != null) {
			
				if (!loadingFinished) {
					redirect = true;
				}
				
				loadingFinished = false;
				// Every navigation loads in this same view; returning true stops the system from
				// handling the URL itself.
				instance.webview.loadUrl(urlNewString);
			}
			
			return true;
		}

		// -------------------------------------
		
		@Override
		public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
			
			if (instance != null) {
			
				loadingFinished = false;
	
				// Show loading indicator
				instance.webview.setVisibility(View.GONE);
				instance.loading.setVisibility(View.VISIBLE);
			}
		 }

		// -------------------------------------
		
		@Override
		public void onPageFinished(android.webkit.WebView view, String url) {
			
			if (instance != null) {
	
				// Trace: page A starts, then redirects to B before finishing, which sets redirect.
				// When A finishes, the view stays hidden and redirect is cleared. When B finishes,
				// loadingFinished is set and the page is shown.
				if (!redirect) {
					loadingFinished = true;
				}
		
				if (loadingFinished && !redirect) {
					
					// Hide loading, page has finished
					
					instance.webview.setVisibility(View.VISIBLE);
					instance.loading.setVisibility(View.GONE);  
					
				} else {
					redirect = false;
				}
			}
		}
	}
}
