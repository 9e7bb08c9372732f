/*
 * Supplies a title string and a subtitle string on request.
 */
package app.ui.callback;

public interface LabelProvider {
    String getTitle();
    String getSubtitle();
}
