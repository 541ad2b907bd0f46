/*
 * Holds two fixed composable lambdas for a dialog, a confirm-button label and a title, each built
 * once as an object property.
 */
package world.hachimi.app.ui.player.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Cached composable lambdas used in OriginInfoDialog.kt.
 */
internal object ComposableSingletonsOriginInfoDialogKt {
    /**
     * The RowScope receiver lets this fill a button's row-scoped content slot.
     */
    internal val confirmButtonText: @Composable RowScope.() -> Unit = {
        Text("\u786e\u5b9a")
    }

    internal val dialogTitle: @Composable () -> Unit = {
        Text("\u539f\u4f5c\u4fe1\u606f")
    }
}
