package com.minevel.minevel_flutter

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel

class MinevelFlutterPlugin : FlutterPlugin, ActivityAware {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private var channel: MethodChannel? = null
    private var methodCallHandler: MethodCallHandlerImpl? = null
    private var minevelFlutter: MinevelFlutter? = null
    private var inAppInitialized: Boolean = false

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val context = flutterPluginBinding.applicationContext
        minevelFlutter = MinevelFlutter(context)

        // minevelFlutter was assigned just above, so this !! cannot throw.
        methodCallHandler = MethodCallHandlerImpl(minevelFlutter!!)

        channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL_NAME)
        // The handler is registered before create receives the channel, and both share the one
        // channel built here.
        methodCallHandler?.startListening(channel)
        minevelFlutter?.create(channel!!)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clears the channel's handler so Dart calls stop reaching the released MinevelFlutter.
        methodCallHandler?.stopListening()
        methodCallHandler = null
        minevelFlutter = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivity() {
    }

    companion object {
        const val CHANNEL_NAME: String = "minevel_flutter"
    }
}
