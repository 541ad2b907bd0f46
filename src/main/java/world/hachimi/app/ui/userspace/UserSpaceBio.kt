/*
 * Shows the profile bio as medium body text with 12dp padding; a null bio becomes an empty string,
 * so the padded Text still keeps its place in the column.
 */
package world.hachimi.app.ui.userspace

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import world.hachimi.app.api.module.UserModule

@Composable
fun ColumnScope.UserSpaceBio(
    profile: UserModule.PublicUserProfile,
) {
            Text(
                text = profile.bio ?: "",
                modifier = Modifier.padding(12.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
}
