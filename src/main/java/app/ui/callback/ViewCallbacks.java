/*
 * Accepts a Callback and exposes notifyChanged to signal a change.
 */
package app.ui.callback;

import app.sdk.infra.Callback;

public interface ViewCallbacks {
    void setCallback(Callback callback);
    void notifyChanged();
}
