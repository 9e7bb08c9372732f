/*
 * init must run before the other methods, since they use its session, callbacks, layout manager
 * and adapter without null checks; onConnectionChanged is the exception. The list keeps its own
 * copy of the rows from the chat controller. The adapter shows those rows plus, while an agent
 * types, one extra last row. RowHolder binds each row's side, colour, info line, file view and
 * click handlers from the message type and state. Whether the list was at the bottom decides if
 * new rows scroll it down or show the indicator.
 */
package com.evdedex.infra.messaging_ui.uicomponents.list;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.messaging_ui.screen.conversation.behavior.ChatViewCallbacks;
import com.evdedex.infra.messaging_ui.screen.conversation.behavior.ContextualBehavior;
import com.evdedex.infra.messaging_ui.uicomponents.ScrollIndicator;
import com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.quickreplies.QuickRepliesControl;
import com.evdedex.infra.utils.MaskedMessage;
import com.evdedex.infra.utils.PicassoProvider;
import com.evdedex.messaging.background.files.FileExtension;
import com.evdedex.messaging.background.files.FileType;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.ams.connection.FullMessageRow;
import app.commands.SendMessageCommand;
import app.sdk.messaging.MessagingController;
import app.sdk.messaging.model.ChatMessage;
import sdk.core.infra.ui.widgets.text.links.LinkDetector;
import sdk.modules.messaging.structuredcontent.model.elements.quickreplies.QuickRepliesElement;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conversation's messages, oldest at the top: the consumer's on the right with their delivery
 * state, the agent's on the left with the agent's name, system rows in the middle, files with
 * their image or name, and the agent's typing indicator as the last row. Links in a message open
 * when tapped and a long press goes to the contextual behavior. The agent's quick replies show as
 * buttons; a tap sends the reply. The list stays at the bottom when it was there; otherwise the
 * scroll indicator tells of newer messages.
 */
public class ChatMessageListRecyclerView extends RecyclerView {
    private final List<FullMessageRow> rows = new ArrayList<>();
    private MessagingController session;
    private String brandId;
    private TextView emptyView;
    private ScrollIndicator scrollIndicator;
    private ContextualBehavior contextualBehavior;
    private ChatViewCallbacks callbacks;
    private LinearLayoutManager layoutManager;
    private String typingAgentId;
    /**
     * Decides whether the adapter adds the last row; typingAgentId chooses the name shown in it.
     */
    private boolean typing;
    /**
     * Read by stateText and by the tap handler: a failed consumer message offers and allows a
     * resend only while this is true.
     */
    private boolean connected;
    /**
     * Starts false, so no visible range is reported until resume runs.
     */
    private boolean resumed;

