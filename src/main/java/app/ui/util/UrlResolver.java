/*
 * Prefixes a URL not starting with "http" with the domain, cut at its first slash from index 8,
 * adding a slash when needed.
 */
package app.ui.util;

public class UrlResolver {
    public static String resolveUrl(String domain, String url) {
        if (domain != null) {
            if (!url.startsWith("http")) {
                String join = url.startsWith("/") ? "" : "/";
                url = (domain.indexOf("/", 8) > -1 ? domain.substring(0, domain.indexOf("/", 8)) : domain) + join + url;
            }
        }
        return url;
    }
}
