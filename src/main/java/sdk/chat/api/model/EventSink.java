package sdk.chat.api.model;

import sdk.chat.api.request.UrlData;

/**
 * Hears the outcome of a file url request.
 */
public interface EventSink {

    void onSuccess(UrlData urlData);

    void onError(String message);
}
