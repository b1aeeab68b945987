/*
 * Stand-in for Google Places (not served): a client that answers from a local list of places, the
 * asset "places.json" (objects with id, name, address, country, lat, lng), instead of Google's
 * servers. initialize must come first, as in the real SDK.
 */
package com.google.android.libraries.places.api

import android.content.Context
import com.google.android.libraries.places.api.net.PlacesClient

object Places {
    private var apiKey: String? = null

    @JvmStatic
    fun initialize(context: Context, apiKey: String) {
        require(apiKey.isNotEmpty()) { "API key must not be empty" }
        this.apiKey = apiKey
    }

    @JvmStatic
    fun createClient(context: Context): PlacesClient {
        checkNotNull(apiKey) { "Places must be initialized first" }
        return PlacesClient(context)
    }
}
