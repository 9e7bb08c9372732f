package com.evdedex.infra.utils;

/**
 * Text the consumer sends: the text kept on the device, the system text shown in its place when it
 * was masked, the text sent to the server and whether it was masked.
 */
public class MaskedMessage {
    private String text;
    private final String maskedSystemText;
    private final String serverText;
    private final boolean masked;

    public MaskedMessage(String text, String maskedSystemText, String serverText, boolean masked) {
        this.text = text;
        this.maskedSystemText = maskedSystemText;
        this.serverText = serverText;
        this.masked = masked;
    }

    public String getText() {
        return text;
    }

    public String getMaskedSystemText() {
        return maskedSystemText;
    }

    public String getServerText() {
        return serverText;
    }

    public boolean isMasked() {
        return masked;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
