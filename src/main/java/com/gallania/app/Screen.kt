package com.gallania.app

/** A routable screen. */
interface Screen
