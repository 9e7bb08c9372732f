package sdk.chat.api.request;

/**
 * Where the server put, or keeps, a file: relativePath is null when the reply gave none.
 */
public class UrlData {

    public final String relativePath;

    public UrlData(String relativePath) {
        this.relativePath = relativePath;
    }
}
