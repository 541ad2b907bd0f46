/*
 * Lists submitted works page by page, with a title and a publish button above the list. The view
 * model is mounted on entry and disposed on exit. Its initializeStatus picks a loading, reload or
 * list view, while items, total, paging and the loading flag drive the list and the Pagination row
 * beneath it.
 */
package world.hachimi.app.ui.creation.artwork

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.koin.compose.viewmodel.koinViewModel
import world.hachimi.app.model.InitializeStatus
import world.hachimi.app.model.MyArtworkViewModel
import world.hachimi.app.ui.component.LoadingPage
import world.hachimi.app.ui.component.Pagination
import world.hachimi.app.ui.component.ReloadPage
import world.hachimi.app.ui.contributor.Item

@Composable
fun MyArtworkScreen(vm: MyArtworkViewModel = koinViewModel()) {
    DisposableEffect(vm) {
        vm.mounted()
        onDispose { vm.dispose() }
    }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("我的作品", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            // It lies outside the AnimatedContent, so publishing stays available while the list
            // loads or fails.
            Button(onClick = vm::publish, content = ComposableSingletons.publishButtonLabel)
        }
        // It is weighted so that the list area takes the height left under the header.
        AnimatedContent(vm.initializeStatus, Modifier.weight(1f).fillMaxWidth()) { status ->
            when (status) {
                InitializeStatus.INIT -> LoadingPage()
                InitializeStatus.FAILED -> ReloadPage({ vm.retry() })
                // After the first load, vm.loading draws a spinner over the current list instead
                // of returning to the loading page.
                InitializeStatus.LOADED -> Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        if (vm.items.isEmpty()) {
                            Text("什么也没有", Modifier.align(Alignment.Center))
                        } else LazyColumn {
                            // Keys must be unique reviewIds, since LazyColumn rejects duplicate
                            // keys. Stable keys also keep each row's state tied to its item.
                            items(vm.items, key = { it.reviewId }) { item ->
                                Item(
                                    item.coverUrl, item.title, item.subtitle, item.artist, item.submitTime, item.status,
                                    onClick = {}, Modifier.fillMaxWidth(),
                                )
                            }
                        }
                        // It is drawn after the list in the same Box, so the spinner sits on top
                        // of the rows.
                        if (vm.loading) CircularProgressIndicator(Modifier.align(Alignment.Center))
                    }
                    // total is a Long and is narrowed to Int for Pagination, and page and size
                    // changes are passed to the view model.
                    Pagination(
                        Modifier.fillMaxWidth(),
                        total = vm.total.toInt(),
                        page = vm.currentPage,
                        pageSize = vm.pageSize,
                        pageSizeOptions = remember { listOf(10, 20, 30) },
                        onPageSizeChanged = vm::updatePageSize,
                        onPageChanged = vm::goToPage
                    )
                }
            }
        }
    }
}
