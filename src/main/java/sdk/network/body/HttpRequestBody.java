package sdk.network.body;

/**
 * The body an HttpPostRequest writes: its text and the content type sent with it.
 */
public abstract class HttpRequestBody {

  public abstract String getContentType();

  public abstract String getContent();
}
