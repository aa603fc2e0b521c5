/*
 * Declares one update() callback for media list footer views.
 */
package com.lenovo.homecloudpad;

public interface MediaListFooterViewI {

    public void update();

}
