// Stand-in for the ImageGallery library (the app's fork): written for this app from its callers,
// not the library's own code. The background colour of the full-screen gallery.
package com.etiennelawlor.imagegallery.library.enums;

public enum PaletteColorType {
    BLACK
}
