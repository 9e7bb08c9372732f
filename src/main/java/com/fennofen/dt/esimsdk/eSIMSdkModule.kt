/*
 * Exposes eSIM operations to React Native JavaScript as promise-based methods. Most calls go
 * through the installer property, which keeps one ESimInstaller per activity instance and builds a
 * new one when the current activity is a different object. Failures there, such as a missing
 * activity, reject the promise rather than throwing. Installation results come back through a
 * PromiseInstallCallback that holds the promise.
 */
package com.fennofen.dt.esimsdk

import android.content.Intent
import androidx.activity.ComponentActivity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.fennofen.dt.esimsdk.callback.ESimInstaller
import com.fennofen.dt.esimsdk.ui.ESimActivity

class eSIMSdkModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Pairs an installer with the activity it was built for. The activity is compared by identity,
     * so a recreated activity gets a new installer.
     */
    private var lastInstaller: Pair<ComponentActivity, ESimInstaller>? = null

    /**
     * Built from the current activity, and built again when that activity changes (a recreated
     * activity). Throws if there is no activity or it is not a ComponentActivity.
     */
    private val installer: ESimInstaller
        get() = (currentActivity.also {
            if(it == null) println(" any is null ") else println(" any name "+it.javaClass.simpleName+" ")
        } as ComponentActivity).let { activity ->
            lastInstaller?.takeIf { it.first === activity }?.second
                ?: ESimInstaller(activity).also { lastInstaller = Pair(activity, it) }
        }

    /**
     * JavaScript finds this module in NativeModules under this name.
     */
    override fun getName(): String {
        return "RNeSIMSdk"
    }

    @ReactMethod
    fun isESIMSupported(promise: Promise) {
        // Catches the failure to build the installer and rejects the promise instead.
        try {
            promise.resolve(installer.isSupported())
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    @ReactMethod
    fun startActivation(promise: Promise) {
        // With no activity nothing starts, yet the promise still resolves true.
        currentActivity?.let { it.startActivity(Intent(it, ESimActivity::class.java)) }
        promise.resolve(true)
    }

    @ReactMethod
    fun startActivationUsingQRCodeReader(promise: Promise) {
        // This method always rejects, with the code "404".
        promise.reject("404", "Method is not implemented")
    }

    @ReactMethod
    fun addESIM(smdpAddress: String, matchingId:String, removeXMark: Boolean? = true, promise: Promise) {
        try {
            // The callback settles the promise, not this method, unless building the installer or
            // starting the installation throws.
            installer.startInstallation(smdpAddress, matchingId, removeXMark, PromiseInstallCallback(promise))
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    @ReactMethod
    fun terminateInstallation(promise: Promise) {
        try {
            // The installer built last runs the installation, even over a recreated activity.
            (lastInstaller?.second ?: installer).cancelInstallation(PromiseInstallCallback(promise))
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    @ReactMethod
    fun parseEsimBarcodeData(barcodeData: String, promise: Promise) {
        val data = try {
            installer.parseBarcode(barcodeData)
        } catch (e: Exception) {
            promise.reject(e)
            // The return after rejecting keeps the promise from also being resolved below.
            return
        }
        val map = Arguments.createMap()
        // A null parse result still resolves, with both fields set to null.
        map.putString("matchingId",data?.matchingId)
        map.putString("smdpAddress",data?.smdpAddress)
        promise.resolve(map)
    }
}
