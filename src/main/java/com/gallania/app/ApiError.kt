package com.gallania.app

/**
 * The server answered with an error status. The message is the server's own text and is shown
 * to the user as-is. Not an IOException: a failed connection stays an IOException.
 */
class ApiError(val status: Int, message: String) : Exception(message)
