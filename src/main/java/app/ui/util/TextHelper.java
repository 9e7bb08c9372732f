/*
 * Static helpers for text and views: they detect bold or italic HTML tags, count emojis in very
 * short strings, apply a font named by a styled attribute, and start an endless rotation on an
 * ImageView. The emoji count first checks with a regex that the whole string is emoji, then counts
 * single characters or surrogate pairs.
 */
package app.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import app.sdk.infra.log.Logger;

/**
 * Helper class for text display. Handles common text display operations.
 */
public class TextHelper {
    public static final String TAG = "b";
    /**
     * Opening and closing bold and italic tags. Matching is by plain substring, so a tag with
     * attributes or in upper case is not found.
     */
    private static final String[] HTML_TAGS = {"<" + "b" + ">", "</" + "b" + ">", "<" + "i" + ">", "</" + "i" + ">"};

    /**
     * Utility method to see if a string contains a bold or italic HTML tag.
     * @param text the string to check
     * @return true if one of the tags is found
     */
    public static boolean containsHtmlTag(String text) {
        for (String token : HTML_TAGS) {
            if (text.contains(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Utility method for counting emojis in a String.
     * @param text the string to check
     * @return number of emojis
     */
    public static int countEmojis(String text) {
        int numEmojis = 0;
        int length = text.length();
        // Counting happens only when the whole string matches the emoji pattern and is shorter
        // than 5 UTF-16 units. Longer, mixed or empty strings return 0. For example, one emoji
        // stored as a surrogate pair has length 2 and counts as 1.
        if (isEmoji(text) && length < 5) {
            for (int offset = 0; offset < length; ) {
                // A single unit counts if it matches the pattern alone. Otherwise a surrogate pair
                // starting here counts once and its second unit is skipped. Units that are neither
                // are passed over uncounted.
                String unit = text.charAt(offset) + "";
                if (isEmoji(unit)) {
                    numEmojis++;
                } else if (offset < length - 1 && Character.isSurrogatePair(text.charAt(offset), text.charAt(offset + 1))) {
                    numEmojis++;
                    offset++;
                }
                offset++;
            }
        }
        return numEmojis;
    }

    /**
     * The pattern is compiled on every call. The method returns true only when the entire string
     * is one or more emoji sequences.
     */
    private static boolean isEmoji(String text) {
        String emojiRegex = "(?:[\ud83c\udf00-\ud83d\uddff]|[\ud83e\udd00-\ud83e\uddff]|[\ud83d\ude00-\ud83d\ude4f]|[\ud83d\ude80-\ud83d\udeff]|[\u2600-\u26ff]\ufe0f?|[\u2700-\u27bf]\ufe0f?|\u24c2\ufe0f?|[\ud83c\udde6-\ud83c\uddff]{1,2}|[\ud83c\udd70\ud83c\udd71\ud83c\udd7e\ud83c\udd7f\ud83c\udd8e\ud83c\udd91-\ud83c\udd9a]\ufe0f?|[#*0-9]\ufe0f?\u20e3|[\u2194-\u2199\u21a9-\u21aa]\ufe0f?|[\u2b05-\u2b07\u2b1b\u2b1c\u2b50\u2b55]\ufe0f?|[\u2934\u2935]\ufe0f?|[\u3030\u303d]\ufe0f?|[\u3297\u3299]\ufe0f?|[\ud83c\ude01\ud83c\ude02\ud83c\ude1a\ud83c\ude2f\ud83c\ude32-\ud83c\ude3a\ud83c\ude50\ud83c\ude51]\ufe0f?|[\u203c\u2049]\ufe0f?|[\u25aa\u25ab\u25b6\u25c0\u25fb-\u25fe]\ufe0f?|[\u00a9\u00ae]\ufe0f?|[\u2122\u2139]\ufe0f?|\ud83c\udc04\ufe0f?|\ud83c\udccf\ufe0f?|[\u231a\u231b\u2328\u23cf\u23e9-\u23f3\u23f8-\u23fa]\ufe0f?)+";
        return text.matches(emojiRegex);
    }

    /**
     * Reads a font name from the given styled attribute. A name containing a dot is loaded as an
     * asset path; any other name is loaded as a family in the view's current style. The method
     * does nothing in edit mode or when no name is set, and it logs load failures instead of
     * throwing them.
     */
    public static void applyCustomFont(TextView textView, Context context, AttributeSet attrs, int[] attributeSet, int fontAttributeId) {
        String fontName = null;
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, attributeSet, 0, 0);
        try {
            fontName = a.getString(fontAttributeId);
        } finally {
            // The TypedArray is recycled in a finally block so it is released even if reading
            // fails.
            a.recycle();
        }
        if (!textView.isInEditMode() && !TextUtils.isEmpty(fontName)) {
            try {
                Typeface t;
                if (fontName.toLowerCase().contains(".")) {
                    t = Typeface.createFromAsset(context.getAssets(), fontName);
                } else {
                    t = Typeface.create(fontName, textView.getTypeface().getStyle());
                }
                textView.setTypeface(t, textView.getTypeface().getStyle());
            } catch (Exception e) {
                Logger.INSTANCE.error(TAG, "applyCustomFont: Error setting custom font: " + fontName, e);
            }
        }
    }

    public static void showRotatingImage(ImageView view, int imageResourceId) {
        // The pivot is at the view's centre (0.5 relative to itself), so the image spins in place.
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setFillEnabled(true);
        rotate.setFillAfter(true);
        // One full turn per second at constant speed, repeated until the animation is cleared.
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        view.setImageResource(imageResourceId);
        view.startAnimation(rotate);
    }
}
