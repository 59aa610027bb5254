package com.gallania.app

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** Resumes the waiting caller with the fix while it is still active. */
internal class FixCallback(private val cont: CancellableContinuation<Fix>) : (Fix) -> Unit {
  override fun invoke(f: Fix) {
    // Skips a continuation already cancelled or resumed; resuming twice would throw.
    if (cont.isActive) cont.resume(f)
  }
}
