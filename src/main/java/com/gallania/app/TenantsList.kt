/*
 * Keeps the tenant list, loading flag and error text in remembered state and fetches the list once
 * when the screen enters composition; load clears the old error before each fetch and then either
 * replaces the data or records a message.
 */
package com.gallania.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun TenantsScreen(repo: Repo, setTitle: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Starts as an empty first page, so page, pages, total and tenants exist before any fetch
    // returns.
    var data by remember { mutableStateOf(JSONObject("""{"page":1,"total":0,"pages":1,"tenants":[]}""")) }

    // Fetches the tenant list; failures are shown through the error state
    fun load() {
        scope.launch {
            loading = true
            error = ""
            online { repo.tenants() }
                .onSuccess { data = it }
                .onFailure { error = friendly(it) }
            // Reached after either outcome, so loading always ends.
            loading = false
        }
    }

    // The Unit key runs this only on entering composition, not on recomposition.
    LaunchedEffect(Unit) {
        load()
    }
}
