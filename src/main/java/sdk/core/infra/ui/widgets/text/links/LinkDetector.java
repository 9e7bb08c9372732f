package sdk.core.infra.ui.widgets.text.links;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the phone numbers, e-mail addresses and web addresses in a message and makes each a
 * clickable span. A part of the text matched once is not matched again. A web address without
 * a scheme is given as http; a phone number has at least five digits.
 */
public final class LinkDetector {

    public enum LinkType {
        PHONE,
        EMAIL,
        URL
    }

    public interface OnLinkClickListener {
        void onLinkClicked(String link, LinkType type);
    }

    private static final int PHONE_MINIMUM_DIGITS = 5;

    private LinkDetector() {
    }

    public static SpannableString linkify(CharSequence text, OnLinkClickListener listener) {
        SpannableString spannable = new SpannableString(text);
        addLinks(spannable, Patterns.EMAIL_ADDRESS, LinkType.EMAIL, listener);
        addLinks(spannable, Patterns.WEB_URL, LinkType.URL, listener);
        addLinks(spannable, Patterns.PHONE, LinkType.PHONE, listener);
        return spannable;
    }

    private static void addLinks(SpannableString spannable, Pattern pattern, LinkType type, OnLinkClickListener listener) {
        Matcher matcher = pattern.matcher(spannable);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            String found = matcher.group();
            if (spannable.getSpans(start, end, ClickableSpan.class).length > 0
                    || type == LinkType.PHONE && found.replaceAll("[^0-9]", "").length() < PHONE_MINIMUM_DIGITS) {
                continue;
            }
            final String link = type == LinkType.URL && !found.contains("://") ? "http://" + found : found;
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.onLinkClicked(link, type);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
