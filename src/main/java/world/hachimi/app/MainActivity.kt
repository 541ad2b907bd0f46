/*
 * Android entry activity. It enables edge-to-edge drawing, initializes FileKit with this activity
 * and then shows the Compose App. A back handler is tied to the global navigation stack.
 */
package world.hachimi.app

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.dialogs.init

import org.koin.compose.koinInject

import world.hachimi.app.model.GlobalStore
import world.hachimi.app.ui.App

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        FileKit.init(this)
        setContent {
            val globalStore = koinInject<GlobalStore>()
            BackHandler {
                // Pops one screen while more than one remains; with a stack size of 1 the activity
                // finishes instead.
                if (globalStore.nav.backStack.size > 1) {
                    globalStore.nav.back()
                } else {
                    this.finish()
                }
            }
            App()
        }
    }
}
