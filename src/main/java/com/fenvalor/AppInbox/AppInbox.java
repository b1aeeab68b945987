/*
 * Each request goes to the CDP through the SDK's network repository. It carries the portal id, the
 * destination and audience set by init, and an id looked up on every call, so a customer id that
 * is set or reset later takes effect on the next request. Listed messages are parsed from the
 * answer's data array. Each id this object has not seen before runs every new-message callback
 * while the list is being built, before the caller's callback receives the list. Read and delete
 * updates wait for no answer and only log it.
 */
package com.fenvalor.AppInbox;

import com.fenvalor.APICallback;
import com.fenvalor.FenvalorNetworkRepository;
import com.fenvalor.FenvalorSdk;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app inbox of one destination (the app) for one audience: lists, labels, unread counts and
 * details from the CDP, read/delete updates, and the callbacks told of each message it has not
 * listed before.
 */
public class AppInbox {
    private String destinationId;
    private String audienceType;
    /**
     * Sent as the page size of every list request, while the page argument picks which page is
     * returned.
     */
    private int pageLimit = 20;
    private final List<OnNewMessageCallback> newMessageCallbacks = new ArrayList<>();
    /**
     * Grows for this object's whole lifetime and is never cleared, so a message reported once
     * stays known across pages and repeated calls.
     */
    private final Set<String> knownIds = new HashSet<>();

    public void init(String destinationId, String audienceType) {
        this.destinationId = destinationId;
        this.audienceType = audienceType;
    }

    public void setPageLimit(int pageLimit) {
        this.pageLimit = pageLimit;
    }

    public void addOnNewMessageCallback(OnNewMessageCallback callback) {
        newMessageCallbacks.add(callback);
    }

    /** The customer id for a customer audience, else the visitor id. */
    private String lookupId() {
        FenvalorSdk sdk = FenvalorSdk.getInstance();
        // A customer audience with no stored customer id still falls back to the visitor id.
        return "customer".equals(audienceType) && sdk.getCustomerId() != null ? sdk.getCustomerId() : sdk.getUid();
    }

    private FenvalorNetworkRepository repository() {
        return FenvalorSdk.getInstance().getNetworkRepository();
    }

    private String portalId() {
        return FenvalorSdk.getInstance().getPortalId();
    }

    public void getListNotification(List<String> catalogIds, int page, APICallback<List<MessageInbox>> callback) {
        repository().getListNotification(portalId(), catalogIds, destinationId, lookupId(), audienceType, page, pageLimit)
                .enqueue(FenvalorSdk.answer(callback, json -> {
                    List<MessageInbox> messages = new ArrayList<>();
                    for (JsonElement item : json.getAsJsonArray("data")) {
                        MessageInbox message = MessageInbox.fromJson(item.getAsJsonObject());
                        messages.add(message);
                        // Set.add returns false for an id it already holds, so a message seen on
                        // an earlier page or call runs no callbacks.
                        boolean isNew = knownIds.add(message.getItemId());
                        // The callbacks run in the order they were added.
                        if (isNew) for (OnNewMessageCallback c : newMessageCallbacks) c.run(message);
                    }
                    return messages;
                }));
    }

    public void updateMessage(List<String> messageIds, MessageInbox.MessageStatus status) {
        repository().updateNotification(portalId(), messageIds, status.getValue(), destinationId, lookupId(), audienceType)
                .enqueue(FenvalorSdk.logged("update message"));
    }

    public void getAllLabels(APICallback<List<Catalog>> callback) {
        repository().getAllLabels(portalId(), lookupId(), audienceType, destinationId)
                .enqueue(FenvalorSdk.answer(callback, json -> {
                    List<Catalog> catalogs = new ArrayList<>();
                    for (JsonElement item : json.getAsJsonArray("data")) catalogs.add(Catalog.fromJson(item.getAsJsonObject()));
                    return catalogs;
                }));
    }

    public void getCountNotificationUnread(APICallback<Integer> callback) {
        repository().getCountNotificationUnread(portalId(), lookupId(), audienceType, destinationId)
                .enqueue(FenvalorSdk.answer(callback, json -> json.get("data").getAsInt()));
    }

    public void getDetailMessage(String messageId, APICallback<MessageInbox> callback) {
        // Unlike the other requests, the detail request carries no destination id.
        repository().getMessageDetail(messageId, portalId(), lookupId(), audienceType)
                .enqueue(FenvalorSdk.answer(callback, json -> MessageInbox.fromJson(json.getAsJsonObject("data"))));
    }
}
