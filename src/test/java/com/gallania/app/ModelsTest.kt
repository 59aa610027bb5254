/*
 * Parses backend-shaped JSON into the app's models and checks the formatted fields. Also confirms
 * that the drawables, a raw resource and the bundled leaflet script are packaged. It runs under
 * Robolectric so that resources and assets resolve.
 */
package com.gallania.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The models on JSON shaped like the backend's, under Robolectric (proves aapt, AAR classes and R). */
@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    /**
     * Price 1234567.6 rounds to ₦1,234,568. A relative cover or photo path gets the site prefix,
     * while an absolute URL is kept as is. JSON null gives null bathrooms and an empty
     * description. The similar sale listing gets the For Sale badge and, having no period, empty
     * period text.
     */
    @Test
    fun detailFromJsonReadsListingContactAndSimilar() {
        val root = JSONObject("""{"listing": {"id": 7, "title": "Two bed flat", "market": "rent", "price": 1234567.6,
            "currency": "NGN", "period": "year", "bedrooms": 2, "bathrooms": null, "cover": "/img/7.jpg",
            "owner": {"name": "Ada", "verified": true, "type": "agent"}, "photos_list": ["/p/1.jpg", "https://x.example/2.jpg"],
            "amenities": ["Pool"], "contact": {"phone": "+2348000", "whatsapp": "+2348001"}, "description": null},
            "similar": [{"id": 8, "title": "Other", "market": "sale", "price": 5, "currency": "USD"}]}""")
        val d = Detail.from(root)
        assertEquals("₦1,234,568", d.base.priceText)
        assertEquals("/year", d.base.periodText)
        assertNull(d.base.bathrooms)
        assertEquals("https://rentals.example/img/7.jpg", d.base.cover)
        assertEquals(listOf("https://rentals.example/p/1.jpg", "https://x.example/2.jpg"), d.photos)
        assertEquals("", d.description)
        assertEquals("+2348001", d.whatsapp)
        assertEquals("agent", d.ownerType)
        assertEquals("For Sale", d.similar.single().badge)
        assertEquals("", d.similar.single().periodText)
    }

    /**
     * Input that is too short, or is not a date at all, gives an empty string; a full UTC
     * timestamp becomes a short month and day.
     */
    @Test
    fun shortTimeParsesUtcAndRejectsShortInput() {
        assertEquals("", shortTime("2024-01"))
        assertEquals("", shortTime("not a date at all"))
        assertEquals("Mar 5", shortTime("2020-03-05 12:00:00"))
    }

    /**
     * getResourceName throws for an id that is not linked, and the script asset must report more
     * than 1000 bytes available.
     */
    @Test
    fun resourcesAreLinked() {
        val res = RuntimeEnvironment.getApplication().resources
        for (id in listOf(R.drawable.hero_building, R.drawable.tenant_woman, R.drawable.studio_building, R.raw.startup))
            res.getResourceName(id)
        assert(RuntimeEnvironment.getApplication().assets.open("leaflet/leaflet.js").use { it.available() } > 1000)
    }
}
