/*
 * Declares the help screen as a parameterless singleton Screen value.
 */
package com.gallania.app

data object HelpRoute : Screen
