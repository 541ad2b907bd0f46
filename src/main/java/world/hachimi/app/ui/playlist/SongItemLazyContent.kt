package world.hachimi.app.ui.playlist

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import world.hachimi.app.api.module.PlaylistModule
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.model.PlaylistDetailViewModel

class SongItemLazyContent(
    @JvmField val items: List<PlaylistModule.SongItem>,
    @JvmField val globalStore: GlobalStore,
    @JvmField val viewModel: PlaylistDetailViewModel
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(`$this$items`: LazyItemScope, idx: Int, `$composer`: Composer, `$changed`: Int) {
        val composer = `$composer`
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = `$changed`
        // Bits 1-2 of $changed carry the scope's stability; when the caller left them unset, ask
        // the composer and record 4 for changed or 2 for unchanged.
        if ((`$changed` and 6) == 0) {
            dirty = `$changed` or (if (composer.changed(`$this$items`)) 4 else 2)
        }
        // Bits 4-5 do the same for idx, giving 32 when it changed and 16 when it is the same.
        if ((`$changed` and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(idx)) 32 else 16)
        }
        // With the masked bits equal to 146, both arguments are known unchanged and bit 0 is
        // clear, so the body is skipped. For example, 2 or 16 or 128 gives 146.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996, dirty, -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            // Throws if idx is outside items; the lazy list only passes indices below items.size.
            val item = items[idx]
            composer.startReplaceGroup(1637294428)
            sourceInformation(
                composer,
                "CN(index,song)*137@6531L644,152@7400L98,133@6323L1201:PlaylistDetailScreen.kt#yhs1c4"
            )
            val mod = Modifier.fillMaxWidth()
            val songTitle = item.title
            val coverUrl = item.coverUrl
            val songArtist = item.uploaderName
            val duration = item.durationSeconds.toDuration(DurationUnit.SECONDS)

            sourceInformationMarkerStart(composer, 1992484698, "CC(remember):PlaylistDetailScreen.kt#9igjgp")
            // The play action is rebuilt whenever the store or the song instance changes, so a
            // recycled row never plays the song it showed before.
            val invalid = composer.changedInstance(globalStore) or composer.changedInstance(item)
            var songGlobalAction = composer.rememberedValue()
            if (invalid || songGlobalAction == Composer.Companion.Empty) {
                songGlobalAction = SongGlobalAction(
                    store = globalStore,
                    song = item
                )
                composer.updateRememberedValue(songGlobalAction)
            }
            val onPlayClick = songGlobalAction as Function0<Unit>
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 1992511960, "CC(remember):PlaylistDetailScreen.kt#9igjgp")
            // The same rule applies to the remove action, keyed on the view model and the song.
            val invalidVm = composer.changedInstance(viewModel) or composer.changedInstance(item)
            var songViewAction = composer.rememberedValue()
            if (invalidVm || songViewAction == Composer.Companion.Empty) {
                songViewAction = SongViewAction(
                    viewModel = viewModel,
                    song = item
                )
                composer.updateRememberedValue(songViewAction)
            }
            val onRemove = songViewAction as Function0<Unit>
            sourceInformationMarkerEnd(composer)

            SongItem(
                index = idx,
                coverUrl = coverUrl,
                songTitle = songTitle,
                songArtist = songArtist,
                songDuration = duration,
                onPlayClick = onPlayClick,
                onRemove = onRemove,
                modifier = mod,
                composer = composer,
                changed = (((dirty and 0x7e) shr 3) and 0xe) or 0xc00000
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
