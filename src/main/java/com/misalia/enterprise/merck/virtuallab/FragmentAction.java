/*
 * Lets a page expose one action, such as DownloadFragment starting or stopping a download.
 */
package com.misalia.enterprise.merck.virtuallab;

public interface FragmentAction {

    void performAction();
}
