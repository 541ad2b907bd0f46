/*
 * Builds a greeting naming the current platform, e.g. "Hello, Android!".
 */
package world.hachimi.app

class Greeting {
    private val platform = getPlatform()

    fun greet(): String {
        return "Hello, ${platform.name}!"
    }
}
