/*
 * Opens MainActivity with nothing stored and checks that the request-access button stays disabled
 * until the login field holds an accepted value: the one-letter "A" keeps it off, and "alice_1"
 * turns it on.
 */
package com.gallanor.vpn

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(HostRunner::class)
class StartTest {
    @Test
    fun firstStartShowsConnectScreenAndChecksLogin() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(600)
        assertFalse(activity.node("ЗАПРОСИТЬ ДОСТУП").enabled())
        activity.type("Ваш логин", "A")
        assertFalse(activity.node("ЗАПРОСИТЬ ДОСТУП").enabled())
        activity.type("Ваш логин", "alice_1")
        assertTrue(activity.node("ЗАПРОСИТЬ ДОСТУП").enabled())
    }
}
