package sdk.modules.messaging.forms;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The secure forms of the session, by invitation id; a form is kept from the first time it is
 * asked for.
 */
public class Forms {
    private final Map<String, Form> forms = new ConcurrentHashMap<>();

    public Form getForm(String invitationId) {
        return forms.computeIfAbsent(invitationId, Form::new);
    }
}
