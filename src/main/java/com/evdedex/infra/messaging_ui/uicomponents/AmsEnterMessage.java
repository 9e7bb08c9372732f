/*
 * Inflates its layout and wires the text watcher and the three buttons in the constructor. The
 * host then sets the conversation provider, listener and attachment menu; send and recording read
 * the provider without a null check. Send depends on typed text, inputEnabled and connected, all
 * checked in updateButtons, while setAmsConnected enables attach and voice separately. A non-null
 * recorder means a recording is running, and stopRecording either sends the file or deletes it.
 */
package com.evdedex.infra.messaging_ui.uicomponents;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.utils.FileUtils;
import com.evdedex.infra.utils.MaskedMessage;

import java.io.File;
import java.io.IOException;

import app.commands.SendMessageCommand;
import app.commands.SendVoiceMessageCommand;
import app.sdk.infra.log.Logger;
import app.sdk.messaging.MessagingController;
import sdk.core.infra.ui.widgets.listeners.ConversationProvider;
import sdk.core.infra.ui.widgets.listeners.EnterMessageListener;
import sdk.core.messaging.SessionManager;

/**
 * The conversation's input: a text field with Send, an attach button that opens the attachment
 * menu and a voice button. Send sends the trimmed text and is enabled only while there is text,
 * the input is enabled and the socket is ready. The voice button asks the listener to start a
 * recording (which may need a permission first); pressed again, it sends the recording.
 */
public class AmsEnterMessage extends LinearLayout {
    private static final String TAG = "AmsEnterMessage";

    private final EditText textField;
    private final Button sendButton;
    private final Button attachButton;
    private final Button voiceButton;
    private ConversationProvider conversationProvider;
    private EnterMessageListener enterMessageListener;
    private AttachmentMenu overflowMenu;
    /**
     * Starts true, so Send depends only on text and the socket until the host disables input.
     */
    private boolean inputEnabled = true;
    /**
     * Starts false, so Send stays disabled until onConnectionChanged(true) arrives.
     */
    private boolean connected;
    /**
     * Set by startRecording and cleared by stopRecording; the voice button reads it to choose
     * between stop-and-send and start.
     */
    private MediaRecorder recorder;
    private File recording;

    public AmsEnterMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.enter_message, this, true);
        textField = findViewById(R.id.enter_message_text);
        sendButton = findViewById(R.id.enter_message_send);
        attachButton = findViewById(R.id.enter_message_attach);
        voiceButton = findViewById(R.id.enter_message_voice);
        textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-checks Send after every edit, including the clearing in send() and setText.
                updateButtons();
            }
        });
        sendButton.setOnClickListener(view -> send());
        attachButton.setOnClickListener(view -> {
            if (overflowMenu != null) {
                overflowMenu.toggle();
            }
        });
        voiceButton.setOnClickListener(view -> {
            if (recorder != null) {
                stopRecording(true);
            } else if (enterMessageListener != null) {
                // Recording starts only when the listener runs the callback, which lets it ask for
                // a permission first. With no listener the button does nothing.
                enterMessageListener.onActionRequested(this::startRecording);
            }
        });
        updateButtons();
    }

    public void setBrandIdProvider(ConversationProvider conversationProvider) {
        this.conversationProvider = conversationProvider;
    }

    public void setEnterMessageListener(EnterMessageListener enterMessageListener) {
        this.enterMessageListener = enterMessageListener;
    }

    public void setOverflowMenu(AttachmentMenu overflowMenu) {
        this.overflowMenu = overflowMenu;
    }

    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
        textField.setEnabled(enabled);
        updateButtons();
    }

    /**
     * The socket became ready, or stopped being ready.
     */
    public void onConnectionChanged(boolean isConnected) {
        connected = isConnected;
        updateButtons();
    }

    /**
     * Files need the session set up on the socket: attaching and recording wait for it.
     */
    public void setAmsConnected(boolean amsConnected) {
        // Only attach and voice follow this; Send follows onConnectionChanged.
        attachButton.setEnabled(amsConnected);
        voiceButton.setEnabled(amsConnected);
    }

    /**
     * The screen pauses: a recording under way is dropped.
     */
    public void pause() {
        if (recorder != null) {
            // Passing false deletes the unfinished file instead of sending it.
            stopRecording(false);
        }
    }

    public String getText() {
        return textField.getText().toString();
    }

    public void setText(String text) {
        textField.setText(text);
        // Puts the cursor after the restored text.
        textField.setSelection(textField.length());
    }

    private void updateButtons() {
        // Whitespace counts as empty: "  " trims to length 0, so Send stays off.
        sendButton.setEnabled(inputEnabled && connected && getText().trim().length() > 0);
    }

    private void send() {
        String text = getText().trim();
        MessagingController session = SessionManager.getInstance().getSession();
        // When there is no session nothing is sent and the text stays in the field.
        if (text.isEmpty() || session == null) {
            return;
        }
        String brandId = conversationProvider.getBrandId();
        new SendMessageCommand(session, conversationProvider.getTargetId(), brandId, new MaskedMessage(text, null, text, false)).execute();
        // Clearing the field fires afterTextChanged, which disables Send again.
        textField.setText("");
    }

    private void startRecording() {
        // Named by the current time in milliseconds, inside the brand's voice directory.
        recording = new File(FileUtils.getBrandDirectory(getContext(), conversationProvider.getBrandId(), "voice"),
                "VOICE_" + System.currentTimeMillis() + ".m4a");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recording.getPath());
            recorder.prepare();
            recorder.start();
            // The button shows stop only after start succeeded; on failure stopRecording sets it
            // back.
            voiceButton.setText(R.string.voice_stop);
        } catch (IOException | RuntimeException e) {
            Logger.INSTANCE.warn(TAG, "Recording could not start", e);
            // stop() on a recorder that never started throws; stopRecording catches that, then
            // still releases the recorder and deletes the file.
            stopRecording(false);
        }
    }

    /**
     * Ends the recording and, when asked to, sends it as a voice message.
     */
    private void stopRecording(boolean send) {
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // A failed stop leaves no usable audio, so nothing is sent and the file is deleted
            // below.
            send = false;
        }
        recorder.release();
        // Cleared before sending, so the next tap starts a new recording.
        recorder = null;
        voiceButton.setText(R.string.voice_record);
        MessagingController session = SessionManager.getInstance().getSession();
        if (send && session != null) {
            String brandId = conversationProvider.getBrandId();
            // Sent as "audio/mp4", with the file's name as the message text and the file's URI
            // attached; the file is kept for this send.
            new SendVoiceMessageCommand(session, brandId, conversationProvider.getTargetId(), null, null,
                    session.consumers.getConsumerId(brandId), recording.getName(),
                    new MaskedMessage(recording.getName(), null, recording.getName(), false), "audio/mp4")
                    .setFileUri(Uri.fromFile(recording).toString()).execute();
        } else {
            // Also reached when there is no session, so a finished recording is dropped, not
            // queued.
            recording.delete();
        }
    }
}
