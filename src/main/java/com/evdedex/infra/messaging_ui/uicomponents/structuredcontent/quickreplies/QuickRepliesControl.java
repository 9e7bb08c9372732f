/*
 * Builds the quick-reply buttons of a structured-content element into at most three horizontal
 * rows inside the quick_replies_container child of this ScrollView. Each element is rendered by
 * passing an ElementViewBuilder to the element's accept method, and the built view is added to the
 * current row. Every setQuickReplies call clears the container first, so the control can be
 * refilled with a new element. The shared callback handed to each builder ignores all events and
 * reports a max time of 0.
 */
package com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.quickreplies;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.messaging_ui.uicomponents.list.ListItem;
import com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.ContentClickListener;
import com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.views.BaseViewBuilder;
import com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.views.ElementViewBuilder;

import sdk.core.infra.log.SdkLogger;
import sdk.modules.messaging.structuredcontent.model.elements.BaseElement;
import sdk.modules.messaging.structuredcontent.model.elements.buttons.ButtonElement;
import sdk.modules.messaging.structuredcontent.model.elements.quickreplies.QuickRepliesElement;

/**
 * Quick replies message elements vertical layout:
 * QuickRepliesControl
 */
public class QuickRepliesControl extends ScrollView {

    public QuickRepliesControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
    }

    public void setQuickReplies(QuickRepliesElement element, int padding, String imageUrl,
                                final ListItem listItem, final ContentClickListener contentClickListener) {
        String description = getContext().getResources().getString(R.string.quick_replies_description);
        setContentDescription(description);

        // Example: 7 elements with 3 per row give ceil(7/3) = 3 rows. With 0 elements no rows are
        // built, and the container is only cleared.
        int numberOfRows = (int) Math.ceil((double) element.getElements().size() / element.getItemsPerRow());

        final int bottomPadding = (int) getResources().getDimension(R.dimen.quick_replies_row_margin);


        // Caps the layout at three rows. Elements beyond the first two full rows all go into the
        // third row through the last-row rule below.
        int quickRepliesRows = Math.min(numberOfRows, 3);
        SdkLogger.debugTagged("QuickRepliesControl", "QuickReplies", "numberOfRows = " + quickRepliesRows);


        LinearLayout quickRepliesContainer = findViewById(R.id.quick_replies_container);
        quickRepliesContainer.removeAllViews();
        quickRepliesContainer.setPadding(padding,0,0,0);
        // Buttons are numbered from 1 and passed with the total element count, and the count keeps
        // rising across rows.
        int currentButtonIndex = 1;
        int index = 0;
        for (int rowIndex = 0; rowIndex < quickRepliesRows; rowIndex++) {
            LinearLayout row = new LinearLayout(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, bottomPadding);
            row.setLayoutParams(params);
            row.setOrientation(LinearLayout.HORIZONTAL);
            int maxColumns;
            // The last row may take up to the total count of elements. For example, 10 elements
            // with 3 per row fill rows 1 and 2 with 3 each, and row 3 takes the remaining 4.
            if (rowIndex == (quickRepliesRows - 1)) { // last line
                maxColumns = element.getElements().size();
            } else {
                maxColumns = element.getItemsPerRow();
            }
            SdkLogger.debugTagged("QuickRepliesControl", "QuickReplies", "Adding buttons to row " + (rowIndex + 1));
            for (int columnIndex = 0; columnIndex < maxColumns; columnIndex++) {


                ElementViewBuilder buttonUiElement =
                        new ElementViewBuilder(this.getContext(), row, imageUrl, listItem, contentClickListener, currentButtonIndex++, element.getElements().size(), callback);

                BaseElement be = element.getElements().get(index);
                // The element fills the builder through the visitor call, and getView below
                // returns the result.
                be.accept(buttonUiElement);

                // The cast is used only to log the button title. Non-button elements are still
                // added after the warning.
                try {
                    ButtonElement button = (ButtonElement) be;
                    SdkLogger.debugTagged("QuickRepliesControl", "QuickReplies", "Adding button: '" + button.getTitle() + "'");
                } catch (Exception e) {
                    SdkLogger.warnTagged("QuickRepliesControl", "QuickReplies", "setQuickRepliesElement: element is not ButtonElement. Cannot log", e);
                }

                row.addView(buttonUiElement.getView());

                index++;

                // When the last element is placed, the partial row is added here and the method
                // returns, so the row add after the loop is skipped for it.
                if (index == element.getElements().size()) {
                    // Add row to the list
                    quickRepliesContainer.addView(row);
                    // last item inserted.
                    return;
                }
            }
            // Add row to the list
            quickRepliesContainer.addView(row);
        }
    }

    /**
     * A single no-op callback is shared by every builder: clicks and toggles are ignored and the
     * max time is always 0.
     */
    private BaseViewBuilder.Callback callback = new BaseViewBuilder.Callback() {
        @Override
        public void setClicked(boolean isClicked) { }

        @Override
        public void onToggled(boolean flag) { }

        @Override
        public void setMaxTime(int maxTimeInSeconds) { }

        @Override
        public int getMaxTime() {
            return 0;
        }
    };
}
