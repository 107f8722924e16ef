/*
 * Holds a fixed, ordered table of emoji entries that the static initializer builds once when the
 * class loads. Each entry ties a Unicode code point to a drawable resource id and an English
 * description. getEmojis exposes the table in that order. getEmojiRes and getEmoji look entries up
 * by code point with a linear scan, returning 0 or null when nothing matches. EmojiUtils relies on
 * those two sentinel results to decide whether to attach an image span.
 */
package me.majiajie.emoji;

import java.util.ArrayList;
import java.util.List;

public class AppleEmojis {

    /**
     * This one static list backs every method below. getEmojis hands out this same ArrayList, so
     * anything a caller adds, removes or reorders changes what every later lookup and listing
     * sees.
     */
    private static final List<Emoji> EMOJI_LIST = new ArrayList<>();

    static {

        // Each entry passes the code point first, then the generated drawable id, then a
        // description. The order of these add calls is the order getEmojis returns, so moving a
        // line here moves that emoji wherever the list is displayed.
        EMOJI_LIST.add(new Emoji(0x1F600,R.drawable.emoji_apple_1f600, "grinning face"));
        EMOJI_LIST.add(new Emoji(0x1F601,R.drawable.emoji_apple_1f601, "grinning face with smiling eyes"));
        EMOJI_LIST.add(new Emoji(0x1F602,R.drawable.emoji_apple_1f602, "face with tears of joy"));
        // Code points are not kept in numeric order: 0x1F923 sits between 0x1F602 and 0x1F603. The
        // list therefore cannot be binary searched, and both lookups below scan it from the start.
        EMOJI_LIST.add(new Emoji(0x1F923,R.drawable.emoji_apple_1f923, "rolling on the floor laughing"));
        EMOJI_LIST.add(new Emoji(0x1F603,R.drawable.emoji_apple_1f603, "smiling face with open mouth"));
        EMOJI_LIST.add(new Emoji(0x1F604,R.drawable.emoji_apple_1f604, "smiling face with open mouth & smiling eyes"));
        EMOJI_LIST.add(new Emoji(0x1F605,R.drawable.emoji_apple_1f605, "smiling face with open mouth & cold sweat"));
        EMOJI_LIST.add(new Emoji(0x1F606,R.drawable.emoji_apple_1f606, "smiling face with open mouth & closed eyes"));
        EMOJI_LIST.add(new Emoji(0x1F609,R.drawable.emoji_apple_1f609, "winking face"));
        EMOJI_LIST.add(new Emoji(0x1F60A,R.drawable.emoji_apple_1f60a, "smiling face with smiling eyes"));
        EMOJI_LIST.add(new Emoji(0x1F60B,R.drawable.emoji_apple_1f60b, "face savouring delicious food"));
        EMOJI_LIST.add(new Emoji(0x1F60E,R.drawable.emoji_apple_1f60e, "smiling face with sunglasses"));
        EMOJI_LIST.add(new Emoji(0x1F60D,R.drawable.emoji_apple_1f60d, "smiling face with heart-eyes"));
        EMOJI_LIST.add(new Emoji(0x1F618,R.drawable.emoji_apple_1f618, "face blowing a kiss"));
        EMOJI_LIST.add(new Emoji(0x1F617,R.drawable.emoji_apple_1f617, "kissing face"));
        EMOJI_LIST.add(new Emoji(0x1F619,R.drawable.emoji_apple_1f619, "kissing face with smiling eyes"));
        EMOJI_LIST.add(new Emoji(0x1F61A,R.drawable.emoji_apple_1f61a, "kissing face with closed eyes"));
        // 0x263A is below 0x10000, so Character.toChars yields a single char for it, whereas each
        // 0x1F... entry yields a surrogate pair of two chars. EmojiUtils.replaceEmojis uses that
        // char length to size the span it sets, so the span covers 1 char here and 2 chars
        // elsewhere.
        EMOJI_LIST.add(new Emoji(0x263A,R.drawable.emoji_apple_263a, "smiling face"));
        EMOJI_LIST.add(new Emoji(0x1F642,R.drawable.emoji_apple_1f642, "slightly smiling face"));
        EMOJI_LIST.add(new Emoji(0x1F917,R.drawable.emoji_apple_1f917, "hugging face"));
        EMOJI_LIST.add(new Emoji(0x1F914,R.drawable.emoji_apple_1f914, "thinking face"));
        EMOJI_LIST.add(new Emoji(0x1F610,R.drawable.emoji_apple_1f610, "neutral face"));
        EMOJI_LIST.add(new Emoji(0x1F611,R.drawable.emoji_apple_1f611, "expressionless face"));
        EMOJI_LIST.add(new Emoji(0x1F636,R.drawable.emoji_apple_1f636, "face without mouth"));
        EMOJI_LIST.add(new Emoji(0x1F644,R.drawable.emoji_apple_1f644, "face with rolling eyes"));
        EMOJI_LIST.add(new Emoji(0x1F60F,R.drawable.emoji_apple_1f60f, "smirking face"));
        EMOJI_LIST.add(new Emoji(0x1F623,R.drawable.emoji_apple_1f623, "persevering face"));
        EMOJI_LIST.add(new Emoji(0x1F625,R.drawable.emoji_apple_1f625, "disappointed but relieved face"));
        EMOJI_LIST.add(new Emoji(0x1F62E,R.drawable.emoji_apple_1f62e, "face with open mouth"));
        EMOJI_LIST.add(new Emoji(0x1F910,R.drawable.emoji_apple_1f910, "zipper-mouth face"));
        EMOJI_LIST.add(new Emoji(0x1F62F,R.drawable.emoji_apple_1f62f, "hushed face"));
        EMOJI_LIST.add(new Emoji(0x1F62A,R.drawable.emoji_apple_1f62a, "sleepy face"));
        EMOJI_LIST.add(new Emoji(0x1F62B,R.drawable.emoji_apple_1f62b, "tired face"));
        EMOJI_LIST.add(new Emoji(0x1F634,R.drawable.emoji_apple_1f634, "sleeping face"));
        EMOJI_LIST.add(new Emoji(0x1F60C,R.drawable.emoji_apple_1f60c, "relieved face"));
        EMOJI_LIST.add(new Emoji(0x1F913,R.drawable.emoji_apple_1f913, "nerd face"));
        EMOJI_LIST.add(new Emoji(0x1F61B,R.drawable.emoji_apple_1f61b, "face with stuck-out tongue"));
        EMOJI_LIST.add(new Emoji(0x1F61C,R.drawable.emoji_apple_1f61c, "face with stuck-out tongue & winking eye"));
        EMOJI_LIST.add(new Emoji(0x1F61D,R.drawable.emoji_apple_1f61d, "face with stuck-out tongue & closed eyes"));
        EMOJI_LIST.add(new Emoji(0x1F924,R.drawable.emoji_apple_1f924, "drooling face"));
        EMOJI_LIST.add(new Emoji(0x1F612,R.drawable.emoji_apple_1f612, "unamused face"));
        EMOJI_LIST.add(new Emoji(0x1F613,R.drawable.emoji_apple_1f613, "face with cold sweat"));
        EMOJI_LIST.add(new Emoji(0x1F614,R.drawable.emoji_apple_1f614, "pensive face"));
        EMOJI_LIST.add(new Emoji(0x1F615,R.drawable.emoji_apple_1f615, "confused face"));
        EMOJI_LIST.add(new Emoji(0x1F643,R.drawable.emoji_apple_1f643, "upside-down face"));
        EMOJI_LIST.add(new Emoji(0x1F911,R.drawable.emoji_apple_1f911, "money-mouth face"));
        EMOJI_LIST.add(new Emoji(0x1F632,R.drawable.emoji_apple_1f632, "astonished face"));
        // Another code point below 0x10000, like 0x263A, so it also occupies one char in text. Its
        // drawable name uses the same lowercase hex digits as the code point, as every entry here
        // does.
        EMOJI_LIST.add(new Emoji(0x2639,R.drawable.emoji_apple_2639, "frowning face"));
        EMOJI_LIST.add(new Emoji(0x1F641,R.drawable.emoji_apple_1f641, "slightly frowning face"));
        EMOJI_LIST.add(new Emoji(0x1F616,R.drawable.emoji_apple_1f616, "confounded face"));
        EMOJI_LIST.add(new Emoji(0x1F61E,R.drawable.emoji_apple_1f61e, "disappointed face"));
        EMOJI_LIST.add(new Emoji(0x1F61F,R.drawable.emoji_apple_1f61f, "worried face"));
        EMOJI_LIST.add(new Emoji(0x1F624,R.drawable.emoji_apple_1f624, "face with steam from nose"));
        EMOJI_LIST.add(new Emoji(0x1F622,R.drawable.emoji_apple_1f622, "crying face"));
        EMOJI_LIST.add(new Emoji(0x1F62D,R.drawable.emoji_apple_1f62d, "loudly crying face"));
        EMOJI_LIST.add(new Emoji(0x1F626,R.drawable.emoji_apple_1f626, "frowning face with open mouth"));
        EMOJI_LIST.add(new Emoji(0x1F627,R.drawable.emoji_apple_1f627, "anguished face"));
        EMOJI_LIST.add(new Emoji(0x1F628,R.drawable.emoji_apple_1f628, "fearful face"));
        EMOJI_LIST.add(new Emoji(0x1F629,R.drawable.emoji_apple_1f629, "weary face"));
        EMOJI_LIST.add(new Emoji(0x1F62C,R.drawable.emoji_apple_1f62c, "grimacing face"));
        EMOJI_LIST.add(new Emoji(0x1F630,R.drawable.emoji_apple_1f630, "face with open mouth & cold sweat"));
        EMOJI_LIST.add(new Emoji(0x1F631,R.drawable.emoji_apple_1f631, "face screaming in fear"));
        EMOJI_LIST.add(new Emoji(0x1F633,R.drawable.emoji_apple_1f633, "flushed face"));
        EMOJI_LIST.add(new Emoji(0x1F635,R.drawable.emoji_apple_1f635, "dizzy face"));
        EMOJI_LIST.add(new Emoji(0x1F621,R.drawable.emoji_apple_1f621, "pouting face"));
        EMOJI_LIST.add(new Emoji(0x1F620,R.drawable.emoji_apple_1f620, "angry face"));
        EMOJI_LIST.add(new Emoji(0x1F607,R.drawable.emoji_apple_1f607, "smiling face with halo"));
        EMOJI_LIST.add(new Emoji(0x1F920,R.drawable.emoji_apple_1f920, "cowboy hat face"));
        EMOJI_LIST.add(new Emoji(0x1F921,R.drawable.emoji_apple_1f921, "clown face"));
        EMOJI_LIST.add(new Emoji(0x1F925,R.drawable.emoji_apple_1f925, "lying face"));
        EMOJI_LIST.add(new Emoji(0x1F637,R.drawable.emoji_apple_1f637, "face with medical mask"));
        EMOJI_LIST.add(new Emoji(0x1F912,R.drawable.emoji_apple_1f912, "face with thermometer"));
        EMOJI_LIST.add(new Emoji(0x1F915,R.drawable.emoji_apple_1f915, "face with head-bandage"));
        EMOJI_LIST.add(new Emoji(0x1F922,R.drawable.emoji_apple_1f922, "nauseated face"));
        EMOJI_LIST.add(new Emoji(0x1F927,R.drawable.emoji_apple_1f927, "sneezing face"));
        EMOJI_LIST.add(new Emoji(0x1F608,R.drawable.emoji_apple_1f608, "smiling face with horns"));
        EMOJI_LIST.add(new Emoji(0x1F47F,R.drawable.emoji_apple_1f47f, "angry face with horns"));
        EMOJI_LIST.add(new Emoji(0x1F479,R.drawable.emoji_apple_1f479, "ogre"));
        EMOJI_LIST.add(new Emoji(0x1F47A,R.drawable.emoji_apple_1f47a, "goblin"));
        EMOJI_LIST.add(new Emoji(0x1F480,R.drawable.emoji_apple_1f480, "skull"));
        // Also a single-char code point, the third in the table alongside 0x263A and 0x2639.
        EMOJI_LIST.add(new Emoji(0x2620,R.drawable.emoji_apple_2620, "skull and crossbones"));
        EMOJI_LIST.add(new Emoji(0x1F47B,R.drawable.emoji_apple_1f47b, "ghost"));
        EMOJI_LIST.add(new Emoji(0x1F47D,R.drawable.emoji_apple_1f47d, "alien"));
        EMOJI_LIST.add(new Emoji(0x1F47E,R.drawable.emoji_apple_1f47e, "alien monster"));
        EMOJI_LIST.add(new Emoji(0x1F916,R.drawable.emoji_apple_1f916, "robot face"));
        // This is the last of 86 entries, and no code point repeats among them. The first-match
        // lookups below therefore never have to choose between two entries for the same code
        // point.
        EMOJI_LIST.add(new Emoji(0x1F4A9,R.drawable.emoji_apple_1f4a9, "pile of poo"));
    }

    /**
     * Returns the live table itself, not a copy, in the order the static initializer added the
     * entries.
     */
    public static List<Emoji> getEmojis() {
        return EMOJI_LIST;
    }

    /**
     * Maps a code point to its drawable id by walking the list until it finds the first entry with
     * an equal codePoint. A miss falls through to 0, which Android never assigns as a resource id,
     * so callers treat 0 as no image. Example: 0x1F600 matches on the first entry, 0x1F60E on the
     * twelfth, and 0x1F680 scans all 86 and returns 0.
     */
    public static int getEmojiRes(int codePoint) {
        for (Emoji emoji : EMOJI_LIST) {
            // Only an exact int equality counts; there is no range or prefix matching.
            if (codePoint == emoji.codePoint)
                return emoji.res;
        }

        return 0;
    }

    /**
     * Runs the same linear scan as getEmojiRes but returns the whole entry, so the description is
     * available too. A null result means no entry has that code point; replaceEmojis checks for
     * null before setting a span.
     */
    public static Emoji getEmoji(int codePoint){
        for (Emoji emoji : EMOJI_LIST) {
            if (codePoint == emoji.codePoint)
                return emoji;
        }

        return null;
    }
}
