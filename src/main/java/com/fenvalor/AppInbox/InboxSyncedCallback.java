/*
 * Runnable that hands a stored success flag to onForceContentUpdate; setSuccess must be called
 * before run, since the flag otherwise stays false.
 */
package com.fenvalor.AppInbox;

public abstract class InboxSyncedCallback implements Runnable {
    private boolean success;

    @Override
    public void run() {
        onForceContentUpdate(success);
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public abstract void onForceContentUpdate(boolean success);
}
