/*
 * Work that starts on execute; both implementers shown send network requests.
 */
package app.sdk.infra;

public interface Request {
    void execute();
}
