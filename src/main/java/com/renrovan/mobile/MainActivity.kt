/*
 * Answers calls from Flutter on one method channel for three tasks: place autocomplete,
 * coordinates for a place ID, and the device's last known location. Each request builds its own
 * Places client and answers the Flutter result asynchronously from a success or failure listener.
 * Location answers share one map shape: success, lat and long, with zeros when success is false.
 * At creation the activity also registers a notification channel group and four high-importance
 * channels with the push SDK.
 */
package com.renrovan.mobile

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.util.Log

import androidx.core.content.ContextCompat

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse
import com.google.gson.Gson
import com.pritanor.android.smartechpush.SmartPush
import com.pritanor.android.smartechpush.notification.channel.SMTNotificationChannel

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import io.hansel.hanselsdk.Hansel

import java.lang.ref.WeakReference
import java.util.ArrayList

class MainActivity: FlutterActivity() {
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private val netCoreChannel = "netcore_channel"
    /**
     * The Dart side must open its MethodChannel with exactly this name, or its calls never reach
     * handleMethodCall.
     */
    private val autoCompleteChannel = "com.renrovan.maps_service_channel"
    /**
     * Places is initialized with the key from the string resource on every call, and each call
     * gets a new client and a new session token. The Flutter result is answered later, in one of
     * the task listeners.
     */
    private fun autoComplete(keyword: String, result: MethodChannel.Result) {
        Places.initialize(applicationContext, getString(R.string.map_api_key))
        val placesClient = Places.createClient(applicationContext)
        val token = AutocompleteSessionToken.newInstance()
        // Predictions are limited to the country code VN, and the raw keyword is sent as the
        // query.
        val request =
            FindAutocompletePredictionsRequest.builder()
                .setCountries("VN")
                .setSessionToken(token)
                .setQuery(keyword)
                .build()
        // This list is created empty per request and is filled only inside the success listener.
        val autoCompleteResponses = ArrayList<AutoCompletionResponse>()
        placesClient.findAutocompletePredictions(request)
            .addOnSuccessListener { response ->
                autoCompletePredictionsReceived(
                    autoCompleteResponses,
                    result,
                    response
                )
            }
            .addOnFailureListener { e -> autoCompleteFailure(result, e) }
    }
    /**
     * Turns each prediction into an AutoCompletionResponse and returns the whole list as one JSON
     * string under the key "result". getFullText(null) gives plain text without highlight styling.
     * Coordinates are set to 0.0 here, and the caller is expected to look up real ones through
     * getLongLatViaPlaceId. For example, two predictions give {"result":
     * "[{\"address\":...,\"placeId\":...,\"long\":0.0,\"lat\":0.0},{...}]"}, and no predictions
     * give "[]".
     */
    private fun autoCompletePredictionsReceived(
        autoCompleteResponses:ArrayList<AutoCompletionResponse>,
        result: MethodChannel.Result,
        response: FindAutocompletePredictionsResponse
    ) {
        for (prediction in response.autocompletePredictions) {
            autoCompleteResponses.add(
                AutoCompletionResponse(
                    prediction.getFullText(null).toString(),
                    prediction.placeId,
                    0.0,
                    0.0
                )
            )
        }

        // Gson takes its JSON keys from the @SerializedName annotations, so renaming a Kotlin
        // property does not change the output.
        val responseText = Gson().toJson(autoCompleteResponses)
        result.success(mapOf("result" to responseText))
    }
    /**
     * An ApiException is reported to Dart as a PlatformException with the code "UNAVAILABLE", and
     * its status code is passed as the details.
     */
    private fun autoCompleteFailure(result: MethodChannel.Result, e: Exception) {
        if (e is ApiException) {
            Log.e("AutoComplete", "Place not found: " + e.statusCode)
            result.error("UNAVAILABLE", "Place not found.", e.statusCode)
        }
    }
    /**
     * Dispatches on the method name. Arguments are read by key from the call's argument map:
     * "keyword" for autoComplete and "placeId" for getLongLatViaPlaceId.
     */
    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "autoComplete") {
            val keyword = call.argument<String>("keyword")
            if (keyword != null && keyword.isNotEmpty()) {
                autoComplete(keyword, result)
            } else {
                result.success(mapOf("result" to "[]"))
            }
        } else if (call.method == "getLongLatViaPlaceId") {
            val placeId = call.argument<String>("placeId")
            if (placeId != null && placeId.isNotEmpty()) {
                getLongLatViaPlaceId(placeId, result)
            } else {
                result.success(mapOf("success" to false, "lat" to 0.0, "long" to 0.0))
            }
        } else if (call.method == "getCurrentLocation") {
            // getCurrentLocation reads no arguments from the call.
            getCurrentLocation(result)
        } else {
            // Any other method name makes the Dart side throw MissingPluginException.
            result.notImplemented()
        }
    }
    /**
     * Gets the location without requesting a new fix: it returns the network provider's cached
     * last known location, and only when fine location permission is already granted.
     */
    private fun getCurrentLocation(result: MethodChannel.Result){

        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Check for location permissions
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED) {
            // Read the last known network location
            val location: Location? = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (location != null) {
                val latitude = location.latitude
                val longitude = location.longitude
                println("Latitude: $latitude, Longitude: $longitude")
                result.success(mapOf("success" to true, "lat" to latitude, "long" to longitude))
                return
            }
        }
        // This is reached when permission is missing or no cached location exists. Callers should
        // test the success flag rather than the zero coordinates, because 0.0, 0.0 is also a real
        // position.
        result.success(mapOf("success" to false, "lat" to 0.0, "long" to 0.0))
    }
    /**
     * Only ID, NAME and LAT_LNG are requested, so every other Place field in the response stays
     * null.
     */
    private fun getLongLatViaPlaceId(placeId: String, result: MethodChannel.Result) {
        Places.initialize(applicationContext, getString(R.string.map_api_key))
        val placesClient = Places.createClient(applicationContext)
        val placeFields = listOf(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG)
        val request = FetchPlaceRequest.newInstance(placeId, placeFields)
        placesClient.fetchPlace(request)
            .addOnSuccessListener { response -> getLongLatViaPlaceIdSuccess(result, response) }
            .addOnFailureListener { exception -> getLongLatViaPlaceIdFailure(result, exception) }
    }
    /**
     * Even when the place has no latLng, success is still true and both coordinates fall back to
     * 0.0.
     */
    private fun getLongLatViaPlaceIdSuccess(result: MethodChannel.Result, response: FetchPlaceResponse) {
        val place = response.place
        Log.i("GetLongLatViaPlaceId", "Place found: ${place.name}")
        result.success(mapOf("success" to true, "lat" to (place.latLng?.latitude ?: 0.0), "long" to (place.latLng?.longitude ?: 0.0)))
    }
    /**
     * An ApiException gets the same map shape as a successful lookup, with success false, rather
     * than an error, so Dart needs no exception handling here.
     */
    private fun getLongLatViaPlaceIdFailure(result: MethodChannel.Result, exception: Exception) {
        if (exception is ApiException) {
            result.success(mapOf("success" to false, "lat" to 0.0, "long" to 0.0))
        }
    }
    /**
     * Plugins are registered first, then the channel handler is bound to this engine's binary
     * messenger.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, autoCompleteChannel)
        channel.setMethodCallHandler { call, result ->
            handleMethodCall(call, result)
        }
    }

    /**
     * The group is created before the channels, so every channel's group ID points at a group that
     * already exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
// Pairs the test device with Hansel
        Hansel.pairTestDevice(intent.dataString)

        createNotificationChannelGroup_()
        createNotificationChannel_()

    }
    /**
     * Registers four channels that share one name, description, importance and group. Each channel
     * ID is also passed as that channel's notification sound name, so the IDs and the sound names
     * must change together. The four blocks repeat the same steps with only the ID changed.
     */
    private fun createNotificationChannel_(){
// Have note this channel group id when creating different notification channels using Builder
        val name = "CustSound"
        val descriptionText = "thisischanneldesc"
        val imp: Int = NotificationManager.IMPORTANCE_HIGH

        // This must equal the group ID used in createNotificationChannelGroup_, or the channels
        // would point to a group that was never created.
        var customSoundGroupId = "customSoundGroup"
        var customSoundChannelId_chung1 = "chung1"
        var customSoundChannelId_chung2 = "chung2"
        var customSoundChannelId_lau = "lau"
        var customSoundChannelId_nuong = "nuong"


// Create this builder obj for Build & create the notification channel
        val builder =
            SMTNotificationChannel.Builder(customSoundChannelId_chung1, name, imp)
        builder.setChannelDescription(descriptionText)
        builder.setChannelGroupId(customSoundGroupId)
        builder.setNotificationSound(customSoundChannelId_chung1)
        // The built channel takes effect only when it is passed to createNotificationChannel.
        val customSoundChannel = builder.build()
        SmartPush.getInstance(WeakReference(this@MainActivity))
            .createNotificationChannel(customSoundChannel)


        val builder1 =
            SMTNotificationChannel.Builder(customSoundChannelId_chung2, name, imp)
        builder1.setChannelDescription(descriptionText)
        builder1.setChannelGroupId(customSoundGroupId)
        builder1.setNotificationSound(customSoundChannelId_chung2)
        val customSoundChannel1 = builder1.build()
        SmartPush.getInstance(WeakReference(this@MainActivity))
            .createNotificationChannel(customSoundChannel1)

        val builder4 =
            SMTNotificationChannel.Builder(customSoundChannelId_lau, name, imp)
        builder4.setChannelDescription(descriptionText)
        builder4.setChannelGroupId(customSoundGroupId)
        builder4.setNotificationSound(customSoundChannelId_lau)
        val customSoundChannel4 = builder4.build()
        SmartPush.getInstance(WeakReference(this@MainActivity))
            .createNotificationChannel(customSoundChannel4)

        val builder5 =
            SMTNotificationChannel.Builder(customSoundChannelId_nuong, name, imp)
        builder5.setChannelDescription(descriptionText)
        builder5.setChannelGroupId(customSoundGroupId)
        builder5.setNotificationSound(customSoundChannelId_nuong)
        val customSoundChannel5 = builder5.build()
        SmartPush.getInstance(WeakReference(this@MainActivity))
            .createNotificationChannel(customSoundChannel5)
    }
    private fun createNotificationChannelGroup_(){
// Have note this channel group id when creating different notification channels using Builder
        val customSoundGroupId = "customSoundGroup"
// Have note this channel group name under which multiple notification channels will appear on Settings in the device
        val customSoundGroupName = "testgroup"
// Creates notification channel group based on the Id & name
        SmartPush.getInstance(WeakReference(this@MainActivity))
            .createNotificationChannelGroup(customSoundGroupId,customSoundGroupName)
    }
}
