/*
 * Small helpers that read and write Compose MutableState holders for help, tenants, profile,
 * sessions and security, plus one that opens an email composer addressed to the help state's
 * current text.
 */
package com.gallania.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Returns the help text, which sendSupportEmail puts right after "mailto:" with no encoding.
 */
private fun helpEmailValue(help: MutableState<String>): String = help.value

private fun helpSelected(selected: MutableState<Int>): Int = selected.value

private fun setHelpSelected(selected: MutableState<Int>, value: Int) {
    selected.value = value
}

// Selecting the already open entry collapses it (-1 means none open).
private fun toggleHelp(value: Int, selected: MutableState<Int>): Unit {
    // With entry 2 open, toggling 2 stores -1 and toggling 3 stores 3.
    setHelpSelected(selected, if (helpSelected(selected) == value) -1 else value)
}

internal fun sendSupportEmail(context: Context, help: MutableState<String>): Unit {
    // Any exception from startActivity, such as when no installed app handles mailto, is caught
    // and ignored, so the call then does nothing.
    try {
        context.startActivity(
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${helpEmailValue(help)}"))
                .putExtra(Intent.EXTRA_SUBJECT, "GallaNia app support")
        )
    } catch (e: Exception) {
    }
}

/**
 * Each setter below assigns .value, which lets Compose recompose whatever reads that state.
 */
private fun setTenantsData(data: MutableState<JSONObject?>, value: JSONObject?) {
    data.value = value
}

private fun setTenantsText(text: MutableState<String?>, value: String?) {
    text.value = value
}

private fun setProfileText53(text: MutableState<String?>, value: String?) {
    text.value = value
}

private fun setProfileText56(text: MutableState<String?>, value: String?) {
    text.value = value
}

private fun setProfileText59(text: MutableState<String?>, value: String?) {
    text.value = value
}

private fun setProfileText62(text: MutableState<String?>, value: String?) {
    text.value = value
}

internal fun setProfileText71(text: MutableState<String?>, value: String?) {
    text.value = value
}

/**
 * Replaces the whole list instead of changing it in place.
 */
internal fun setSessions(items: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    items.value = value
}

private fun setSecurityText(text: MutableState<String?>, value: String?) {
    text.value = value
}

private fun setHelpText(help: MutableState<String>, value: String) {
    help.value = value
}
