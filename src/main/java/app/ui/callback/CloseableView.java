package app.ui.callback;

/**
 * Common interface for views that can be closed.
 */
public interface CloseableView {
    public void show();
    public void hide();

    public boolean isOpen();

    /**
     * Registers the listener to be called when the view closes.
     */
    public void setOnCloseListener(OnCloseListener listener);
}
