// Stand-in: in a real build React Native's Gradle plugin generates this entry point, which loads React
// Native's native libraries (SoLoader, the new architecture). They cannot load on the JVM, so here the
// start does nothing.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
    @JvmStatic
    fun loadReactNative(context: Context) {}
}
