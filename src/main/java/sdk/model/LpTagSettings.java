package sdk.model;

/**
 * The taglet settings LptagRequest reads: whether auto messages are on, and the retry timeout and
 * count. Auto messages are off by default.
 */
public class LpTagSettings {
  private boolean autoMessagesEnabled;
  private int retryTimeout;
  private int maxRetries;

  public void setAutoMessagesEnabled(boolean autoMessagesEnabled) {
    this.autoMessagesEnabled = autoMessagesEnabled;
  }

  public boolean isAutoMessagesEnabled() {
    return autoMessagesEnabled;
  }

  public void setRetryTimeout(int retryTimeout) {
    this.retryTimeout = retryTimeout;
  }

  public void setMaxRetries(int maxRetries) {
    this.maxRetries = maxRetries;
  }
}
