/*
 * Callback contract with two no-argument hooks: onUpdate and onFinish.
 */
package com.lanvavex.shoppingguide.Main;

public interface UpdateListener {
    void onUpdate();

    void onFinish();
}
