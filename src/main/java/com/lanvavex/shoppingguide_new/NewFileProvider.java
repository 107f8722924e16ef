/*
 * Empty FileProvider subclass; all file-sharing behaviour is inherited unchanged.
 */
package com.lanvavex.shoppingguide_new;

import android.support.v4.content.FileProvider;

public class NewFileProvider extends FileProvider {
}
