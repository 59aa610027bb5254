/*
 * Ignores its argument and returns null for every input it receives.
 */
package com.gallania.app

import kotlin.jvm.internal.Lambda

object NullItemKeyB : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(received: Any?): Nothing? = null
}
