/*
 * Registers the Android app's shared services with Koin: an API client, a preferences DataStore
 * behind MyDataStore, a media-session-backed Player, a song cache and GlobalStore, plus whatever
 * applyViewModels adds. Each single is created on first request and reused afterwards, and get()
 * hands MyDataStoreImpl the DataStore registered above.
 */
package world.hachimi.app.di

import android.content.ComponentName
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import io.github.vinceglb.filekit.AndroidFile
import okio.Path.Companion.toOkioPath
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module
import world.hachimi.app.BuildKonfig
import world.hachimi.app.api.ApiClient
import world.hachimi.app.getPlatform
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.player.AndroidPlayer
import world.hachimi.app.player.Player
import world.hachimi.app.service.PlaybackService
import world.hachimi.app.storage.MyDataStore
import world.hachimi.app.storage.MyDataStoreImpl
import world.hachimi.app.storage.SongCache
import world.hachimi.app.storage.SongCacheImpl

val appModule = module {
    single<ApiClient> { ApiClient(BuildKonfig.API_BASE_URL) }

    // Being a single, it gives this container one DataStore for the settings file; DataStore
    // expects one active instance per file.
    single<DataStore<Preferences>> { getPreferencesDataStore() }
    single<MyDataStore> { MyDataStoreImpl(get()) }

    // androidContext() only works if Koin was started with an Android context. The controller
    // connects asynchronously, so AndroidPlayer receives a future rather than a ready controller.
    single<Player> {
        val context = androidContext()

        // 创建 SessionToken（需要与 PlaybackService 中的类型一致）
        val sessionToken = SessionToken(
            context,
            ComponentName(context, PlaybackService::class.java)
        )

        // 创建 MediaController
        val mediaControllerFuture = MediaController.Builder(context, sessionToken)
            .buildAsync()

        // 返回我们的 Player 实现
        AndroidPlayer(mediaControllerFuture)
    }

    single<SongCache> { SongCacheImpl() }

    singleOf(::GlobalStore)

    applyViewModels()
}

private fun getPreferencesDataStore(): DataStore<Preferences> {
    // The cast throws ClassCastException if dataDir is not backed by a FileWrapper.
    val file = (getPlatform().dataDir.androidFile as AndroidFile.FileWrapper).file.resolve("settings.preferences_pb")
    return PreferenceDataStoreFactory.createWithPath(
        produceFile = { file.toOkioPath() }
    )
}
