/*
 * Models one inbox message as a flat bag of strings plus an array of catalog ids, with JSON
 * conversion through Gson in both directions. Gson maps JSON keys straight onto the snake_case
 * field names, so incoming keys must be spelled exactly like the fields, for example "item_id" or
 * "button_label_1". The getters and setters expose those fields under camelCase names without any
 * checks or conversion. Dates, URLs and the status are kept as raw strings; nothing here parses or
 * validates them.
 */
package com.fenvalor.AppInbox;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Arrays;

public class MessageInbox {
    /**
     * Numeric codes for message states, read through getValue: UNREAD is 1, READ is 2 and DELETE
     * is 3. The status field below is a String, and nothing in this class converts between that
     * field and these constants.
     */
    public enum MessageStatus {
        UNREAD(1),
        READ(2),
        DELETE(3);

        private final int value;

        MessageStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private String item_id;
    private String heading;
    private String content;
    /**
     * Raw status text as received; a JSON number such as 1 is read by Gson's string adapter as
     * "1".
     */
    private String status;
    private String image_url;
    private String app_url;
    private String button_app_url_1;
    private String button_app_url_2;
    private String button_label_1;
    private String button_label_2;
    private String template_id;
    private String launch_url;
    private String button_launch_url_1;
    private String button_launch_url_2;
    /**
     * Free-form string with no meaning enforced in this class.
     */
    private String lookup_type;
    private String icon_url;
    private String button;
    /**
     * Ids of the catalogs this message belongs to; it stays null when the JSON has no catalog_ids
     * key.
     */
    private String[] catalog_ids;
    /**
     * Both timestamps are kept as the exact strings from the source, so any comparison or
     * formatting is left to callers.
     */
    private String date_created;
    private String last_updated;
    private String tracking_url;

    /**
     * Positional callers must follow this parameter order, which places template_id after
     * lookup_type rather than where the field is declared. Every argument is stored exactly as
     * given, and the catalog_ids array is kept by reference.
     */
    public MessageInbox(String item_id, String heading, String content, String status, String image_url,
                        String app_url, String button_app_url_1, String button_app_url_2, String button_label_1,
                        String button_label_2, String launch_url, String button_launch_url_1, String button_launch_url_2,
                        String lookup_type, String template_id, String icon_url, String button, String[] catalog_ids,
                        String date_created, String last_updated, String tracking_url) {
        this.item_id = item_id;
        this.heading = heading;
        this.content = content;
        this.status = status;
        this.image_url = image_url;
        this.app_url = app_url;
        this.button_app_url_1 = button_app_url_1;
        this.button_app_url_2 = button_app_url_2;
        this.button_label_1 = button_label_1;
        this.button_label_2 = button_label_2;
        this.template_id = template_id;
        this.launch_url = launch_url;
        this.button_launch_url_1 = button_launch_url_1;
        this.button_launch_url_2 = button_launch_url_2;
        this.lookup_type = lookup_type;
        this.icon_url = icon_url;
        this.button = button;
        this.catalog_ids = catalog_ids;
        this.date_created = date_created;
        this.last_updated = last_updated;
        this.tracking_url = tracking_url;
    }

    /**
     * Serializes the tree to text and parses it again into a MessageInbox, with any absent key
     * leaving its field null. A key whose JSON type does not fit its field, such as an object
     * where a string is expected, makes Gson throw.
     */
    public static MessageInbox fromJson(JsonObject js) {
        return new Gson().fromJson(js.toString(), MessageInbox.class);
    }

    /**
     * Static rather than an instance method, so callers pass the message in; with a default Gson,
     * null fields are left out of the output, so a sparse message produces a short JSON object.
     */
    public static String toJson(MessageInbox messageInbox) {
        return new Gson().toJson(messageInbox);
    }

    public String getAppUrl() {
        return app_url;
    }

    public String getButton() {
        return button;
    }

    public String getButtonAppUrl1() {
        return button_app_url_1;
    }

    public String getButtonAppUrl2() {
        return button_app_url_2;
    }

    public String getButtonLabel1() {
        return button_label_1;
    }

    public String getButtonLabel2() {
        return button_label_2;
    }

