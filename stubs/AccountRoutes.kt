// Part of the backend stand-in for tests and the start: sign-in, sessions, web login, profile, home, workspace, tenants.
package com.gallania.stubs

import java.util.UUID
import org.json.JSONObject

internal fun Backend.accountRoutes() {
    api("POST", "/auth/login", auth = false) { c ->
        val u = store.users.firstOrNull { it.email.equals(c.json.s("email").trim(), true) }
            ?.takeIf { it.password == c.json.s("password") } ?: fail(401, "Wrong email or password.")
        signedIn(c, u)
    }

    api("POST", "/auth/register", auth = false) { c ->
        val name = c.json.s("name").trim(); val email = c.json.s("email").trim(); val password = c.json.s("password")
        if (name.isEmpty()) fail(422, "Please enter your name.")
        if (!email.contains('@')) fail(422, "Please enter a valid email address.")
        if (password.length < 6) fail(422, "The password must be at least 6 characters.")
        if (store.users.any { it.email.equals(email, true) }) fail(409, "An account with this email already exists.")
        val u = Store.User(store.newId(), name, email, password, "", "", "", false, "individual").also { store.users += it }
        signedIn(c, u)
    }

    // Rotates: the old refresh token stops working.
    api("POST", "/auth/refresh", auth = false) { c ->
        val sid = store.refresh.remove(c.json.s("refresh_token")) ?: fail(401, "Your session has ended. Please sign in again.")
        val s = store.sessions.first { it.id == sid }
        s.lastSeen = Store.now()
        store.tokens(s, accessTtlMs)
    }

    api("POST", "/auth/logout") { c -> store.end(listOfNotNull(c.session)); JSONObject() }

    api("POST", "/auth/forgot", auth = false) { c ->
        val email = c.json.s("email").trim()
        if (email.isEmpty()) fail(422, "Please enter your email.")
        obj("message" to "If an account exists for $email, we sent a reset link.")
    }

    api("GET", "/sessions") { c ->
        obj("sessions" to store.sessions.filter { it.userId == c.me.id && !it.ended }.sortedByDescending { it.lastSeen }
            .map { obj("id" to it.id, "device" to it.device, "created_at" to it.createdAt, "last_seen" to it.lastSeen,
                "current" to (it.id == c.session?.id)) })
    }

    // Ends every session of the user, the current one too.
    api("POST", "/sessions/revoke-all") { c ->
        val mine = store.sessions.filter { it.userId == c.me.id && !it.ended }
        store.end(mine)
        obj("revoked" to mine.size)
    }

    // Signs the web view in with a cookie and sends it on to `next`.
    api("GET", "/web-login") { c ->
        val cookie = UUID.randomUUID().toString()
        store.cookies[cookie] = c.me.id
        Reply(302, "", null, mapOf("Location" to c.q("next").ifEmpty { "/" }, "Set-Cookie" to "gsid=$cookie; Path=/; HttpOnly"))
    }

    api("GET", "/me") { c -> obj("user" to profile(c.me)) }

    // Saves name (required), and phone and city when sent.
    api("POST", "/profile") { c ->
        val u = c.me
        val name = c.json.s("name").trim()
        if (name.isEmpty()) fail(422, "Please enter your name.")
        u.name = name
        if (c.json.has("phone")) u.phone = c.json.s("phone").trim()
        if (c.json.has("city")) u.city = c.json.s("city").trim()
        obj("user" to profile(u))
    }

    api("GET", "/account") { c ->
        val u = c.me
        obj("user" to profile(u), "counts" to obj("listings" to store.listings.count { it.ownerId == u.id },
            "saved" to store.savedOf(u.id).size, "unread_notifications" to store.unreadNotifications(u.id),
            "unread_messages" to store.unreadMessages(u.id)))
    }

    // Counts for the user, and each city with published listings (cover of a featured one if any).
    api("GET", "/home") { c ->
        val u = c.me
        val pub = store.published()
        val cities = pub.map { it.city }.distinct().map { city ->
            val here = pub.filter { it.city == city }
            obj("name" to city, "cover" to (here.firstOrNull { it.featured } ?: here.first()).coverUrl, "count" to here.size)
        }
        obj("kpi" to obj("unread_messages" to store.unreadMessages(u.id), "unread_notifications" to store.unreadNotifications(u.id),
                "saved" to store.savedOf(u.id).size, "listings" to store.listings.count { it.ownerId == u.id }),
            "user" to obj("name" to u.name, "avatar" to u.avatar), "cities" to cities)
    }

    // active = published listings, enquiries = conversations about them, tenants and monthly rent from occupied units.
    api("GET", "/workspace") { c ->
        val u = c.me
        val mine = store.listings.filter { it.ownerId == u.id }
        val occupied = store.units.filter { it.ownerId == u.id && it.status == "occupied" }
        obj("stats" to obj("active" to mine.count { it.status == "published" },
                "enquiries" to store.conversations.count { it.ownerId == u.id }, "tenants" to occupied.size,
                "rent_month" to occupied.sumOf { it.rent }),
            "listings" to mine.map { obj("id" to it.id, "title" to it.title, "status" to it.status, "cover" to it.coverUrl,
                "price" to it.price, "currency" to it.currency, "city" to it.city, "area" to it.area) })
    }

    // Units with a summary, and the tenants of occupied units, 20 a page (?page=).
    api("GET", "/tenants") { c ->
        val units = store.units.filter { it.ownerId == c.me.id }
        val occupied = units.filter { it.status == "occupied" }
        val per = 20
        val pages = maxOf(1, (occupied.size + per - 1) / per)
        val page = c.qint("page", 1).coerceIn(1, pages)
        obj("summary" to obj("units" to units.size, "occupied" to occupied.size, "vacant" to units.size - occupied.size,
                "currency" to (units.firstOrNull()?.currency ?: "NGN"), "total_rent" to occupied.sumOf { it.rent },
                "rent_collected" to occupied.filter { it.rentStatus == "paid" }.sumOf { it.rent },
                "rent_overdue" to occupied.filter { it.rentStatus == "overdue" }.sumOf { it.rent }),
            "units" to units.map { obj("id" to it.id, "name" to it.name, "type" to it.type, "building" to it.building,
                "location" to it.location, "tenant" to it.tenant, "status" to it.status, "rent" to it.rent, "currency" to it.currency) },
            "tenants" to occupied.drop((page - 1) * per).take(per).map { obj("id" to it.id, "name" to it.tenant, "unit" to it.name,
                "building" to it.building, "rent" to it.rent, "currency" to it.currency, "rent_status" to it.rentStatus) },
            "page" to page, "total" to occupied.size, "pages" to pages)
    }
}

private fun Backend.signedIn(c: Call, u: Store.User): JSONObject =
    store.signIn(u, c.header("User-Agent").ifEmpty { "Android" }, accessTtlMs)
        .put("user", obj("id" to u.id, "name" to u.name, "email" to u.email, "avatar" to u.avatar))

private fun profile(u: Store.User) = obj("id" to u.id, "name" to u.name, "email" to u.email, "phone" to u.phone,
    "city" to u.city, "avatar" to u.avatar, "verified" to u.verified)
