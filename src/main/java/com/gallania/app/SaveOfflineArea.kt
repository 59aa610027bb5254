/*
 * Saves map tiles around a point, reports percent progress through saveMsg, then clears saving and
 * reports the outcome.
 */
package com.gallania.app

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun saveOfflineArea(
  context: Context,
  point: Pair<Double, Double>,
  saveMsg: MutableState<String>,
  saving: MutableState<Boolean>,
) {
  // The total is clamped to at least 1 to avoid dividing by zero; for example, 30 of 120 tiles
  // gives 25%.
  val n = MapTiles.saveArea(context, point.first, point.second) { done, total ->
    saveMsg.value = "Saving street and satellite maps… ${(done * 100 / total.coerceAtLeast(1))}%"
  }
  saving.value = false
  // Success means at least one tile was saved.
  saveMsg.value = if (n > 0) {
    "Saved for offline use. This area now opens without internet, and GPS still finds you."
  } else {
    "Could not save. Check your internet connection and try again."
  }
}
