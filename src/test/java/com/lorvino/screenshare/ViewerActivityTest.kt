/*
 * Drives ViewerActivity against a RelayServer, with a Peer playing the host. A fake decoder
 * records every input buffer in decoded and ShadowAudioTrack's listener records what is played, so
 * the tests can check that video and voice arrive byte for byte. Each test opens the activity from
 * an intent carrying the server and the code, hands it a surface by hand, and then checks the
 * status text, the waiting and ended screens, and the toast for an unknown room.
 */
package com.lorvino.screenshare

import android.Manifest
import android.content.Intent
import android.graphics.SurfaceTexture
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ViewerActivityTest {
    /**
     * A new test instance, and so a new relay, is made for every test method.
     */
    private val relay = startRelay()
    private var controller: ActivityController<ViewerActivity>? = null
    private val decoded = CopyOnWriteArrayList<ByteArray>()

    @Before
    fun setUp() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Both buffers are 1 shl 20 bytes; the codec copies the remaining bytes of each input into
        // decoded and writes no output, so decoded holds each access unit exactly as the decoder
        // got it.
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { i, o ->
            decoded += ByteArray(i.remaining()).also { i.get(it) }
        })
        // The host expects viewer audio frames to carry FRAME_BYTES copies of the byte 7.
        micGives(7)
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        relay.stop(1000)
    }

    private fun open(server: String, code: String): ViewerActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ViewerActivity::class.java)
            .putExtra(ViewerActivity.EXTRA_SERVER, server)
            .putExtra(ViewerActivity.EXTRA_CODE, code)
        // setup() takes the activity through create, start and resume, so it has begun connecting
        // when open returns.
        controller = Robolectric.buildActivity(ViewerActivity::class.java, intent).setup()
        return controller!!.get()
    }

    /** TextureView never becomes available here: do what the system does once it is. */
    private fun surfaceReady(a: ViewerActivity) =
        a.findViewById<android.view.TextureView>(R.id.surfaceView)!!.surfaceTextureListener!!
            .onSurfaceTextureAvailable(SurfaceTexture(0), 1280, 720)

    @Test
    fun showsRoomWhileConnecting() {
        val a = open(relay.hostPort, "123456")
        // The code is already shown split 3+3 while the connection is still being made.
        assertEquals("房间 123 456 · 连接中…", a.findViewById<TextView>(R.id.tvStatus)!!.text.toString())
    }

    @Test
    fun watchesAndTalksWithHost() {
        // With an empty code the relay finds no room, makes one under a fresh six-digit code, and
        // sends that code back in joined.
        val host = Peer(relay, Proto.ROLE_HOST, "")
        waitUntil("room code") { host.got("joined") != null }
        val code = host.got("joined")!!.getString("code")
        val played = CopyOnWriteArrayList<ByteArray>()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played += data }

        val a = open(relay.hostPort, code)
        surfaceReady(a)
        val status = a.findViewById<TextView>(R.id.tvStatus)!!
        waitUntil("joined") { status.text.contains("等待画面") }
        // The relay asks the host for a key frame for the new viewer
        waitUntil("keyframe request") { host.got("keyframe") != null }

        // SPS + PPS + IDR in one access unit reaches the decoder whole; its size report shows the picture
        val au = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68, 0x4e, 0, 0, 0, 1, 0x65, 0x11, 0x22)
        // The decoded check below expects au alone, so the four bytes sent ahead of it must not
        // reach the decoder.
        host.send(Proto.TYPE_VIDEO, byteArrayOf(0, 0, 0, 1) + au)
        waitUntil("decoded") { decoded.any { it.contentEquals(au) } }
        waitUntil("video") { a.findViewById<View>(R.id.waitingView)!!.visibility == View.GONE }

        // Voice both ways, unchanged
        val voice = ByteArray(Proto.FRAME_BYTES) { (it % 100).toByte() }
        host.send(Proto.TYPE_AUDIO, voice)
        waitUntil("host voice played") { played.any { it.contentEquals(voice) } }
        waitUntil("viewer voice") { host.frames.any { it[0].toInt() == Proto.TYPE_AUDIO } }
        val mic = host.frames.first { it[0].toInt() == Proto.TYPE_AUDIO }
        assertArrayEquals(ByteArray(Proto.FRAME_BYTES) { 7 }, mic.copyOfRange(1, mic.size))

        val micButton = a.findViewById<ImageView>(R.id.btnViewerMic)!!
        micButton.performClick()
        waitUntil("mic state") { host.got("state") != null }
        assertEquals(false, host.got("state")!!.getBoolean("mic"))
        // Turning the mic off also swaps the button icon to ic_mic_off.
        assertEquals(R.drawable.ic_mic_off, shadowOf(micButton.drawable).createdFromResId)

        // The host says bye: the room closes
        host.ws.close(1000, "bye")
        // A close with reason "bye" makes the relay close the room at once and send room_closed,
        // with no grace period.
        waitUntil("ended") { a.findViewById<View>(R.id.endedView)!!.visibility == View.VISIBLE }
        assertEquals("投屏已结束", status.text.toString())
    }

    @Test
    fun unknownRoomEndsWithToast() {
        // No host has made a room in this test, so the relay finds none and closes with
        // CLOSE_NO_ROOM (4001); the activity must then finish and show the toast.
        val a = open(relay.hostPort, "000000")
        surfaceReady(a)
        waitUntil("finish") { a.isFinishing }
        assertEquals("房间号不存在或投屏已结束", ShadowToast.getTextOfLatestToast())
    }
}
