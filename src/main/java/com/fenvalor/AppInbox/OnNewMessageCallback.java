/*
 * Passes a new MessageInbox to onNewMessage through run(MessageInbox), an overload separate from
 * Runnable's no-argument run().
 */
package com.fenvalor.AppInbox;

public abstract class OnNewMessageCallback implements Runnable {

    public void run(MessageInbox messageInbox) {
        onNewMessage(messageInbox);
    }

    public abstract void onNewMessage(MessageInbox messageInbox);
}
