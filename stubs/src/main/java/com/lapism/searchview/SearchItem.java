// Stand-in for the SearchView library: written for this app from its callers, not the library's
// own code. One suggestion.
package com.lapism.searchview;

public class SearchItem {

    private final String text;

    public SearchItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
