/*
 * Listener told, through one boolean, whether a forced content update succeeded.
 */
package com.fenvalor.AppInbox;

public interface ForceContentUpdateCallback {
    void onContentUpdated(boolean success);
}
