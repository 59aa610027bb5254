/*
 * Callback that opens a listing by passing its id to openListing.
 */
package com.gallania.app

private class OpenListingAction(
    private val openListing: (Int) -> Unit,
    private val listing: Listing,
) : () -> Unit {
    override fun invoke() = openListing(listing.id)
}
