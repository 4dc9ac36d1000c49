// Stand-in: React Native's WritableNativeArray keeps its values in C++ (a native library that cannot load
// on the JVM). This one keeps them in Java, handing on to React Native's own JavaOnlyArray.
package com.facebook.react.bridge

class WritableNativeArray : WritableArray by JavaOnlyArray()
