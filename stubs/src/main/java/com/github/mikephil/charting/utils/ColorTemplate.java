// Stand-in for the MPAndroidChart 2.2-style chart API: written for this app from its callers, not
// the library's own code. Palettes of slice and bar colours (this stand-in's own choice of colours).
package com.github.mikephil.charting.utils;

public class ColorTemplate {

    public static final int[] COLORFUL_COLORS = {0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF43A047, 0xFF1E88E5};
    public static final int[] JOYFUL_COLORS = {0xFFEC407A, 0xFFAB47BC, 0xFF26C6DA, 0xFFFFCA28, 0xFF66BB6A};
    public static final int[] LIBERTY_COLORS = {0xFFB2DFDB, 0xFF80CBC4, 0xFF4DB6AC, 0xFF26A69A, 0xFF00897B};
    public static final int[] MATERIAL_COLORS = {0xFF2ECC71, 0xFFF1C40F, 0xFFE74C3C, 0xFF3498DB, 0xFF9B59B6};
    public static final int[] PASTEL_COLORS = {0xFF90CAF9, 0xFFF48FB1, 0xFFA5D6A7, 0xFFFFE082, 0xFFCE93D8};
    public static final int[] VORDIPLOM_COLORS = {0xFFC5E1A5, 0xFFFFF59D, 0xFFFFCC80, 0xFF81D4FA, 0xFFEF9A9A};
}
