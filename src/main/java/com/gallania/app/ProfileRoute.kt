/*
 * A stateless singleton Screen whose data-object toString prints ProfileRoute.
 */
package com.gallania.app

data object ProfileRoute : Screen
