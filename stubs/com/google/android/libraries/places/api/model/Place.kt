/*
 * Stand-in for Google Places (not served): a place, holding only the fields that were asked for.
 */
package com.google.android.libraries.places.api.model

import com.google.android.gms.maps.model.LatLng

class Place(val id: String?, val name: String?, val address: String?, val latLng: LatLng?) {
    enum class Field { ID, NAME, ADDRESS, LAT_LNG }
}

/** Stand-in for Google Places: groups the requests of one search session. */
class AutocompleteSessionToken private constructor() {
    companion object {
        @JvmStatic
        fun newInstance() = AutocompleteSessionToken()
    }
}

/** Stand-in for Google Places: one match of an autocomplete query. */
class AutocompletePrediction(val placeId: String, private val fullText: String) {
    fun getFullText(style: android.text.style.CharacterStyle?): android.text.SpannableString =
        android.text.SpannableString(fullText)
}
