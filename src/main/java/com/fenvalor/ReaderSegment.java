/*
 * Gson data holder for a reader's customer id, segment name and read count for today, built from a
 * JsonObject and printed back as pretty JSON.
 */
package com.fenvalor;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class ReaderSegment {

    /**
     * SerializedName fixes each JSON key, so renaming a field leaves the JSON format unchanged.
     */
    @SerializedName("customerId")
    private String customerId;

    @SerializedName("segmentName")
    private String segmentName;

    @SerializedName("totalReadToday")
    private int totalReadToday;

    public ReaderSegment() {}

    /**
     * Converts through the JSON text; absent keys leave the strings null and totalReadToday 0.
     */
    public static ReaderSegment fromJson(JsonObject jsonObject) {
        return new Gson().fromJson(jsonObject.toString(), ReaderSegment.class);
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getSegmentName() {
        return segmentName;
    }

    public int getTotalReadToday() {
        return totalReadToday;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setSegmentName(String segmentName) {
        this.segmentName = segmentName;
    }

    public void setTotalReadToday(int totalReadToday) {
        this.totalReadToday = totalReadToday;
    }

    public String toJsonString() {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(this);
    }

    /**
     * Pretty printing makes toString span several lines, so log output built from it does too.
     */
    @NonNull
    @Override
    public String toString() {
        return this.toJsonString();
    }

}
