// Stand-in for a class of the device's framework: Android 36 added android.net.ssl.InvalidEchDataException, which
// OkHttp 5 names on Android, and Robolectric's SDK 35 framework lacks it, so the host here supplies it (test classpath only).
package android.net.ssl

class InvalidEchDataException(message: String? = null) : java.io.IOException(message)
