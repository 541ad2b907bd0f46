/*
 * A screen's first-load state; FAILED is set only while still INIT.
 */
package world.hachimi.app.model

enum class InitializeStatus {
    INIT, LOADED, FAILED
}
