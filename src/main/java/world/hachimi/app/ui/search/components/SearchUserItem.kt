/*
 * Lays out one user search result as a card whose click goes unchanged to the caller. The avatar
 * is a circle sized from the card's width, and the name sits below it on one line.
 */
package world.hachimi.app.ui.search.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

// A user in the search results: round avatar above the name; the whole card opens the user's space
@Composable
fun SearchUserItem(
    username: String,
    profilePicture: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(onClick = onClick, modifier = modifier) {
        Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // fillMaxWidth(0.6f) combined with aspectRatio(1f) makes a square, so CircleShape
            // draws a true circle: an inner width of 200 dp gives a 120 dp avatar.
            Surface(Modifier.fillMaxWidth(0.6f).aspectRatio(1f), CircleShape, MaterialTheme.colorScheme.surfaceVariant) {
                // The Surface clips the image to its circle, so no clip is set here. With a null
                // profilePicture the surfaceVariant circle stays visible behind the image.
                AsyncImage(model = profilePicture, contentDescription = "User Avatar", contentScale = ContentScale.Crop)
            }
            // Long names are cut to a single line with an ellipsis, so every card keeps one line
            // of text.
            Text(
                username,
                modifier = Modifier.padding(top = 12.dp),
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
