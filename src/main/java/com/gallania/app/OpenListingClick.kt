/*
 * Click handler that passes the captured listing's id to openListing when it is invoked.
 */
package com.gallania.app

internal class OpenListingClick(
    private val openListing: (Int) -> Unit,
    private val listing: Listing,
) : Function0<Unit> {
    override operator fun invoke() {
        openListing(listing.id)
    }
}