    public String getButtonLaunchUrl1() {
        return button_launch_url_1;
    }

    public String getButtonLaunchUrl2() {
        return button_launch_url_2;
    }

    /**
     * Returns the stored array itself, not a copy, so changing its elements also changes this
     * message.
     */
    public String[] getCatalogIds() {
        return catalog_ids;
    }

    public String getContent() {
        return content;
    }

    public String getDateCreated() {
        return date_created;
    }

    public String getHeading() {
        return heading;
    }

    public String getIconUrl() {
        return icon_url;
    }

    public String getImageUrl() {
        return image_url;
    }

    public String getItemId() {
        return item_id;
    }

    public String getLastUpdated() {
        return last_updated;
    }

    public String getLaunchUrl() {
        return launch_url;
    }

    public String getLookupType() {
        return lookup_type;
    }

    public String getStatus() {
        return status;
    }

    public String getTemplateId() {
        return template_id;
    }

    public String getTrackingUrl() {
        return tracking_url;
    }

    public void setAppUrl(String app_url) {
        this.app_url = app_url;
    }

    public void setButton(String button) {
        this.button = button;
    }

    public void setButtonAppUrl1(String button_app_url_1) {
        this.button_app_url_1 = button_app_url_1;
    }

    public void setButtonAppUrl2(String button_app_url_2) {
        this.button_app_url_2 = button_app_url_2;
    }

    public void setButtonLabel1(String button_label_1) {
        this.button_label_1 = button_label_1;
    }

    public void setButtonLabel2(String button_label_2) {
        this.button_label_2 = button_label_2;
    }

    public void setButtonLaunchUrl1(String button_launch_url_1) {
        this.button_launch_url_1 = button_launch_url_1;
    }

    public void setButtonLaunchUrl2(String button_launch_url_2) {
        this.button_launch_url_2 = button_launch_url_2;
    }

    /**
     * Stores the caller's array reference without copying it.
     */
    public void setCatalogIds(String[] catalog_ids) {
        this.catalog_ids = catalog_ids;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDateCreated(String date_created) {
        this.date_created = date_created;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public void setIconUrl(String icon_url) {
        this.icon_url = icon_url;
    }

    public void setImageUrl(String image_url) {
        this.image_url = image_url;
    }

    public void setItemId(String item_id) {
        this.item_id = item_id;
    }

    public void setLastUpdated(String last_updated) {
        this.last_updated = last_updated;
    }

    public void setLaunchUrl(String launch_url) {
        this.launch_url = launch_url;
    }

    public void setLookupType(String lookup_type) {
        this.lookup_type = lookup_type;
    }

    /**
     * Takes any string; no check ties it to the MessageStatus codes.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public void setTemplateId(String template_id) {
        this.template_id = template_id;
    }

    public void setTrackingUrl(String tracking_url) {
        this.tracking_url = tracking_url;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the catalog ids as a list like [a, b], or "null" when the array
        // is missing, instead of the array's identity hash.
        return "MessageInbox{" +
                "item_id='" + item_id + '\'' +
                ", heading='" + heading + '\'' +
                ", content='" + content + '\'' +
                ", status='" + status + '\'' +
                ", image_url='" + image_url + '\'' +
                ", app_url='" + app_url + '\'' +
                ", button_app_url_1='" + button_app_url_1 + '\'' +
                ", button_app_url_2='" + button_app_url_2 + '\'' +
                ", button_label_1='" + button_label_1 + '\'' +
                ", button_label_2='" + button_label_2 + '\'' +
                ", template_id='" + template_id + '\'' +
                ", launch_url='" + launch_url + '\'' +
                ", button_launch_url_1='" + button_launch_url_1 + '\'' +
                ", button_launch_url_2='" + button_launch_url_2 + '\'' +
                ", lookup_type='" + lookup_type + '\'' +
                ", icon_url='" + icon_url + '\'' +
                ", button='" + button + '\'' +
                ", catalog_ids=" + Arrays.toString(catalog_ids) +
                ", date_created='" + date_created + '\'' +
                ", last_updated='" + last_updated + '\'' +
                ", tracking_url='" + tracking_url + '\'' +
                '}';
    }
}
