// Stand-in: in a real build React Native's Gradle plugin generates this class with the packages of the
// app's npm libraries. Here it holds React Native's core package only.
package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage

class PackageList(private val application: Application) {
    val packages: ArrayList<ReactPackage>
        get() = arrayListOf(MainReactPackage())
}
