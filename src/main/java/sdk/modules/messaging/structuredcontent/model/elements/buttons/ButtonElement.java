/*
 * Reads one button JSON object into its title and the text a tap sends, and passes itself to
 * ElementViewBuilder when its view is built.
 */
package sdk.modules.messaging.structuredcontent.model.elements.buttons;

import com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.views.ElementViewBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import sdk.modules.messaging.structuredcontent.model.elements.BaseElement;

/**
 * A button: {"type":"button","title":…,"click":{"actions":[{"type":"publishText","text":…}]}}. A
 * tap publishes the text of its publishText action; a button without one publishes its title.
 */
public class ButtonElement extends BaseElement {
    private final String title;
    private final String text;

    public ButtonElement(JSONObject json) {
        // optString gives "" when the key is absent, so title is never null.
        title = json.optString("title");
        // The title stays as the text when there is no click object, no actions array or no
        // publishText action.
        String publish = title;
        JSONObject click = json.optJSONObject("click");
        JSONArray actions = click != null ? click.optJSONArray("actions") : null;
        // Each publishText action overwrites publish, so the last one wins: actions [publishText
        // "a", another type, publishText "b"] give text "b".
        for (int i = 0; actions != null && i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action != null && "publishText".equals(action.optString("type"))) {
                // A publishText action with no text key falls back to the title, not to an earlier
                // action's text.
                publish = action.optString("text", title);
            }
        }
        text = publish;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    @Override
    public void accept(ElementViewBuilder builder) {
        builder.visit(this);
    }
}
