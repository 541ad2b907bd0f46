/*
 * Runs one debounced tag search for the publish screen. Only the call whose sign is still the
 * latest may store candidates or clear the searching flag, while errors are alerted from any call.
 */
package world.hachimi.app.model

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

import world.hachimi.app.api.CommonError
import world.hachimi.app.api.module.SongModule
import world.hachimi.app.logging.Logger

internal suspend fun searchTags(model: PublishViewModel, content: String, sign: Long) {
    model.tagSearchMutex.withLock {
        // Claims the latest-search sign before waiting, so any older call still in flight loses
        // its right to publish.
        model.tagSearchSign = sign
    }
    model.tagSearching = true
    try {
        // Waits 500 ms before sending the request, and cancelling during this wait skips it.
        delay(500)
        val resp = model.api.songModule.tagSearch(SongModule.TagSearchReq(content))
        if (resp.ok) {
            val data = resp.okData<SongModule.TagSearchResp>()
            model.tagSearchMutex.withLock {
                // Drops the results if a newer search has claimed the sign in the meantime.
                if (model.tagSearchSign == sign) {
                    model.tagCandidates = data.result
                }
            }
        } else {
            model.global.alert(resp.errData<CommonError>().msg)
        }
    } catch (e: CancellationException) {
        // A cancelled search ends quietly; the searching flag is still reset below
    } catch (th: Throwable) {
        Logger.e("publish", "Failed to search tag", th)
        model.global.alert(th.message)
    } finally {
        model.tagSearchMutex.withLock {
            // Only the latest search clears the flag, so an older call that finishes leaves it set
            // while a newer one runs.
            if (model.tagSearchSign == sign) {
                model.tagSearching = false
            }
        }
    }
}
