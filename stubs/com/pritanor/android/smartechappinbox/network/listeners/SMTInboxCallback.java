/*
 * Stand-in for the push SDK's inbox fetch callback (not served). Java, so that callers may take
 * the list's elements as nullable or not.
 */
package com.pritanor.android.smartechappinbox.network.listeners;

import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData;

import java.util.List;

public interface SMTInboxCallback {
    void onInboxProgress();

    void onInboxSuccess(List<SMTInboxMessageData> messages);

    void onInboxFail();
}
