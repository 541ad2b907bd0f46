// Stand-in for FileKit's dialogs package (io.github.vinceglb:filekit-dialogs), which no registry serves here.
// Only the members the app calls: FileKit.init(activity) and FileKit.openFilePicker(type, title), over Android's
// document picker (ActivityResultContracts.OpenDocument); the picked document comes back as a filekit-core PlatformFile.
package io.github.vinceglb.filekit.dialogs

import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.manualFileKitCoreInitialization
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * Only Image and File here; FileKit's own type also has Video and ImageAndVideo.
 */
sealed class FileKitType {
    data object Image : FileKitType()
    data class File(val extensions: Set<String>? = null) : FileKitType()
}

private var pickerLauncher: ActivityResultLauncher<Array<String>>? = null
private var pendingPick: CancellableContinuation<Uri?>? = null

/** Registers the document picker with [activity]; call in onCreate, before the activity starts. */
fun FileKit.init(activity: ComponentActivity) {
    // filekit-core reads picked content:// documents through this context.
    manualFileKitCoreInitialization(activity.applicationContext)
    pickerLauncher = activity.registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        pendingPick?.takeIf { it.isActive }?.resume(uri)
        pendingPick = null
    }
}

/** Opens the system document picker; returns the picked file, or null when the user cancels. */
@Suppress("UNUSED_PARAMETER")
suspend fun FileKit.openFilePicker(type: FileKitType = FileKitType.File(), title: String? = null): PlatformFile? =
    withContext(Dispatchers.Main.immediate) {
        val launcher = checkNotNull(pickerLauncher) { "FileKit.init(activity) was not called" }
        val mimeTypes = when (type) {
            FileKitType.Image -> arrayOf("image/*")
            is FileKitType.File -> type.extensions
                ?.mapNotNull { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.lowercase()) }
                ?.distinct()?.takeIf { it.isNotEmpty() }?.toTypedArray()
                ?: arrayOf("*/*")
        }
        val uri = suspendCancellableCoroutine { cont ->
            pendingPick?.cancel()
            pendingPick = cont
            cont.invokeOnCancellation { if (pendingPick === cont) pendingPick = null }
            launcher.launch(mimeTypes)
        }
        uri?.let { PlatformFile(it) }
    }
