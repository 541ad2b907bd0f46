/*
 * Holds two fixed composable lambdas for a dialog, a title and a confirm-button label, each built
 * once as an object property.
 */
package world.hachimi.app.ui.player.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Cached composable lambdas used in ExternalLinkDialog.kt.
 */
internal object ComposableSingletonsExternalLinkDialogKt {
    internal val dialogTitle: @Composable () -> Unit = {
        Text("MV")
    }

    /**
     * The RowScope receiver lets this fill a button's row-scoped content slot.
     */
    internal val confirmButtonText: @Composable RowScope.() -> Unit = {
        Text("\u786e\u5b9a")
    }
}
