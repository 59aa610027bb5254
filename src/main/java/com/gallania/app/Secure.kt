package com.gallania.app

import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.FragmentActivity

/** Walk a context wrapper chain to the hosting FragmentActivity (or null). */
fun Context.findFragmentActivity(): FragmentActivity? {
    var c: Context? = this
    while (c is ContextWrapper) {
        // Checked before unwrapping, because FragmentActivity is itself a ContextWrapper.
        if (c is FragmentActivity) return c
        c = c.baseContext
    }
    // Reached when the chain ends without an activity, such as from an application context.
    return null
}
