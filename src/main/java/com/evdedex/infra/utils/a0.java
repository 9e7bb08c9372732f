package com.evdedex.infra.utils;

/**
 * Text the consumer sends. a() is the text kept on the device, b() the system text shown in its
 * place when it was masked, c() the text sent to the server and d() whether it was masked; e(s)
 * replaces the kept text.
 */
public class a0 {
    private String text;
    private final String maskedSystemText;
    private final String serverText;
    private final boolean masked;

    public a0(String text, String maskedSystemText, String serverText, boolean masked) {
        this.text = text;
        this.maskedSystemText = maskedSystemText;
        this.serverText = serverText;
        this.masked = masked;
    }

    public String a() {
        return text;
    }

    public String b() {
        return maskedSystemText;
    }

    public String c() {
        return serverText;
    }

    public boolean d() {
        return masked;
    }

    public void e(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
