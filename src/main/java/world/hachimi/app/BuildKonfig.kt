package world.hachimi.app

object BuildKonfig {
    val BUILD_TIME: Long = 1761404228831L
    val VERSION_CODE: Int = 93
    /**
     * Used as the display version; VERSION_CODE is the separate integer version.
     */
    val VERSION_NAME: String = "1.0.4-beta-5-g7207884"
    val BUILD_TYPE: String = "release"
    val APP_PACKAGE_NAME: String = "world.hachimi.app"
    val APP_NAME: String = "基米天堂"
    /**
     * A JVM system property points the app at another server (the stand-in of stubs/ in tests and the start).
     */
    val API_BASE_URL: String = System.getProperty("hachimi.api.base.url") ?: "https://api.app-service.example"
    val ASSETS_BASE_URL: String = System.getProperty("hachimi.assets.base.url") ?: "https://storage.app-service.example"
}
