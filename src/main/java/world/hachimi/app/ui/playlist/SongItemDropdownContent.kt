package world.hachimi.app.ui.playlist

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class SongItemDropdownContent internal constructor(
    @JvmField val onRemoveClick: Function0<Unit>,
    @JvmField val dropdownExpanded: MutableState<Boolean>
) : Function3<ColumnScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(`$this$DropdownMenu`: ColumnScope, `$composer`: Composer, `$changed`: Int) {
        val composer = `$composer`
        sourceInformation(composer, "C214@9474L112,214@9447L209:PlaylistDetailScreen.kt#yhs1c4")
        // Bit 0 forces execution. Otherwise the body is skipped when bit 4 is set and bit 0 is
        // clear, which gives a masked value of 16.
        if (composer.shouldExecute((`$changed` and 0x11) != 16, `$changed` and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1087502416, `$changed`, -1,
                    "world.hachimi.app.ui.playlist.SongItem.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PlaylistDetailScreen.kt:214)"
                )
            }
            val text = `ComposableSingletons$PlaylistDetailScreenKt`.INSTANCE.`getLambda$_837369376$composeApp_release`()
            sourceInformationMarkerStart(composer, -1412767168, "CC(remember):PlaylistDetailScreen.kt#9igjgp")
            // Only onRemoveClick is checked. The state object stays captured in the remembered
            // lambda, and since writes go through that object, they still land even if the holder
            // changes.
            val invalid = composer.changed(onRemoveClick)
            val onRemove = onRemoveClick
            val expanded = dropdownExpanded

            var `value$iv` = composer.rememberedValue()
            if (invalid || `value$iv` == Composer.Companion.Empty) {
                // Run the removal, then close the menu.
                `value$iv` = {
                    onRemove()
                    expanded.value = false
                }
                composer.updateRememberedValue(`value$iv`)
            }
            val onClick = `value$iv` as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            DropdownMenuItem(
                text = text,
                onClick = onClick,
                `$composer` = composer,
                `$changed` = 6,
                `$default` = 508,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
