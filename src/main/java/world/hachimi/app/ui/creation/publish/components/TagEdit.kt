/*
 * Renders the tag editor of the publish screen. Existing tags appear as chips that are removed
 * when clicked. A single-line text field sends edited text to the view model and asks it to add a
 * tag when the keyboard's Done action fires. While the field has focus, a popup below it lists the
 * view model's search candidates, and clicking one hands it to the view model. All data shown and
 * every user action go through PublishViewModel; the only local state is the field's interaction
 * source.
 */
package world.hachimi.app.ui.creation.publish.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import world.hachimi.app.model.PublishViewModel
import world.hachimi.app.util.singleLined

@Composable
fun TagEdit(vm: PublishViewModel) {

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Chips follow list order, so clicking one passes its current index, not its name, to
        // removeTag.
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // 已添加的 tag 显示为 Chip
            vm.tags.forEachIndexed { index, tag ->
                AssistChip(
                    onClick = { vm.removeTag(index) },
                    label = { Text(tag.name) },
                    trailingIcon = { Icon(Icons.Default.Close, contentDescription = null) }
                )
            }
        }

        // This source is shared with the text field so its focus state, collected below, decides
        // whether the popup exists; remember keeps the same source across recompositions.
        val interactionSource = remember { MutableInteractionSource() }

        // 创建标签输入框
        OutlinedTextField(
            value = vm.tagInput,
            onValueChange = { value ->
                vm.updateTagInput(value.singleLined())
            },
            modifier = Modifier
                .fillMaxWidth(),
            enabled = !vm.tagCreating,
            trailingIcon = {
                if (vm.tagCreating) {
                    // While a tag is being created the field is disabled, and this spinner fills
                    // the trailing icon slot.
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                }
            },
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = {
                vm.addTag()
            }),
            singleLine = true,
            interactionSource = interactionSource
        )

        // The popup is built with focusable = false so it does not take focus from the field that
        // keeps it open.
        if (interactionSource.collectIsFocusedAsState().value) {
            // The offset drops the popup below the field: 64 dp with no chips, 128 dp when the
            // chip row is present, converted with the current density, so at density 2.0, 128 dp
            // becomes 256 px. With both dismiss flags off and an empty onDismissRequest, the popup
            // closes only when the field loses focus.
            Popup(
                offset = IntOffset(0, with(LocalDensity.current) { (if (vm.tags.isNotEmpty()) 128 else 64).dp.roundToPx() }),
                onDismissRequest = {},
                properties = PopupProperties(
                    focusable = false,
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false,
                    clippingEnabled = true
                )
            ) {
                ElevatedCard(modifier = Modifier.width(240.dp)) {
                    // The bar sits above the list while a search runs; the candidates or the empty
                    // message still render beneath it.
                    if (vm.tagSearching) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    Spacer(Modifier.height(12.dp))
                    if (vm.tagCandidates.isNotEmpty()) {
                        LazyColumn(
                            modifier = Modifier
                                .height(120.dp)
                        ) {
                            // The list is read once so that count, key and item lookups all index
                            // the same list during this pass.
                            val tagCandidates = vm.tagCandidates
                            // Candidate ids serve as keys, so they must be unique within the list,
                            // since LazyColumn rejects duplicate keys.
                            items(
                                count = tagCandidates.size,
                                key = { tagCandidates[it].id },
                                contentType = { null },
                            ) {
                                val candidate = tagCandidates[it]
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(40.dp)
                                        .clickable {
                                            // The whole candidate object, not its index, goes to
                                            // selectTag.
                                            vm.selectTag(candidate)
                                        }
                                        .padding(horizontal = 24.dp),
                                    contentAlignment = Alignment.CenterStart,
                                ) {
                                    Text(candidate.name, style = MaterialTheme.typography.bodyMedium)
                                }
                            }
                        }

                    } else {
                        // This shows whenever the candidate list is empty, including while a
                        // search is still in progress.
                        Text(
                            "无结果",
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                }
            }
        }

    }
}
