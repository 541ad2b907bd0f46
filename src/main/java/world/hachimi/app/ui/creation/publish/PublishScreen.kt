/*
 * Builds the publish form: audio upload, cover, titles, intro, tags, creation type with the source
 * fields that type needs, external links, crew and a submit button. Nearly every value lives in
 * PublishViewModel and is written back on each edit, and the screen only decides what is shown and
 * enabled. External links are added through a dialog that checks the platform and the link before
 * calling addExternalLink. The review detail screen also uses translatePlatformLabel to print link
 * platforms.
 */
package world.hachimi.app.ui.creation.publish

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.time.Duration.Companion.seconds
import org.koin.compose.viewmodel.koinViewModel
import world.hachimi.app.model.PublishViewModel
import world.hachimi.app.ui.creation.publish.components.FormItem
import world.hachimi.app.ui.creation.publish.components.TagEdit
import world.hachimi.app.util.formatSongDuration
import world.hachimi.app.util.singleLined

/** Platform keys offered for external links, in menu order. */
internal val externalLinkPlatforms = listOf("bilibili", "douyin", "youtube", "niconico")

/** Display name of an external link platform key; an unknown key shows as it is. */
fun translatePlatformLabel(platform: String): String = when (platform) {
    "bilibili" -> "哔哩哔哩"
    "douyin" -> "抖音"
    "youtube" -> "YouTube"
    else -> platform
}

@Composable
fun PublishScreen(vm: PublishViewModel = koinViewModel()) {
    // Only the dialog's open flag is kept here, not in the view model.
    var showLinkDialog by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        Text("发布作品", style = MaterialTheme.typography.titleLarge)
        FormItem(header = { PublishAudioUploadLabel() }) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // Picking is disabled during an upload, so a second file can't be chosen while one
                // is running.
                Button(onClick = vm::pickAudio, enabled = !vm.audioUploading) { Text("选择文件") }
                // The file name and duration appear once audioFileName is set, with
                // audioDurationSeconds read as seconds.
                vm.audioFileName?.let { Text("$it (${formatSongDuration(vm.audioDurationSeconds.seconds)})") }
            }
            // The indicator itself reads the progress lambda, so progress updates redraw the bar
            // without recomposing the form.
            if (vm.audioUploading) LinearProgressIndicator({ vm.audioUploadProgress }, Modifier.fillMaxWidth().padding(top = 8.dp))
        }
        FormItem(header = { Text("封面") }, subtitle = { Text("点击选择图片") }) {
            Card(onClick = vm::pickCoverImage, modifier = Modifier.size(160.dp), content = publishScreenCoverImage(vm))
        }
        FormItem(header = { PublishTitleRequiredLabel() }, subtitle = { TitleFormItemHelp() }) {
            // The title and the subtitle pass through singleLined, while the description below
            // keeps line breaks as typed.
            OutlinedTextField(vm.title, { vm.title = it.singleLined() }, Modifier.fillMaxWidth(), singleLine = true)
        }
        FormItem(header = { Text("副标题") }) {
            OutlinedTextField(vm.subtitle, { vm.subtitle = it.singleLined() }, Modifier.fillMaxWidth(), singleLine = true)
        }
        FormItem(header = { PublishIntroLabel() }) {
            OutlinedTextField(vm.description, { vm.description = it }, Modifier.fillMaxWidth(), minLines = 3)
        }
        FormItem(header = { Text("标签") }) { TagEdit(vm) }
        FormItem(header = { CreationTypeLabel() }) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip's position is stored as creationType, so the order of this list fixes the
                // codes 0, 1 and 2.
                listOf("原创", "二创", "三创").forEachIndexed { index, label ->
                    FilterChip(vm.creationType == index, { vm.creationType = index }, { Text(label) })
                }
            }
        }
        // Source fields show from type 1 and derivative fields from type 2, so type 2 shows both
        // blocks. Lowering the type only hides the blocks and leaves their values in the view
        // model.
        if (vm.creationType >= 1) FormItem(header = { Text("原作信息") }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Field(vm.originTitle, { vm.originTitle = it }, { PublishNameLabel() }, placeholder = { ExampleHint() })
                Field(vm.originLink, { vm.originLink = it }, { PublishOriginalLinkLabel() }, supportingText = { LinkHint() })
            }
        }
        if (vm.creationType >= 2) FormItem(header = { Text("二作信息") }, subtitle = { PublishIdHint() }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Field(vm.derivativeId, { vm.derivativeId = it }, { Text("ID") })
                Field(vm.derivativeTitle, { vm.derivativeTitle = it }, { PublishNameLabel() })
                Field(vm.derivativeArtist, { vm.derivativeArtist = it }, { PublishOriginalArtistLabel() })
                Field(vm.derivativeBv, { vm.derivativeBv = it }, { BvLabel() }, placeholder = { BvPlaceholder() })
            }
        }
        FormItem(header = { Text("外部链接") }) {
            // Rows are removed by their position in vm.externalLinks.
            vm.externalLinks.forEachIndexed { index, link ->
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(translatePlatformLabel(link.platform))
                    Text(link.url, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    IconButton({ vm.removeExternalLink(index) }) { RemoveIcon() }
                }
            }
            TextButton({ showLinkDialog = true }) {
                PublishAddIcon()
                PublishAddExternalLinkLabel()
            }
        }
        FormItem(header = { Text("制作人员") }) {
            // Each crew entry is edited in place through its own role and name properties, while
            // removal goes by index.
            vm.crew.forEachIndexed { index, entry ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The weight modifier replaces Field's default full width, so role and name
                    // share the row.
                    Field(entry.role, { entry.role = it }, { Text("职责") }, Modifier.weight(1f), placeholder = { SuggestionHint() })
                    Field(entry.name, { entry.name = it }, { Text("名字") }, Modifier.weight(1f))
                    IconButton({ vm.removeCrew(index) }) { PublishRemoveIcon() }
                }
            }
            IconButton(vm::addCrew) { PublishAddIcon() }
        }
        // Submitting is disabled while publishing is true; this screen checks no fields before
        // calling publish.
        Button(onClick = vm::publish, enabled = !vm.publishing) { PublishSubmitButtonLabel() }
    }
    // The dialog closes itself through this lambda, which clears the flag.
    if (showLinkDialog) AddExternalLinkDialog(vm) { showLinkDialog = false }
}

