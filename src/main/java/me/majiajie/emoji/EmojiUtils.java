/*
 * Puts emoji into an EditText and turns emoji characters already in a SpannableStringBuilder into
 * EmojiSpan images, using AppleEmojis as the lookup table. replaceEmojis walks the text once and
 * skips ranges that SpanRangeList recorded as already covered by an EmojiSpan.
 */
package me.majiajie.emoji;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class EmojiUtils {
    private EmojiUtils() {

    }

    public static void appendEmoji(EditText editText, Emoji emoji) {
        appendEmoji(editText, emoji.codePoint, emoji.res);
    }

    public static void appendEmoji(EditText editText, int codePoint) {
        int res = AppleEmojis.getEmojiRes(codePoint);
        appendEmoji(editText, codePoint, res);
    }

    private static void appendEmoji(EditText editText, int codePoint, int res) {

        // Converts a fixed 20dp icon size to pixels and truncates the result. At density 2.75 this
        // gives 55 px; at density 1.0 it gives 20 px.
        int size = (int) (20 * editText.getResources().getDisplayMetrics().density);

        // The inserted text is the real emoji character, one char or a surrogate pair, so the
        // EditText still holds the emoji even when no drawable is found.
        SpannableStringBuilder ssb = new SpannableStringBuilder(new String(Character.toChars(codePoint)));

        if (0 != res) {
            EmojiSpan emojiSpan = new EmojiSpan(editText.getContext(), res, size);
            ssb.setSpan(emojiSpan, 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Inserts at the selection start, so if a range is selected the emoji goes before it
        // rather than replacing it.
        int curPosition = editText.getSelectionStart();
        editText.getText().insert(curPosition, ssb);
    }

    public static void replaceEmojis(Context context, SpannableStringBuilder ssb, int size) {
        SpanRangeList existingSpanRanges = new SpanRangeList(ssb);

        int pos = 0;
        while (pos < ssb.length()) {
            // A result of -1 means no recorded EmojiSpan starts exactly at pos, so the text at
            // this position may still hold an unspanned emoji.
            int endOfSpan = existingSpanRanges.spanEnd(pos);
            if (endOfSpan == -1) {
                int start = existingSpanRanges.nextSpanStart(pos);
                if (start == -1) {
                    start = ssb.length();
                }
                CharSequence substring = ssb.subSequence(pos, start);
                // Only the first code point of the substring is checked. Example for "a😀": at pos
                // 0, 'a' misses and pos moves to 1. There 0x1F600 matches, a span is set over
                // chars 1 to 3, and pos jumps to 3, which ends the loop.
                Emoji emoji = findEmoji(substring);
                if (emoji != null) {
                    String match = new String(Character.toChars(emoji.codePoint));
                    int matchLength = match.length();
                    ssb.setSpan(new EmojiSpan(context, emoji.res, size), pos, pos + matchLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    pos += matchLength;
                } else {
                    pos++;
                }
            } else {
                // skip over a span that is already there
                pos += endOfSpan - pos;
            }
        }
    }

    private static Emoji findEmoji(CharSequence substring) {
        int codePoint = substring.toString().codePointAt(0);
        return AppleEmojis.getEmoji(codePoint);
    }

    final static class SpanRangeList {

        static final int SPAN_NOT_FOUND = -1;

        private final List<Range> spanRanges;

        SpanRangeList(Spannable spannable) {
            spanRanges = new ArrayList<>();
            EmojiSpan[] spans = spannable.getSpans(0, spannable.length(), EmojiSpan.class);
            for (EmojiSpan emojiSpan : spans) {
                spanRanges.add(new Range(spannable.getSpanStart(emojiSpan), spannable.getSpanEnd(emojiSpan)));
            }
        }

        int spanEnd(int pos) {
            for (Range range : spanRanges) {
                if (range.start == pos) {
                    return range.end;
                }
            }
            return SPAN_NOT_FOUND;
        }

        /**
         * Returns the start of the first recorded range, in getSpans order, that begins after
         * position; that start bounds the substring handed to findEmoji.
         */
        int nextSpanStart(int position) {
            for (Range range : spanRanges) {
                int start = range.start;
                if (start > position) {
                    return start;
                }
            }
            return -1;
        }
    }

    final static class Range {
        final int start;
        final int end;

        Range(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }
}
