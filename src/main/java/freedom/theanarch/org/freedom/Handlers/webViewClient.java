/*
 * Drives the browser's WebView. It serves the app's own "error:" and "search:" pages from WebPages
 * as in-memory HTML, answers requests to hosts on a bundled block list with an empty body, and
 * keeps the search box in step with the loading address. When a page finishes in the main view and
 * that view is not in the incognito set, it adds a title, url and icon entry to the JSON history
 * in shared preferences. Links using the market:, intent: or tel: schemes go to other apps through
 * intents. Load errors redirect to an "error:" URL so the interceptor can render the failure page.
 */
package freedom.theanarch.org.freedom.Handlers;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import freedom.theanarch.org.freedom.Main;
import freedom.theanarch.org.freedom.R;

import java.io.ByteArrayInputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.Scanner;

import org.json.JSONObject;

public class webViewClient extends WebViewClient {

	/**
	 * Filled by adHosts() on the first check made while adblock is on, then kept for the life of
	 * the process.
	 */
	private static HashSet<String> adHosts;

	/**
	 * While the adblock switch is on, a host on the block list (res/raw/adhosts, one a line) and
	 * its subdomains are blocked.
	 */
	static boolean isAd(String url) {
		// Any stored value other than the exact string "TRUE" turns blocking off; a missing
		// setting counts as on.
		if (!Main.sharedPref.getString("adblock", "TRUE").equals("TRUE")) {
			return false;
		}
		HashSet<String> hosts = adHosts();
		String host = Uri.parse(url).getHost();
		// Each pass drops one leading label, so "a.ads.example.com" tests itself, then
		// "ads.example.com", then "example.com", and stops before "com" because it has no dot. A
		// URL with no host gives null and returns false.
		while (host != null && host.contains(".")) {
			if (hosts.contains(host)) {
				return true;
			}
			host = host.substring(host.indexOf('.') + 1);
		}
		return false;
	}

	// Requests come on several threads: the list is read once, under the lock.
	private static synchronized HashSet<String> adHosts() {
		if (adHosts == null) {
			adHosts = new HashSet<>();
			Scanner hosts = new Scanner(Main.activity.getResources().openRawResource(R.raw.adhosts));
			while (hosts.hasNextLine()) {
				// Trimming lets lines with stray spaces or a trailing carriage return still match;
				// a blank line adds an empty string, which no host containing a dot can equal.
				adHosts.add(hosts.nextLine().trim());
			}
			hosts.close();
		}
		return adHosts;
	}

