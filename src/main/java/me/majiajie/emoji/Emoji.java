/*
 * Immutable record pairing a Unicode code point with a drawable resource id and a description;
 * equals compares Emoji instances by code point alone.
 */
package me.majiajie.emoji;

public class Emoji {
    public final int codePoint;
    public final int res;
    public final String description;

    public Emoji(int codePoint, int res, String description) {
        this.codePoint = codePoint;
        this.res = res;
        this.description = description;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Emoji){
            return  ((Emoji) obj).codePoint == this.codePoint;
        }
        return super.equals(obj);
    }
}
