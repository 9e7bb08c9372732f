package com.evdedex.infra.messaging_ui.uicomponents.structuredcontent;

import com.evdedex.infra.messaging_ui.uicomponents.list.ListItem;

/**
 * Told when the consumer taps an element of a structured-content message: the list row it is in
 * and the text the tap publishes.
 */
public interface ContentClickListener {
    void onPublishText(ListItem listItem, String text);
}
