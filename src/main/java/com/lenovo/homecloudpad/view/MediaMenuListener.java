/*
 * An empty interface that declares no methods.
 */
package com.lenovo.homecloudpad.view;

public interface MediaMenuListener {
}
