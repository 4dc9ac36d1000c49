// Stand-in: React Native's WritableNativeMap keeps its values in C++ (a native library that cannot load on
// the JVM). This one keeps them in Java, handing on to React Native's own JavaOnlyMap.
package com.facebook.react.bridge

class WritableNativeMap : WritableMap by JavaOnlyMap()
