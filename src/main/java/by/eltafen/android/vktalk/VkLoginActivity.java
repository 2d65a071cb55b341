/*
 * Runs the VK OAuth login in a WebView. The page loads AUTORIZATION_URL, and VkWebViewClient
 * watches each navigation, handing redirect URLs to VkOAuthHelper.proceedRedirectURL along with
 * the success Runnable. The WebView is hidden once a redirect URL appears. The loading view from
 * XActivity is shown on every page start and hidden when a finished page is not handled as a
 * redirect. Every URL written to the log passes through withoutFragment first.
 */
package by.eltafen.android.vktalk;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import by.eltafen.android.common.util.Log;
import by.eltafen.android.vk.common.VkOAuthHelper;

public class VkLoginActivity extends XActivity {

	private static final String TAG = VkLoginActivity.class.getSimpleName();
	/**
	 * With response_type=token, the token comes back in the fragment part of the redirect URL,
	 * which is why logged URLs have their fragment removed.
	 */
	public static final String AUTORIZATION_URL = "https://oauth.vk.com/authorize?" +
			"client_id=YOUR_VK_APP_ID&scope=messages,offline,friends,audio,video,notify,notifications,photos" +
			"&redirect_uri=https://oauth.vk.com/blank.html&display=touch&response_type=token";

	private WebView mWebView;

	/**
	 * Given to proceedRedirectURL as its success callback; it ends the login with RESULT_OK and no
	 * data.
	 */
	private Runnable success = new Runnable() {
		
		@Override
		public void run() {
			setResult(RESULT_OK);
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);

		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setPluginsEnabled(true);

		mWebView.setWebViewClient(new VkWebViewClient());
		mWebView.loadUrl(AUTORIZATION_URL);
	}

	/**
	 * Drops the URL fragment, which carries the access token after authorization,
	 * so that the token does not reach the log.
	 */
	private static String withoutFragment(String url) {
		if (url == null) {
			return null;
		}
		// For example, "a#b" gives "a", and a URL with no '#' is returned unchanged.
		int index = url.indexOf('#');
		return index < 0 ? url : url.substring(0, index);
	}

	/**
	 * Handles only navigation events; the page content is left to the WebView.
	 */
	private class VkWebViewClient extends WebViewClient {

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "page started " + withoutFragment(url));
			// The loading view goes up on each page start and is taken down in onPageFinished.
			showLoadingDialog();
			// On a redirect URL, the page is hidden while the URL is handled.
			if (VkOAuthHelper.isRedirect(url)) {
				view.setVisibility(View.INVISIBLE);
				Log.d(TAG, "Parsing url" + withoutFragment(url));
			}

		}
		
		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "overr " + withoutFragment(url));
			// A caught redirect is consumed: returning true stops the WebView from loading it, and
			// the full URL, token included, goes to proceedRedirectURL.
			if (VkOAuthHelper.isRedirect(url)) {
				Log.d(TAG, "overr redr");
				view.setVisibility(View.INVISIBLE);
				Log.d(TAG, "Parsing url" + withoutFragment(url));
				VkOAuthHelper.proceedRedirectURL(url, success);
				return true;
			}
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.d(TAG, "error " + withoutFragment(failingUrl));
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.webkit.WebViewClient#onPageFinished(android.webkit.WebView,
		 * java.lang.String)
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.d(TAG, "finish " + withoutFragment(url));
            // A finished URL that contains "&amp;" is loaded again with plain separators; for
            // example, "a=1&amp;b=2" becomes "a=1&b=2", and the loading view stays up for that
            // reload.
            if (url.contains("&amp;")) {
                String replacedUrl = url.replace("&amp;", "&");
                Log.d(TAG, "overr after replace " + withoutFragment(replacedUrl));
                view.loadUrl(replacedUrl);
           }else if (!VkOAuthHelper.proceedRedirectURL(url, success)) {
				dismissLoadingDialog();
			}
		}

	}
}
