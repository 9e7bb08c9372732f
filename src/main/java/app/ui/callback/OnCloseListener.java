package app.ui.callback;

/**
 * Listener a CloseableView is given through setOnCloseListener.
 */
public interface OnCloseListener {
}
