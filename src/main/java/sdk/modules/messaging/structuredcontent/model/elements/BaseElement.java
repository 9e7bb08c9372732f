package sdk.modules.messaging.structuredcontent.model.elements;

import com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.views.ElementViewBuilder;

/**
 * A part of a structured-content message. The view builder visits it to make its view.
 */
public abstract class BaseElement {

    public abstract void accept(ElementViewBuilder builder);
}
