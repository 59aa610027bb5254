package com.gallania.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Tab 4, the account hub: who is signed in and a few counts (GET /account), shortcuts to the
 * account's own screens, the rows the shell routes by title and path, and sign out after a
 * confirmation. The shortcuts and rows stay usable when the counts fail to load.
 */
@Composable
fun AccountScreen(
    repo: Repo,
    onOpenWeb: (String, String) -> Unit,
    onOpenSaved: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenWorkspace: () -> Unit,
    onOpenAi: () -> Unit,
    onSignOut: () -> Unit,
) {
    StatusBar(true)
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    var confirmSignOut by remember { mutableStateOf(false) }

    fun load() { scope.launch { loading = true; error = ""; online { repo.account() }.onSuccess { data = it }.onFailure { error = it.friendly() }; loading = false } }
    LaunchedEffect(Unit) { load() }

    val user = data?.optJSONObject("user") ?: JSONObject()
    val counts = data?.optJSONObject("counts") ?: JSONObject()
    // Until the account arrives the header shows the name kept with the session.
    val name = user.str("name").ifEmpty { repo.session.name }

    Column(Modifier.fillMaxSize().background(Brand.bg)) {
        GreenHeader {
            Row(Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(user.str("avatar"), name, 56.dp)
                Column(Modifier.padding(start = 12.dp)) {
                    Text(name.ifEmpty { "Member" }, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    if (user.str("email").isNotEmpty()) Text(user.str("email"), color = Color.White.copy(alpha = 0.75f), fontSize = 13.sp)
                }
            }
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Loadable(loading, error, ::load) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        StatTile(Icons.Outlined.Apartment, counts.optInt("listings").toString(), "Listings", Brand.primary, Modifier.weight(1f))
                        StatTile(Icons.Outlined.FavoriteBorder, counts.optInt("saved").toString(), "Saved", Brand.danger, Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        StatTile(Icons.Outlined.Notifications, counts.optInt("unread_notifications").toString(), "Unread alerts", Brand.violet, Modifier.weight(1f))
                        StatTile(Icons.Outlined.Email, counts.optInt("unread_messages").toString(), "Unread messages", Brand.gold, Modifier.weight(1f))
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                QuickAction(Icons.Outlined.FavoriteBorder, "Saved Properties", onOpenSaved, Modifier.weight(1f))
                QuickAction(Icons.Outlined.Notifications, "Notifications", onOpenNotifications, Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                QuickAction(Icons.Outlined.Dashboard, "My Workspace", onOpenWorkspace, Modifier.weight(1f))
                QuickAction(Icons.Filled.AutoAwesome, "AI Assistant", onOpenAi, Modifier.weight(1f))
            }
            // Titles and paths as the shell routes them to its own screens.
            AccountRow(Icons.Outlined.Person, "My Profile") { onOpenWeb("My Profile", "/account/profile") }
            AccountRow(Icons.Outlined.Apartment, "My listings") { onOpenWeb("My listings", "/account/listings") }
            AccountRow(Icons.Outlined.Groups, "Tenant Management") { onOpenWeb("Tenant Management", "/tenant-management") }
            AccountRow(Icons.Outlined.Lock, "Security") { onOpenWeb("Security", "/account/security") }
            AccountRow(Icons.AutoMirrored.Outlined.HelpOutline, "Help & Support") { onOpenWeb("Help & Support", "/help") }
            AccountRow(Icons.AutoMirrored.Outlined.Logout, "Sign out", Brand.danger) { confirmSignOut = true }
        }
    }

    if (confirmSignOut) {
        AlertDialog(
            onDismissRequest = { confirmSignOut = false },
            confirmButton = { TextButton(onClick = { confirmSignOut = false; onSignOut() }) { Text("Sign out") } },
            dismissButton = { TextButton(onClick = { confirmSignOut = false }) { Text("Cancel") } },
            title = { Text("Sign out of Gallania?") },
            text = { Text("You can sign back in any time with your email and password.") },
        )
    }
}

@Composable
private fun AccountRow(icon: ImageVector, label: String, tint: Color = Brand.ink, onClick: () -> Unit) {
    Surface(onClick = onClick, shape = RoundedCornerShape(14.dp), color = Color.White, shadowElevation = 1.dp, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = if (tint == Brand.ink) Brand.primary else tint, modifier = Modifier.size(22.dp))
            Text(label, Modifier.weight(1f).padding(start = 12.dp), color = tint, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Brand.muted)
        }
    }
}
