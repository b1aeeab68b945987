/*
 * Holds one place suggestion, which Gson writes to JSON under the keys address, placeId, long and
 * lat. Both coordinates may be null.
 */
package com.renrovan.mobile

import com.google.gson.annotations.SerializedName

class AutoCompletionResponse (
        @SerializedName("address")
        var address: String, @SerializedName("placeId")
        var placeId:String, @SerializedName("long")
        var long: Double?,@SerializedName("lat")
        var lat:Double?,
)
