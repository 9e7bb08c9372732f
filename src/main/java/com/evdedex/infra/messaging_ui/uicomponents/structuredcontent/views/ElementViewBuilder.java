/*
 * Builds one element's view in steps: the constructor takes the row, the place among its siblings
 * and the shared callback, visit inflates the button and keeps it, and getView returns what visit
 * made, so getView before any visit returns null.
 */
package com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.messaging_ui.uicomponents.list.ListItem;
import com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.ContentClickListener;

import sdk.modules.messaging.structuredcontent.model.elements.buttons.ButtonElement;

/**
 * Visits an element and makes its view for the parent: a button shows its title, is read as its
 * position among the count, and a tap publishes its text.
 */
public class ElementViewBuilder extends BaseViewBuilder {
    private final Context context;
    private final ViewGroup parent;
    private final ListItem listItem;
    private final ContentClickListener contentClickListener;
    private final int position;
    private final int count;
    private final Callback callback;
    private View view;

    public ElementViewBuilder(Context context, ViewGroup parent, String imageUrl, ListItem listItem,
                              ContentClickListener contentClickListener, int position, int count, Callback callback) {
        this.context = context;
        this.parent = parent;
        this.listItem = listItem;
        this.contentClickListener = contentClickListener;
        this.position = position;
        this.count = count;
        this.callback = callback;
    }

    public void visit(ButtonElement element) {
        // attachToRoot is false, so the parent only supplies layout params and the button is not
        // added to it here.
        Button button = (Button) LayoutInflater.from(context).inflate(R.layout.quick_reply_button, parent, false);
        button.setText(element.getTitle());
        // The spoken text fills the quick_reply_description string with the title, then position
        // and count exactly as passed in.
        button.setContentDescription(context.getString(R.string.quick_reply_description, element.getTitle(), position, count));
        button.setOnClickListener(v -> {
            // The row's shared state is marked clicked before the text is published, so the
            // callback already holds it when the listener runs.
            callback.setClicked(true);
            contentClickListener.onPublishText(listItem, element.getText());
        });
        view = button;
    }

    @Override
    public View getView() {
        return view;
    }
}
