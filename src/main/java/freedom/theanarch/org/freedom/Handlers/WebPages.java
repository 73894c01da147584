package freedom.theanarch.org.freedom.Handlers;

import android.text.TextUtils;

import freedom.theanarch.org.freedom.Main;

/**
 * The app's own pages, served by webViewClient for the "error:" and "search:" addresses.
 */
public class WebPages {

    private static final String HEAD = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">";

    /**
     * The page for a load that failed: it names the address and links to it again.
     */
    public static String error(String url) {
        String address = TextUtils.htmlEncode(url);
        return HEAD + "<title>Page not available</title></head><body>"
                + "<h2>Page not available</h2>"
                + "<p>" + address + " could not be loaded.</p>"
                + "<p><a href=\"" + address + "\">Try again</a></p></body></html>";
    }

    /**
     * A search form that sends the query to the chosen search engine.
     */
    public static String search() {
        String engine = Main.sharedPref.getString("searchengine", "https://google.com/search?q=");
        return HEAD + "<title>Search</title></head><body>"
                + "<form onsubmit=\"location.href = '" + engine + "' + encodeURIComponent(this.q.value); return false;\">"
                + "<input name=\"q\" type=\"search\" autofocus> <input type=\"submit\" value=\"Search\">"
                + "</form></body></html>";
    }
}
