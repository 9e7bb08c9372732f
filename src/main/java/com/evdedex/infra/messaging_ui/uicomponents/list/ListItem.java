package com.evdedex.infra.messaging_ui.uicomponents.list;

/**
 * A row of the conversation's message list.
 */
public interface ListItem {
}
