/*
 * Checks how ServerUtil turns a typed server address into ws/wss and http URLs and into a short
 * display form, covering scheme mapping, the default port, kept paths and empty input that is
 * turned away.
 */
package com.lorvino.screenshare

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ServerUtilTest {
    @Test
    fun schemesBecomeWebSocketUrls() {
        // wsUrl always ends the URL with a slash, and a port given in the input is kept.
        assertEquals("ws://relay.example:9000/", ServerUtil.wsUrl("ws://relay.example:9000"))
        assertEquals("wss://relay.example/", ServerUtil.wsUrl("wss://relay.example/"))
        assertEquals("wss://relay.example/", ServerUtil.wsUrl("https://relay.example"))
        // Scheme matching ignores case; http maps to ws in the same way that https maps to wss.
        assertEquals("ws://relay.example/", ServerUtil.wsUrl("HTTP://relay.example"))
        assertEquals("ws://relay.example/", ServerUtil.wsUrl("relay.example"))
    }

    @Test
    fun bareIpv4GetsDefaultPort() {
        // Only a bare IPv4 address gets port 8080 added; a bare host name such as relay.example
        // gets no port.
        assertEquals("ws://127.0.0.1:8080/", ServerUtil.wsUrl("127.0.0.1"))
        assertEquals("ws://127.0.0.1:9000/", ServerUtil.wsUrl("127.0.0.1:9000"))
        assertEquals("127.0.0.1:8080", ServerUtil.display("127.0.0.1/"))
    }

    @Test
    fun pathIsKept() {
        assertEquals("wss://relay.example/share/", ServerUtil.wsUrl("https://relay.example/share/"))
        assertEquals("http://relay.example/share/", ServerUtil.httpUrl("ws://relay.example/share"))
        assertEquals("relay.example/share/", ServerUtil.display("wss://relay.example//share//"))
    }

    @Test
    fun emptyInputIsRejected() {
        assertNull(ServerUtil.wsUrl(""))
        assertNull(ServerUtil.wsUrl("   "))
        // "//" has no host left once the slashes go, so it is rejected like blank input.
        assertNull(ServerUtil.wsUrl("//"))
    }
}
