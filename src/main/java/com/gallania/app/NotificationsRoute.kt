/*
 * Declares a stateless singleton route object typed as Screen.
 */
package com.gallania.app

data object NotificationsRoute : Screen
