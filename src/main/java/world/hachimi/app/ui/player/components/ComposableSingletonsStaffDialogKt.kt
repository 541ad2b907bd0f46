/*
 * Holds two fixed composable lambdas for a dialog, a confirm-button label and a title, each built
 * once as an object property.
 */
package world.hachimi.app.ui.player.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Cached composable lambdas used in StaffDialog.kt.
 */
internal object ComposableSingletonsStaffDialogKt {
    /**
     * The RowScope receiver lets this fill a button's row-scoped content slot.
     */
    internal val confirmButtonText: @Composable RowScope.() -> Unit = {
        Text("\u786e\u5b9a")
    }

    internal val dialogTitle: @Composable () -> Unit = {
        Text("\u795e\u4eba\u56e2\u961f")
    }
}
