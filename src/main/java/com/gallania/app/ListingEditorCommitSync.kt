/*
 * Calls Drafts.sync on the caller's thread with the stored context and session.
 */
package com.gallania.app

import android.content.Context

// Best-effort immediate sync; failures are ignored.
class ListingEditorCommitSync(
    private val ctx: Context,
    private val session: Session,
) {
    operator fun invoke() {
        // Throwables that are not Exceptions still propagate.
        try {
            Drafts.sync(ctx, session)
        } catch (_: Exception) {
        }
    }
}
