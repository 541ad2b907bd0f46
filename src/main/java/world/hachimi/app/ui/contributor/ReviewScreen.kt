/*
 * Shows the list of submitted works awaiting review. ReviewScreen ties the view model's lifecycle
 * to composition, then switches on its initialization status between a spinner, a reload page and
 * the loaded view. Once loaded, users who are not contributors get a message, while contributors
 * get Content. Content renders the view model's items, total and paging state, and sends row
 * clicks, page changes and page-size changes back to it. Item draws one row from plain values and
 * never touches the view model.
 */
package world.hachimi.app.ui.contributor

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlin.time.Instant
import org.koin.compose.viewmodel.koinViewModel
import world.hachimi.app.model.InitializeStatus
import world.hachimi.app.model.ReviewViewModel
import world.hachimi.app.ui.component.Pagination
import world.hachimi.app.ui.component.ReloadPage
import world.hachimi.app.util.formatTime

@Composable
fun ReviewScreen(vm: ReviewViewModel = koinViewModel()) {
    // Keyed on vm, so mounted runs when the screen enters composition and dispose when it leaves;
    // a new view model instance disposes the old one first.
    DisposableEffect(vm) {
        vm.mounted()
        onDispose { vm.dispose() }
    }
    // Each status branch fills the whole screen, so the animated switch between states never
    // changes the screen's size.
    AnimatedContent(vm.initializeStatus, Modifier.fillMaxSize()) { status ->
        when (status) {
            InitializeStatus.INIT -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }

            // retry is the only path out of FAILED here; ReloadPage receives it as its action.
            InitializeStatus.FAILED -> ReloadPage({ vm.retry() })

            InitializeStatus.LOADED -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    if (vm.isContributor()) {
                        Content(vm)
                    } else {
                        NotContributor()
                    }
                }
            }
        }
    }
}

/**
 * The message tells users they are not contributors yet and invites them to contribute to unlock
 * more features. fillMaxSize followed by wrapContentSize centers the text in the full area.
 */
@Composable
private fun NotContributor() {
    Text(
        "你还不是贡献者，为社区作出贡献，解锁更多功能吧",
        Modifier.fillMaxSize().wrapContentSize()
    )
}

@Composable
private fun Content(model: ReviewViewModel) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The title reads as reviewing works, followed by the total count held by the view model.
        Text(
            "审核作品 (${model.total})", style = MaterialTheme.typography.titleLarge,
        )
        // weight(1f) gives the list all the height left after the title and pagination, so the
        // pagination stays at the bottom.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            LazyColumn {
                // Rows are keyed by reviewId, so each reviewId must be unique within the list;
                // LazyColumn rejects duplicate keys.
                itemsIndexed(
                    model.items,
                    key = { _, item -> item.reviewId },
                ) { _, item ->
                    Item(
                        item.coverUrl,
                        item.title,
                        item.subtitle,
                        item.artist,
                        item.submitTime,
                        item.status,
                        onClick = { model.detail(item) },
                        Modifier.fillMaxWidth(),
                    )
                }
            }
            // The spinner overlays the current list rather than replacing it, so the old rows stay
            // visible while the view model loads.
            if (model.loading) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            }
        }
        // The page-size options are remembered so the same list instance is reused across
        // recompositions.
        Pagination(
            Modifier.fillMaxWidth(),
            total = model.total.toInt(),
            page = model.currentPage,
            pageSize = model.pageSize,
            pageSizeOptions = remember { listOf(10, 20, 30) },
            onPageSizeChanged = model::updatePageSize,
            onPageChanged = model::goToPage
        )
    }
}

@Composable
internal fun Item(
    coverUrl: String,
    title: String,
    subtitle: String,
    artist: String,
    submitTime: Instant,
    status: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // clickable comes before padding, so the tap area includes the 12dp vertical padding.
    Row(
        modifier
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The Surface paints a 42dp tile in the content color at 12% alpha, which shows behind the
        // cover while it loads or if it fails.
        Surface(
            modifier = Modifier.size(42.dp),
            shape = MaterialTheme.shapes.small,
            color = LocalContentColor.current.copy(.12f),
        ) {
            AsyncImage(
                coverUrl,
                "Cover Image",
                Modifier.size(42.dp).clip(MaterialTheme.shapes.small),
                contentScale = ContentScale.Crop
            )
        }
        // weight(1f) lets the title column take the spare width and pushes the three label columns
        // to the row's end.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            Text(subtitle, style = MaterialTheme.typography.bodySmall)
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("提交时间", style = MaterialTheme.typography.bodySmall)
            // formatTime is asked for a relative distance without precision rather than an exact
            // timestamp.
            Text(submitTime.formatTime(distance = true, precise = false), style = MaterialTheme.typography.bodySmall)
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("作者", style = MaterialTheme.typography.bodySmall)
            Text(artist, style = MaterialTheme.typography.bodySmall)
        }
        // Status codes map 0 to pending review, 1 to approved and 2 to returned; any other value
        // shows as unknown.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("状态", style = MaterialTheme.typography.bodySmall)
            Text(
                when (status) {
                    0 -> "待审核"
                    1 -> "通过"
                    2 -> "退回"
                    else -> "未知"
                }, style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
