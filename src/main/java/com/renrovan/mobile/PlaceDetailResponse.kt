/*
 * Holds a pair of non-null coordinates that Gson writes under the keys long and lat.
 */
package com.renrovan.mobile

import com.google.gson.annotations.SerializedName

class PlaceDetailResponse(
    @SerializedName("long")
    var long:Double,
    @SerializedName("lat")
    var lat: Double
)