/**
 * Field is a one-line outlined field that filters each edit through singleLined. Its default
 * modifier fills the width, and passing any other modifier drops that.
 */
@Composable
private fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    label: @Composable () -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    placeholder: @Composable (() -> Unit)? = null,
    supportingText: @Composable (() -> Unit)? = null,
) = OutlinedTextField(
    value, { onValueChange(it.singleLined()) }, modifier,
    label = label, placeholder = placeholder, supportingText = supportingText, singleLine = true,
)

@Composable
private fun AddExternalLinkDialog(vm: PublishViewModel, onDismissRequest: () -> Unit) {
    // All of the dialog's state is remembered inside the dialog, so it starts empty each time it
    // opens.
    val platform = remember { mutableStateOf<String?>(null) }
    var url by remember { mutableStateOf("") }
    val platformError = remember { mutableStateOf<String?>(null) }
    val urlError = remember { mutableStateOf<String?>(null) }
    val linkError = remember { mutableStateOf<String?>(null) }
    var expanded by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { PublishAddExternalLinkLabel() },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Box {
                    TextButton({ expanded = true }, content = addExternalLinkDialogPlatformButtonContent(platform))
                    DropdownMenu(expanded, { expanded = false }) {
                        // Choosing a platform also clears its error and closes the menu.
                        externalLinkPlatforms.forEach { p ->
                            DropdownMenuItem(text = addExternalLinkDialogPlatformLabel(p), onClick = {
                                platform.value = p
                                platformError.value = null
                                expanded = false
                            })
                        }
                    }
                }
                addExternalLinkDialogPlatformErrorText(platformError)()
                // Editing the link clears both the format error and the duplicate error, since
                // either may no longer hold.
                OutlinedTextField(
                    url, { url = it.singleLined(); urlError.value = null; linkError.value = null },
                    Modifier.fillMaxWidth(), label = { PublishLinkLabel() }, singleLine = true,
                    isError = urlError.value != null, supportingText = addExternalLinkDialogUrlErrorText(urlError),
                )
                addExternalLinkDialogLinkErrorText(linkError)()
            }
        },
        confirmButton = {
            TextButton({
                // Every check runs on each tap, so all errors show at once: no platform and an
                // empty link give two messages.
                val p = platform.value
                // The link is trimmed for both the checks and the saving, while the field keeps
                // what was typed.
                val u = url.trim()
                platformError.value = if (p == null) "请选择平台" else null
                urlError.value = when {
                    u.isEmpty() -> "请填写链接"
                    !u.startsWith("https://") -> "请使用 https:// 格式的链接"
                    else -> null
                }
                // A link already in the list, compared exactly after trimming, is refused. A
                // difference in case or a trailing slash makes it count as new.
                linkError.value = if (vm.externalLinks.any { it.url == u }) "该链接已添加" else null
                // The link is added and the dialog closed only when all three checks pass.
                if (p != null && urlError.value == null && linkError.value == null) {
                    vm.addExternalLink(p, u)
                    onDismissRequest()
                }
            }) { AddButtonText() }
        },
        dismissButton = { TextButton(onDismissRequest) { CancelButtonText() } },
    )
}
