/*
 * Shows a dialog that lists the uploader, then each production crew entry, as a role label above a
 * name. Tapping a name that has a uid passes that uid to onNavToAuthorClick. The list sits inside
 * a SelectionContainer so its text can be selected. The close button and dismissing the dialog
 * both call onDismissRequest.
 */
package world.hachimi.app.ui.player.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import world.hachimi.app.api.module.SongModule

@Composable
fun StaffDialog(
    onDismissRequest: () -> Unit,
    uploaderUid: Long,
    uploaderName: String,
    crew: List<SongModule.SongProductionCrew>,
    onNavToAuthorClick: (Long) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(onDismissRequest) {
                Text("关闭")
            }
        },
        title = {
            Text("制作人员")
        },
        text = {
            SelectionContainer {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keyed on the callback and uid, so the same lambda is reused across
                    // recompositions until either one changes.
                    val onAvatarClick = remember(onNavToAuthorClick, uploaderUid) {
                        { onNavToAuthorClick(uploaderUid) }
                    }
                    UserItem("作者", uploaderUid, uploaderName, onAvatarClick)
                    crew.forEach { s ->
                        val onClick = remember(s, onNavToAuthorClick) {
                            {
                                val uid = s.uid
                                // Crew uid is nullable. UserItem already disables the click when
                                // it is null, so this check only guards the callback.
                                if (uid != null) onNavToAuthorClick(uid)
                            }
                        }
                        UserItem(s.role, s.uid, s.personName, onClick)
                    }
                }
            }
        },
    )
}

@Composable
private fun UserItem(role: String, uid: Long?, name: String?, onClick: () -> Unit) {
    // Both Texts are emitted straight into the caller's Column, so role and name become separate
    // rows spaced 8.dp apart.
    Text(
        role,
        style = MaterialTheme.typography.labelMedium,
    )
    // The click shows no ripple and is enabled only when uid is non-null. A null name is shown as
    // "未知".
    Text(
        if (name == null) "未知" else name,
        modifier = Modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            enabled = uid != null,
            onClick = onClick,
        ),
    )
}