    public ChatMessageListRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(MessagingController session, String brandId, TextView emptyView, ScrollIndicator scrollIndicator,
                     ContextualBehavior contextualBehavior, Parcelable listViewState, ChatViewCallbacks callbacks) {
        this.session = session;
        this.brandId = brandId;
        this.emptyView = emptyView;
        this.scrollIndicator = scrollIndicator;
        this.contextualBehavior = contextualBehavior;
        this.callbacks = callbacks;
        layoutManager = new LinearLayoutManager(getContext());
        // Stacking from the end keeps a short list against the bottom, next to the input.
        layoutManager.setStackFromEnd(true);
        if (listViewState != null) {
            // Set before the adapter, so the saved position applies at the next layout.
            layoutManager.onRestoreInstanceState(listViewState);
        }
        setLayoutManager(layoutManager);
        setAdapter(new Adapter());
        // A tap on the indicator scrolls to the last item and gives it accessibility focus.
        scrollIndicator.setOnScrollDown(this::focusLastMessage);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_IDLE) {
                    // Reaching the bottom by hand also hides the indicator, since the newer
                    // messages are then in view.
                    if (!canScrollVertically(1)) {
                        scrollIndicator.hide();
                    }
                    reportVisibleItems();
                }
            }
        });
    }

    /**
     * The stored messages, as the chat controller read them.
     */
    public void setRows(List<FullMessageRow> newRows) {
        // Read before the rows change. An empty list, or one that cannot scroll further down,
        // counts as at the bottom.
        boolean atBottom = rows.isEmpty() || !canScrollVertically(1);
        boolean grew = newRows.size() > rows.size();
        rows.clear();
        rows.addAll(newRows);
        getAdapter().notifyDataSetChanged();
        emptyView.setVisibility(rows.isEmpty() ? VISIBLE : GONE);
        if (atBottom) {
            // The last item includes the typing row when one shows: 10 rows while typing scroll to
            // position 10.
            scrollToPosition(getAdapter().getItemCount() - 1);
        } else if (grew) {
            // Shown only when the count grew while the consumer was scrolled up. An update with
            // the same or a smaller count leaves the indicator alone.
            scrollIndicator.show();
        }
        // Posted so the layout manager reports positions from the new layout.
        post(this::reportVisibleItems);
    }

    public void showTypingIndicator(boolean isTyping, String originatorId) {
        // A repeated flag returns early, so a new originatorId while typing is already true keeps
        // the earlier name.
        if (typing == isTyping) {
            return;
        }
        typing = isTyping;
        typingAgentId = originatorId;
        boolean atBottom = !canScrollVertically(1);
        getAdapter().notifyDataSetChanged();
        // Only a new typing row pulls the list down, and only from the bottom; hiding it never
        // scrolls.
        if (typing && atBottom) {
            scrollToPosition(getAdapter().getItemCount() - 1);
        }
    }

    /**
     * Failed messages offer to be sent again only while the socket is ready.
     */
    public void onConnectionChanged(boolean isConnected) {
        connected = isConnected;
        // The adapter may not exist yet if this arrives before init. A full rebind refreshes every
        // row's failed text and resend tap.
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    public void pause() {
        resumed = false;
    }

    public void resume() {
        resumed = true;
        reportVisibleItems();
    }

    /**
     * No agent types in a closed dialog or conversation.
     */
    public void onDialogClosed(String dialogId) {
        // The id is not read: any closed dialog or conversation hides the typing row.
        showTypingIndicator(false, null);
    }

    public void onConversationClosed(String conversationId) {
        showTypingIndicator(false, null);
    }

    public void focusLastMessage() {
        int last = getAdapter().getItemCount() - 1;
        // Empty list: nothing to focus.
        if (last < 0) {
            return;
        }
        scrollToPosition(last);
        // Posted so the row is laid out before the lookup; a row that is still off-screen gets no
        // event.
        post(() -> {
            View lastRow = layoutManager.findViewByPosition(last);
            if (lastRow != null) {
                lastRow.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        });
    }

    private void reportVisibleItems() {
        int first = layoutManager.findFirstVisibleItemPosition();
        // Clips off the typing row: with 5 rows and typing, a visible range of 3..5 becomes 3..4.
        // If only the typing row (5) shows, last is 4, first > last, and nothing is reported.
        int last = Math.min(layoutManager.findLastVisibleItemPosition(), rows.size() - 1);
        if (resumed && first != NO_POSITION && first <= last) {
            callbacks.onVisibleItemsChanged(first, last);
        }
    }

    private static boolean isConsumer(ChatMessage.MessageType type) {
        // Judged by the enum name's prefix, so every CONSUMER* type counts as the consumer's.
        return type.name().startsWith("CONSUMER");
    }

    private static boolean isAgent(ChatMessage.MessageType type) {
        // BRAND messages are drawn like the agent's.
        return type == ChatMessage.MessageType.BRAND || type.name().startsWith("AGENT");
    }

    /**
     * Takes the nickname from the first stored row by that originator that has one, and otherwise
     * the generic agent string.
     */
    private String agentName(String originatorId) {
        for (FullMessageRow row : rows) {
            if (TextUtils.equals(row.getMessagingChatMessage().getOriginatorId(), originatorId)
                    && !TextUtils.isEmpty(row.getAgentNickName())) {
                return row.getAgentNickName();
            }
        }
        return getContext().getString(R.string.agent);
    }

    private String stateText(ChatMessage.MessageState state) {
        switch (state) {
            case PENDING:
            case QUEUED:
                return getContext().getString(R.string.message_sending);
            case READ:
                return getContext().getString(R.string.message_read);
            case ERROR:
                // The failed text depends on the socket, matching the tap handler, which resends
                // only while connected.
                return getContext().getString(connected ? R.string.message_failed_resend : R.string.message_failed);
            // Every state not listed above shows as sent.
            default:
                return getContext().getString(R.string.message_sent);
        }
    }

    private class Adapter extends RecyclerView.Adapter<RowHolder> {
        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // One layout serves messages, quick replies and the typing row, so each bind resets
            // what a reused holder may still show.
            return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.message_row, parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            // Positions past the rows can only be the typing row.
            if (position < rows.size()) {
                holder.bind(rows.get(position));
            } else {
                holder.bindTyping(getContext().getString(R.string.agent_typing, agentName(typingAgentId)));
            }
        }

        @Override
        public int getItemCount() {
            return rows.size() + (typing ? 1 : 0);
        }
    }

    private class RowHolder extends ViewHolder implements ListItem {
        private final LinearLayout row;
        private final LinearLayout bubble;
        private final TextView text;
        private final ImageView image;
        private final TextView info;
        private final QuickRepliesControl quickReplies;

        RowHolder(View itemView) {
            super(itemView);
            row = (LinearLayout) itemView;
            bubble = itemView.findViewById(R.id.message_bubble);
            text = itemView.findViewById(R.id.message_text);
            image = itemView.findViewById(R.id.message_image);
            info = itemView.findViewById(R.id.message_info);
            quickReplies = itemView.findViewById(R.id.message_quick_replies);
            text.setMovementMethod(LinkMovementMethod.getInstance());
        }

        void bindTyping(String typingText) {
            // Clears what a reused holder may still show from a message: buttons, image, info and
            // both click handlers.
            showQuickReplies(null);
            style(Gravity.START, R.color.agent_bubble);
            text.setText(typingText);
            image.setVisibility(GONE);
            info.setVisibility(GONE);
            setClicks(null, null, null);
        }

        void bind(FullMessageRow fullRow) {
            ChatMessage message = fullRow.getMessagingChatMessage();
            ChatMessage.MessageType type = message.getMessageType();
            String messageText = message.getMessage();
            showQuickReplies(type == ChatMessage.MessageType.AGENT_QUICK_REPLIES ? messageText : null);
            // A quick replies row stops here. Its bubble and info are hidden, so stale text, image
            // and handlers on them do not show.
            if (type == ChatMessage.MessageType.AGENT_QUICK_REPLIES) {
                return;
            }
            String time = DateFormat.getTimeFormat(getContext()).format(new Date(message.getTimeStamp()));
            if (isConsumer(type)) {
                style(Gravity.END, R.color.consumer_bubble);
                // For example "10:42 · " followed by the state text.
                info.setText(time + " · " + stateText(message.getMessageState()));
            } else if (isAgent(type)) {
                style(Gravity.START, R.color.agent_bubble);
                info.setText(agentName(message.getOriginatorId()) + " · " + time);
            } else {
                style(Gravity.CENTER_HORIZONTAL, R.color.system_bubble);
                info.setText(time);
            }
            info.setVisibility(VISIBLE);
            // Null text becomes empty; tapping a detected link opens it through the callbacks.
            text.setText(LinkDetector.linkify(messageText != null ? messageText : "",
                    (link, linkType) -> callbacks.openLink(link, true, linkType)));
            Bundle file = fullRow.getFileMessage() != null ? fullRow.getFileMessage().toBundle() : null;
            // A local path means the file is on the device; without one the info line offers a
            // download.
            String localPath = file != null ? file.getString("EXTRA_FILE_LOCAL_URL") : null;
            bindFile(file, localPath);
            // The path is passed only for file rows, so the behavior gets a path exactly when the
            // message is a file.
            setClicks(message, messageText, file != null ? localPath : null);
            if (file != null) {
                FileExtension extension = FileExtension.parse(file.getString("EXTRA_FILE_TYPE"));
                // Replaces the tap handler set by setClicks, so a file row never resends on tap.
                // If the behavior does not take the tap and the extension is known, onFileClicked
                // opens or fetches the file.
                bubble.setOnClickListener(view -> {
                    if (!contextualBehavior.onPressed(messageText, localPath) && extension != null) {
                        callbacks.onFileClicked(extension, localPath, messageText, 0, 0, file.getString("EXTRA_FILE_SWIFT_PATH"));
                    }
                });
            }
        }

        /**
         * An image file shows itself when on the device, else its preview; other files show a
         * line that says how a tap opens them.
         */
        private void bindFile(Bundle file, String localPath) {
            // Hidden first because holders are reused.
            image.setVisibility(GONE);
            if (file == null) {
                return;
            }
            FileExtension extension = FileExtension.parse(file.getString("EXTRA_FILE_TYPE"));
            String preview = file.getString("EXTRA_FILE_PREVIEW");
            // A local image is preferred over the preview. It is scaled down to fit 600 by 600 and
            // never enlarged.
            if (extension != null && extension.getFileType() == FileType.IMAGE && !TextUtils.isEmpty(localPath)) {
                image.setVisibility(VISIBLE);
                PicassoProvider.getInstance(getContext()).load(new File(localPath)).resize(600, 600).centerInside()
                        .onlyScaleDown().into(image);
            } else if (extension != null && extension.getFileType() == FileType.IMAGE && !TextUtils.isEmpty(preview)) {
                // Drops everything up to the first comma, so a data-URI prefix is skipped. With no
                // comma, indexOf gives -1 and the whole string is decoded.
                byte[] bytes = Base64.decode(preview.substring(preview.indexOf(',') + 1), Base64.DEFAULT);
                image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                image.setVisibility(VISIBLE);
            }
            // Appends to the info line that bind set, so bind must set info before this runs.
            info.append(" · " + getContext().getString(TextUtils.isEmpty(localPath) ? R.string.file_download : R.string.file_open));
        }

        /**
         * A quick replies row shows only its buttons; a tap sends the reply as the consumer's
         * message.
         */
        private void showQuickReplies(String quickRepliesJson) {
            // Null means an ordinary row: bubble and info show, and the buttons are hidden.
            bubble.setVisibility(quickRepliesJson == null ? VISIBLE : GONE);
            info.setVisibility(quickRepliesJson == null ? VISIBLE : GONE);
            quickReplies.setVisibility(quickRepliesJson == null ? GONE : VISIBLE);
            if (quickRepliesJson == null) {
                return;
            }
            try {
                quickReplies.setQuickReplies(new QuickRepliesElement(new JSONObject(quickRepliesJson)), 0, null, this,
                        (listItem, reply) -> new SendMessageCommand(session, brandId, brandId, new MaskedMessage(reply, null, reply, false)).execute());
            } catch (JSONException e) {
                // If the JSON cannot be read, the row shows nothing at all.
                quickReplies.setVisibility(GONE);
            }
        }

        private void style(int gravity, int bubbleColor) {
            row.setGravity(gravity);
            bubble.setBackgroundColor(getContext().getColor(bubbleColor));
        }

        private void setClicks(ChatMessage message, String messageText, String localPath) {
            // The typing row (null message) gets no handlers. The long press is also set on the
            // text, because its link movement method makes it take its own touches.
            View.OnLongClickListener longClick = message == null ? null : view -> {
                contextualBehavior.onLongPressed(messageText, localPath);
                return true;
            };
            bubble.setOnLongClickListener(longClick);
            text.setOnLongClickListener(longClick);
            bubble.setOnClickListener(message == null ? null : view -> {
                // The behavior gets the tap first. Only when it does not take it, and the socket
                // is ready, does a tap on a failed consumer message resend it.
                if (!contextualBehavior.onPressed(messageText, localPath) && connected
                        && message.getMessageState() == ChatMessage.MessageState.ERROR && isConsumer(message.getMessageType())) {
                    session.messages.resendMessage(message);
                }
            });
        }
    }
}
