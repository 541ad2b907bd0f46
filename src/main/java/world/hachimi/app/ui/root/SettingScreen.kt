/*
 * Two switches edit one nullable dark-mode preference: null follows the system, and true or false
 * forces dark or light. Both switches read the darkMode parameter and write through
 * global.updateDarkMode, so the screen keeps no state of its own.
 */
package world.hachimi.app.ui.root

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.koin.compose.koinInject
import world.hachimi.app.model.GlobalStore

/**
 * Settings: dark mode, following the system unless set.
 */
@Composable
fun SettingScreen(darkMode: Boolean?, global: GlobalStore = koinInject()) {
    // Read here so that leaving follow-system can pin the look the system has now, and so the dark
    // switch shows that look while following.
    val systemDark = isSystemInDarkTheme()
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("设置", style = MaterialTheme.typography.titleLarge)
        // Turning this on stores null. Turning it off stores the current system value, so the look
        // does not change at that moment: with the system dark, switching off stores true.
        ListItem(
            headlineContent = { Text("跟随系统") },
            trailingContent = {
                Switch(darkMode == null, { global.updateDarkMode(if (it) null else systemDark) })
            },
        )
        // While following the system this switch shows systemDark. Flipping it stores an explicit
        // value, which also turns follow-system off because darkMode is no longer null.
        ListItem(
            headlineContent = { Text("深色模式") },
            trailingContent = { Switch(darkMode ?: systemDark, { global.updateDarkMode(it) }) },
        )
    }
}
