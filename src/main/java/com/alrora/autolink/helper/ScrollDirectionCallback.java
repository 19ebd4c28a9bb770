/*
 * Declares a pair of callbacks that report vertical scroll direction.
 */
package com.alrora.autolink.helper;

public interface ScrollDirectionCallback {

    void onScrollUp();

    void onScrollDown();

}
