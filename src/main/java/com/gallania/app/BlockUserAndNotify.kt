/*
 * Blocks a user via the repo, then sets notice to a success message or a friendly error.
 */
package com.gallania.app

import androidx.compose.runtime.MutableState

internal suspend fun blockUserAndNotify(
    repo: Repo,
    userId: Int,
    notice: MutableState<String>,
) {
    online { repo.blockUser(userId) }
        .onSuccess { notice.value = "Blocked." }
        .onFailure { notice.value = friendly(it) }
}
