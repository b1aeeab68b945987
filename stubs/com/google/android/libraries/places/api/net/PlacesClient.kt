/*
 * Stand-in for Google Places (not served): answers autocomplete and place lookups from the asset
 * "places.json" as Tasks, like the real client. An unknown place id fails with NOT_FOUND.
 */
package com.google.android.libraries.places.api.net

import android.content.Context
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import org.json.JSONArray
import org.json.JSONObject

class PlacesClient(private val context: Context) {
    private fun places(): List<JSONObject> {
        val array = JSONArray(context.assets.open("places.json").bufferedReader().use { it.readText() })
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    fun findAutocompletePredictions(request: FindAutocompletePredictionsRequest): Task<FindAutocompletePredictionsResponse> {
        // The stub matches the trimmed query as a plain, case-insensitive substring of name and
        // address from places.json, where Google's client asks its servers. An empty query here
        // matches every place in the allowed countries.
        val query = request.query.trim().lowercase()
        val predictions = places()
            .filter { request.countries.isEmpty() || it.getString("country") in request.countries }
            .filter { "${it.getString("name")} ${it.getString("address")}".lowercase().contains(query) }
            .map { AutocompletePrediction(it.getString("id"), "${it.getString("name")}, ${it.getString("address")}") }
        // The Task comes back already complete, while Google's client completes it later, after a
        // network request.
        return Tasks.forResult(FindAutocompletePredictionsResponse(predictions))
    }

    fun fetchPlace(request: FetchPlaceRequest): Task<FetchPlaceResponse> {
        val found = places().firstOrNull { it.getString("id") == request.placeId }
            ?: return Tasks.forException(ApiException(Status(NOT_FOUND, "NOT_FOUND: ${request.placeId}")))
        val fields = request.placeFields
        val place = Place(
            found.getString("id").takeIf { Place.Field.ID in fields },
            found.getString("name").takeIf { Place.Field.NAME in fields },
            found.getString("address").takeIf { Place.Field.ADDRESS in fields },
            LatLng(found.getDouble("lat"), found.getDouble("lng")).takeIf { Place.Field.LAT_LNG in fields },
        )
        return Tasks.forResult(FetchPlaceResponse(place))
    }

    companion object {
        /** The Places status code for a place id that does not exist. */
        const val NOT_FOUND = 9013
    }
}

/** Stand-in for Google Places: the places asked for by id, with the fields wanted. */
class FetchPlaceRequest private constructor(val placeId: String, val placeFields: List<Place.Field>) {
    companion object {
        @JvmStatic
        fun newInstance(placeId: String, placeFields: List<Place.Field>) = FetchPlaceRequest(placeId, placeFields)
    }
}

class FetchPlaceResponse(val place: Place)

/** Stand-in for Google Places: an autocomplete query, limited to the given country codes. */
class FindAutocompletePredictionsRequest private constructor(
    val query: String,
    val countries: List<String>,
    val sessionToken: AutocompleteSessionToken?,
) {
    class Builder {
        private var query = ""
        private var countries = listOf<String>()
        private var token: AutocompleteSessionToken? = null

        fun setQuery(query: String) = apply { this.query = query }
        fun setCountries(vararg countries: String) = apply { this.countries = countries.toList() }
        fun setSessionToken(token: AutocompleteSessionToken) = apply { this.token = token }
        fun build() = FindAutocompletePredictionsRequest(query, countries, token)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class FindAutocompletePredictionsResponse(val autocompletePredictions: List<AutocompletePrediction>)
