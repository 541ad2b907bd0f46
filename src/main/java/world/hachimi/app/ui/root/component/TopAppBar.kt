/*
 * Builds the root top bar and its search box. TopAppBar measures the width it is given to choose
 * between a menu button (narrower than WindowSize.MEDIUM) and the logo. It centres a search box of
 * capped width and reads the GlobalStore's login state to show either the avatar button or a login
 * button. Its actions only push routes onto store.nav or call onMenuClick. SearchBox keeps the
 * typed text in local state and hands a trimmed, non-blank query to onSearch, which TopAppBar
 * turns into a Search route.
 */
package world.hachimi.app.ui.root.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.nav.Route
import world.hachimi.app.ui.component.Logo
import world.hachimi.app.ui.insets.currentSafeAreaInsets
import world.hachimi.app.util.WindowSize
import world.hachimi.app.util.singleLined

/**
 * The root's top bar: the menu button (compact windows only), the search box, and the login button or the
 * signed-in user's button.
 */
@Composable
fun TopAppBar(store: GlobalStore, onMenuClick: () -> Unit) {
    // The Surface also paints the safe-area strip above the bar, because the top inset is applied
    // as padding inside it.
    Surface(shadowElevation = 2.dp) {
        // BoxWithConstraints measures the width this bar actually gets, not the window's width,
        // and compact is decided from that.
        BoxWithConstraints(Modifier.padding(top = currentSafeAreaInsets().top)) {
            // At 480 dp wide the bar is compact and shows the menu button. At exactly 600 dp or
            // more it shows the logo.
            val compact = maxWidth < WindowSize.MEDIUM
            // The row has a fixed height of 64 dp, and the safe-area inset is added above it.
            Row(
                Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (compact) {
                    IconButton(onClick = onMenuClick) { Icon(Icons.Rounded.Menu, "Menu") }
                } else {
                    Logo(Modifier.padding(start = 12.dp))
                }
                // This box takes whatever width the leading and trailing items leave and centres
                // the search box, which stops growing at 480 dp.
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    // Each search pushes a new Search route: typing "  foo " and pressing search
                    // pushes Search("foo").
                    SearchBox({ store.nav.push(Route.Root.Search(it)) }, Modifier.widthIn(max = 480.dp))
                }
                // The value is copied into a local so the null check below smart-casts it for the
                // avatar.
                val user = store.userInfo
                // Both conditions must hold. If the store reports logged in but userInfo is still
                // null, the login button is shown.
                if (store.isLoggedIn && user != null) {
                    IconButton(onClick = { store.nav.push(Route.Root.Profile) }) {
                        // A 32 dp circle tinted at 12% of the content colour sits behind the
                        // avatar image.
                        Surface(Modifier.size(32.dp), CircleShape, LocalContentColor.current.copy(0.12f)) {
                            // The user's name becomes the image's content description, which is
                            // how AuthTest finds this button.
                            AsyncImage(user.avatarUrl, user.name, Modifier.clip(CircleShape), contentScale = ContentScale.Crop)
                        }
                    }
                } else {
                    Button(onClick = { store.nav.push(Route.Auth) }) { Text("登录") }
                }
            }
        }
    }
}

/**
 * The search text lives only here, so the parent sees nothing until a query is submitted.
 */
@Composable
private fun SearchBox(onSearch: (String) -> Unit, modifier: Modifier = Modifier) {
    // remember has no key, so the text survives recompositions and is not cleared after a search.
    var text by remember { mutableStateOf("") }
    val focusManager = LocalFocusManager.current
    // Input that is blank, such as spaces only, is ignored. Any other input has its outer
    // whitespace trimmed before onSearch.
    val search = { if (text.isNotBlank()) onSearch(text.trim()) }
    Surface(modifier, shape = CircleShape, color = MaterialTheme.colorScheme.surfaceContainerHigh) {
        // Every change passes through singleLined, so the stored text never holds line breaks. The
        // IME shows a search action, and pressing it clears focus before running the same blank
        // check.
        BasicTextField(
            value = text,
            onValueChange = { text = it.singleLined() },
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                focusManager.clearFocus()
                search()
            }),
            decorationBox = { innerTextField ->
                Column(Modifier.height(44.dp), verticalArrangement = Arrangement.Center) {
                    // The decoration is delegated to SearchBoxColumnContent with the current text,
                    // the focus manager, the search action and the inner field. BasicTextField
                    // requires innerTextField to be placed exactly once by whatever it composes.
                    with(SearchBoxColumnContent(text, focusManager, search, innerTextField)) { invoke() }
                }
            },
        )
    }
}
