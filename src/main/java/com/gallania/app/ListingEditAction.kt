package com.gallania.app

import org.json.JSONObject

// Edit opens the web edit page for the row id. `openWeb` = { title, path -> }.
fun listingEditAction(s: JSONObject, openWeb: (String, String) -> Unit): () -> Unit =
    { openWeb("Edit property", "/account/listings/${s.optInt("id")}/edit") }
