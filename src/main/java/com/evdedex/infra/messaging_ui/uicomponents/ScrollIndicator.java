package com.evdedex.infra.messaging_ui.uicomponents;

/**
 * Tells the consumer that newer messages are below what the list shows; a tap on it runs the
 * action that brings the list down. NoOp serves a list without one.
 */
public interface ScrollIndicator {
    void show();

    void hide();

    void setOnScrollDown(Runnable action);

    class NoOp implements ScrollIndicator {
        @Override
        public void show() {
        }

        @Override
        public void hide() {
        }

        @Override
        public void setOnScrollDown(Runnable action) {
        }
    }
}
