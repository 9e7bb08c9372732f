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
     * Built on first use from the current activity and kept for the module's lifetime. Throws if
     * there is no activity or it is not a ComponentActivity.
     */
    private val eSimModel: ESimInstaller by lazy {
        (currentActivity.also {
            if(it == null) System.out.println(" any is null ") else System.out.println(" any name "+it.javaClass.simpleName+" ")
        } as ComponentActivity).let {
            ESimInstaller(it)
        }
    }

    override fun getName(): String {
        return "RNeSIMSdk"
    }

    @ReactMethod
    fun isESIMSupported(promise: Promise) {
        // Catches the failure of that first lazy build and rejects the promise instead.
        try {
            promise.resolve(eSimModel.isSupported())
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    @ReactMethod
    fun startActivation(promise: Promise) {
        currentActivity?.let { it.startActivity(Intent(it, ESimActivity::class.java)) }
        // Resolves immediately, even if no activity was started.
        promise.resolve(true)
    }

    @ReactMethod
    fun startActivationUsingQRCodeReader(promise: Promise) {
        promise.reject("404", "Method is not implemented")
    }

    @ReactMethod
    fun addESIM(smdpAddress: String, matchingId:String, removeXMark: Boolean? = true, promise: Promise) {
        eSimModel.startInstallation(smdpAddress, matchingId, removeXMark, PromiseInstallCallback(promise))
    }

    @ReactMethod
    fun terminateInstallation(promise: Promise) {
        eSimModel.cancelInstallation(PromiseInstallCallback(promise))
    }

    @ReactMethod
    fun parseEsimBarcodeData(barcodeData: String, promise: Promise) {
        val data = eSimModel.parseBarcode(barcodeData)
        val map = Arguments.createMap()
        // If parsing returns null, both fields are put as null.
        map.putString("matchingId",data?.matchingId)
        map.putString("smdpAddress",data?.smdpAddress)
        promise.resolve(map)
    }
}
