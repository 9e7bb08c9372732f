package sdk.core.infra;

/**
 * How the conversation screen shows a brand's conversation; the screens give it its members.
 */
public class ConversationViewParams {
}
