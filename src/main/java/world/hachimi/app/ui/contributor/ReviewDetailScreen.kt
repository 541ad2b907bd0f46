/*
 * Shows one publish review in full and lets a reviewer approve it or send it back with a reason.
 * The view model is mounted with the review id, and initializeStatus picks a loading, reload or
 * detail view, with the detail drawn from vm.detail. Approving and rejecting go straight to the
 * view model, and both buttons are disabled while it reports operating.
 */
package world.hachimi.app.ui.contributor

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlin.time.Duration.Companion.seconds
import org.koin.compose.viewmodel.koinViewModel
import world.hachimi.app.api.module.PublishModule
import world.hachimi.app.model.InitializeStatus
import world.hachimi.app.model.ReviewDetailViewModel
import world.hachimi.app.ui.component.LoadingPage
import world.hachimi.app.ui.component.ReloadPage
import world.hachimi.app.ui.creation.publish.translatePlatformLabel
import world.hachimi.app.util.formatSongDuration
import world.hachimi.app.util.formatTime

@Composable
fun ReviewDetailScreen(reviewId: Long, vm: ReviewDetailViewModel = koinViewModel()) {
    // The effect is keyed on the id as well, so switching to another review calls dispose and then
    // mounted again with the new id.
    DisposableEffect(vm, reviewId) {
        vm.mounted(reviewId)
        onDispose { vm.dispose() }
    }
    AnimatedContent(vm.initializeStatus, Modifier.fillMaxSize()) { status ->
        when (status) {
            InitializeStatus.INIT -> LoadingPage()
            InitializeStatus.FAILED -> ReloadPage({ vm.retry() })
            // A LOADED status with a null detail shows an empty page.
            InitializeStatus.LOADED -> vm.detail?.let { Content(vm, it) }
        }
    }
}

@Composable
private fun Content(vm: ReviewDetailViewModel, detail: PublishModule.SongPublishReviewDetail) {
    var showReject by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The faint surface fills the cover's square while the image loads, and it stays if
            // the image fails.
            Surface(modifier = Modifier.size(120.dp), shape = MaterialTheme.shapes.medium, color = LocalContentColor.current.copy(.12f)) {
                AsyncImage(detail.coverUrl, "Cover Image", Modifier.size(120.dp).clip(MaterialTheme.shapes.medium), contentScale = ContentScale.Crop)
            }
            Column(Modifier.weight(1f)) {
                Text(detail.title, style = MaterialTheme.typography.titleLarge)
                Text(detail.subtitle, style = MaterialTheme.typography.bodyMedium)
                Text(detail.displayId, style = MaterialTheme.typography.bodySmall)
            }
        }
        Info("作者", detail.uploaderName)
        // durationSeconds is turned into a Duration before it reaches the shared duration
        // formatter.
        Info("提交时间", detail.submitTime.formatTime())
        Info("时长", formatSongDuration(detail.durationSeconds.seconds))
        // Status codes 0, 1 and 2 map to pending, approved and returned, and any other code shows
        // as unknown.
        Info("状态", when (detail.status) {
            0 -> "待审核"
            1 -> "通过"
            2 -> "退回"
            else -> "未知"
        })
        // The review comment row appears only when a comment exists.
        detail.reviewComment?.let { Info("审核意见", it) }
        Info("创作类型", when (detail.creationType) {
            0 -> "原创"
            1 -> "二创"
            2 -> "三创"
            else -> "未知"
        })
        Info("标签", detail.tags.joinToString("、") { it.name })
        Info("简介", detail.description)
        Info("歌词", detail.lyrics)
        // Each source becomes one line of its non-null fields joined by " - ". A title "A" and an
        // artist "B" with no id and no url give "A - B".
        Info("原作信息", detail.originInfos.joinToString("\n") {
            listOfNotNull(it.songDisplayId, it.title, it.artist, it.url).joinToString(" - ")
        })
        // A crew member without a personName falls back to the uid.
        Info("制作人员", detail.productionCrew.joinToString("\n") { "${it.role}: ${it.personName ?: it.uid}" })
        Info("外部链接", detail.externalLinks.joinToString("\n") { "${translatePlatformLabel(it.platform)}: ${it.url}" })
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Button(onClick = vm::approve, enabled = !vm.operating) { Text("通过") }
            OutlinedButton(onClick = { showReject = true }, enabled = !vm.operating) { Text("退回") }
        }
    }
    // The dialog closes before reject runs, and the text it passes is already trimmed and
    // non-blank.
    if (showReject) RejectDialog(onDismissRequest = { showReject = false }) {
        showReject = false
        vm.reject(it)
    }
}

@Composable
private fun Info(label: String, value: String) {
    Column(Modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        // Empty values show a placeholder instead of a blank line; an empty tag list, for example,
        // joins to "".
        Text(value.ifEmpty { "无" }, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun RejectDialog(onDismissRequest: () -> Unit, onConfirm: (String) -> Unit) {
    // The reason is remembered inside the dialog, so each reopening starts empty.
    var comment by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text("退回作品") },
        text = {
            OutlinedTextField(comment, { comment = it }, Modifier.fillMaxWidth(), label = { Text("退回理由") }, minLines = 3)
        },
        confirmButton = { TextButton({ onConfirm(comment.trim()) }, enabled = comment.isNotBlank()) { Text("确定") } },
        dismissButton = { TextButton(onDismissRequest) { Text("取消") } },
    )
}
