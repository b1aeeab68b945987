/*
 * Holds a catalog's id and display name as a mutable value object. fromJson builds one from a Gson
 * tree whose keys must match the field names catalogId and catalogName, and toString renders both
 * for logging.
 */
package com.fenvalor.AppInbox;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class Catalog {
    private String catalogId;
    private String catalogName;

    public Catalog(String catalogId, String catalogName) {
        this.catalogId = catalogId;
        this.catalogName = catalogName;
    }

    /**
     * Turns the tree back into text and has Gson reparse it, so any key missing from the JSON
     * leaves the matching field null.
     */
    public static Catalog fromJson(JsonObject jsonObject) {
        Gson gson = new Gson();
        return gson.fromJson(jsonObject.toString(), Catalog.class);
    }

    public String getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(String catalogId) {
        this.catalogId = catalogId;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    @Override
    public String toString() {
        return "Catalog{" +
                "catalogId='" + catalogId + '\'' +
                ", catalogName='" + catalogName + '\'' +
                '}';
    }
}
