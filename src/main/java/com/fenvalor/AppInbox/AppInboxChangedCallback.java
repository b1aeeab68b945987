/*
 * Adapts an inbox-change listener to Runnable, so run() simply forwards to appInboxChanged().
 */
package com.fenvalor.AppInbox;

public abstract class AppInboxChangedCallback implements Runnable {

    @Override
    public void run() {
        appInboxChanged();
    }

    public abstract void appInboxChanged();
}