	@Override
	public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
		super.onReceivedError(webView, errorCode, description, failingUrl);
		try {
			// shouldInterceptRequest catches this prefix and builds the error page from the rest
			// of the URL.
			webView.loadUrl("error:" + failingUrl);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPageStarted(WebView webView, String url, Bitmap favicon) {
		super.onPageStarted(webView, url, favicon);
		// Only the main view drives the address bar; the field may sit in the activity layout or
		// in the overlay, so both are searched.
		if (webView == Main.hWebView.wv) {
			SearchEditText searchEditText;
			searchEditText = Main.activity.findViewById(R.id.search);
			if (searchEditText == null) {
				searchEditText = Main.viewOverlay.findViewById(R.id.search);
			}
			// A focused field is left alone so text being typed is not overwritten. The lock icon
			// shows only when the view already has a URL and the new one starts with "https".
			if (searchEditText != null && !searchEditText.hasFocus()) {
				searchEditText.setText(url);
				if (webView.getUrl() != null) {
					if (url.startsWith("https")) {
						searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.secure, 0, 0, 0);
					} else {
						searchEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
				} else {
					searchEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
			}
		}
		if (webView == Main.hWebView.vidwv) {
			Main.hWebView.vidwv = null;
		}
		// Child views of the main view are removed whenever any view handled here starts a page.
		Main.hWebView.wv.removeAllViews();
	}

	@Override
	public void onPageFinished(WebView webView, String url) {
		super.onPageFinished(webView, url);
		if (webView == Main.hWebView.wv) {
			SearchEditText searchEditText;
			searchEditText = Main.activity.findViewById(R.id.search);
			if (searchEditText == null) {
				searchEditText = Main.viewOverlay.findViewById(R.id.search);
			}
			if (searchEditText != null && !searchEditText.hasFocus()) {
				searchEditText.setText(url);
				if (webView.getUrl() != null) {
					if (url.startsWith("https")) {
						searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.secure, 0, 0, 0);
					} else {
						searchEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
				} else {
					searchEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
			}
			// The internal search page shows an empty box rather than the text "search:".
			if (url.equals("search:") && searchEditText != null) {
				searchEditText.setText("");
			}
			if (!Main.hWebView.incognitos.contains(webView)) {
				try {
					// Blank pages, inline data pages and the internal search page are not
					// recorded.
					if (!url.equals("about:blank") && !url.startsWith("data:text") && !url.startsWith("search:")) {
						try {
							JSONObject history = new JSONObject(Main.sharedPref.getString("history", "{}"));
							JSONObject entry = new JSONObject();
							entry.put("title", Main.hWebView.wv.getTitle().replaceAll("^\\s+", ""));
							entry.put("url", Main.hWebView.wv.getUrl());
							entry.put("icon", new URL(Main.hWebView.wv.getUrl()).getHost().replaceAll("[^a-zA-Z0-9\\d\\s:]", "") + ".png");
							// The key is the current time in milliseconds as a string, so two
							// pages finishing in the same millisecond share a key and the later
							// one replaces the earlier. The whole history string is rewritten on
							// each save.
							history.put(new Date().getTime() + "", entry);
							Main.ePref.putString("history", history.toString());
							Main.ePref.apply();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, String url) {
		// Both schemes return true, so the WebView never tries to load them itself. A plain view
		// intent on the raw URL is tried first.
		if (url.startsWith("market:") || url.startsWith("intent:")) {
			Uri playUri = Uri.parse(url);
			PackageManager packageManager = Main.activity.getPackageManager();
			Intent intent = new Intent(Intent.ACTION_VIEW).setData(playUri);
			if (intent.resolveActivity(packageManager) != null) Main.activity.startActivity(intent);
			if (url.toLowerCase().startsWith("intent:")) {
				try {
					// Clearing the component and selector and adding the browsable category means
					// only an activity that matches the URI's action, data and categories is
					// started, not the specific component the URI may name.
					Intent appIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					appIntent.addCategory(Intent.CATEGORY_BROWSABLE);
					appIntent.setComponent(null);
					appIntent.setSelector(null);
					if (appIntent.resolveActivity(Main.activity.getPackageManager()) != null) {
						Main.activity.startActivity(appIntent);
					} else {
						// With no app to handle it, an http or https fallback URL is loaded in the
						// view, and the store page for the intent's package is opened as well if
						// some app can show it.
						String fallbackUrl = appIntent.getStringExtra("browser_fallback_url");
						if (fallbackUrl != null && (fallbackUrl.startsWith("http://") || fallbackUrl.startsWith("https://"))) {
							webView.loadUrl(fallbackUrl);
						}
						Uri marketUri = Uri.parse("market://details?id=" + appIntent.getPackage());
						Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
						if (marketIntent.resolveActivity(packageManager) != null)
							Main.activity.startActivity(marketIntent);
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
			return true;
		} else if (url.startsWith("tel:")) {
			// The dialer opens with the number filled in. Returning false for every other URL lets
			// the WebView load it normally.
			Intent dialIntent = new Intent(Intent.ACTION_DIAL);
			dialIntent.setData(Uri.parse(url));
			Main.activity.startActivity(dialIntent);
			return true;
		}
		return false;
	}

	@TargetApi(21)
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		if (request.getUrl().toString().startsWith("error:")) {
			try {
				// replaceFirst strips the scheme, leaving the failed address for the error page; a
				// failure here returns null, handing the request back to the WebView.
				byte[] data = WebPages.error(request.getUrl().toString().replaceFirst("error:", "")).getBytes("UTF-8");
				return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(data));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else if (request.getUrl().toString().startsWith("search:")) {
			try {
				byte[] data = WebPages.search().getBytes("UTF-8");
				return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(data));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else if (isAd(request.getUrl().toString())) {
			// A blocked request gets an empty body instead of a network fetch.
			return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
		}
		return super.shouldInterceptRequest(view, request);
	}

	/**
	 * String-URL form of the same dispatch as the WebResourceRequest version above, for Android
	 * releases that call this one instead.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public WebResourceResponse shouldInterceptRequest(@NonNull WebView view, @NonNull String url) {
		if (url.startsWith("error:")) {
			try {
				byte[] data = WebPages.error(url.replaceFirst("error:", "")).getBytes("UTF-8");
				return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(data));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else if (url.startsWith("search:")) {
			try {
				byte[] data = WebPages.search().getBytes("UTF-8");
				return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(data));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else if (isAd(url)) {
			return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
		}
		return super.shouldInterceptRequest(view, url);
	}
}
