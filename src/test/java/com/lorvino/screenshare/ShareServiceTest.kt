/*
 * Drives the host side end to end under Robolectric. MainActivity gets a faked projection consent,
 * ShareService is built from the intent the activity started, and a RelayServer with Peer clients
 * plays the network. ShadowSurfaceEncoder keeps the last encoder it made, so encode() can push
 * access units through a pass-through codec that turns them into encoder output. Each test shares
 * first and then checks what viewers receive, what the screens show, and how the service handles
 * stopping, codec errors, a lost connection, rotation and network stats. tearDown stops any
 * sharing still running before the relay goes down.
 */
package com.lorvino.screenshare

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Looper
import android.view.Surface
import android.view.View
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import relay.RelayServer
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Robolectric's encoder gives no input surface and stays synchronous when its callback comes after
 * configure(), as ScreenEncoder sets it (devices accept that): this shadow does both as a device does.
 */
@Implements(MediaCodec::class)
class ShadowSurfaceEncoder : ShadowMediaCodec() {
    companion object {
        @Volatile var last: MediaCodec? = null
    }

    @Implementation
    fun createInputSurface(): Surface {
        // realCodec is the MediaCodec this shadow belongs to; keeping it lets tests queue input to
        // it and reach its callback.
        last = ReflectionHelpers.getField(this, "realCodec")
        // This surface is backed by a SurfaceTexture that nothing draws into, so the codec's only
        // input is what encode() queues.
        return Surface(SurfaceTexture(0))
    }

    @Implementation
    override fun native_setCallback(callback: MediaCodec.Callback?) {
        super.native_setCallback(callback)
        // Setting isAsync puts the shadow into callback mode even when setCallback comes after
        // configure(); passing a null callback sets it back to synchronous mode.
        ReflectionHelpers.setField(this, "isAsync", callback != null)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSurfaceEncoder::class])
class ShareServiceTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own relay and
     * activity controller.
     */
    private val relay: RelayServer = startRelay()
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * The activity is created, started and resumed at its first use, which comes after setUp has
     * written the server preference.
     */
    private val activity: MainActivity by lazy { controller.setup().get() }
    private var service: ServiceController<ShareService>? = null

    private val sps = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x68, 0x4e)
    private val idr = byteArrayOf(0, 0, 0, 1, 0x65, 0x11, 0x22, 0x33)

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // commit() writes synchronously, so the relay's host:port is stored before the lazy
        // activity is created.
        app.getSharedPreferences("settings", 0).edit().putString("server", relay.hostPort).commit()
        // Both buffer sizes are 1 shl 16 = 65536 bytes, and the codec function copies input to
        // output unchanged, so whatever encode() queues comes out as encoder output.
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { i, o -> o.put(i) })
        // The voice test expects every host audio frame to carry FRAME_BYTES copies of the byte 9.
        micGives(9)
    }

    @After
    fun tearDown() {
        // Tests that have already stopped sharing leave instance null, and the safe call then
        // skips the stop.
        ShareService.instance?.stopSharing()
        controller.pause().stop().destroy()
        relay.stop(1000)
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)!!

    /** The system's consent screen answers OK with a projection token. */
    private fun consent(): Intent {
        val token = Binder()
        // Every IMediaProjection call on the proxy is answered by its return type: true, 0, the
        // token for an IBinder, and null for anything else, so the projection accepts whatever is
        // asked of it.
        val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, _ ->
            when (m.returnType) {
                Boolean::class.javaPrimitiveType -> true
                Int::class.javaPrimitiveType -> 0
                android.os.IBinder::class.java -> token
                else -> null
            }
        }
        // attachInterface makes queryLocalInterface on the token return the proxy, so turning the
        // binder back into an IMediaProjection in this process yields the proxy.
        token.attachInterface(projection as IInterface, IMediaProjection::class.java.name)
        // MediaProjectionManager.getMediaProjection reads the projection binder from the result
        // data under EXTRA_MEDIA_PROJECTION.
        return Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token) })
    }

    /** Shares as a user does: consent given, the service started. */
    private fun startSharing() {
        view<View>(R.id.cardHost).performClick()
        // Clicking the host card must have asked for a result; that same request is then answered
        // with RESULT_OK and the consent data.
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, consent())
        // Robolectric records startService without running the service, so the service is built
        // here from the recorded intent, created, and given one start command (flags 0, startId
        // 1).
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(ShareService::class.java.name, started.component!!.className)
        service = Robolectric.buildService(ShareService::class.java, started).create().startCommand(0, 1)
    }

    /** Shares and waits for the room code; returns it. */
    private fun share(): String {
        startSharing()
        // The code arrives asynchronously once the relay has answered; the host screen shows it
        // split 3+3, so 123456 appears as "123 456".
        waitUntil("room code") { ShareService.instance?.roomCode?.isNotEmpty() == true }
        val code = ShareService.instance!!.roomCode
        waitUntil("host screen") { view<TextView>(R.id.tvRoomCode).text == "${code.take(3)} ${code.drop(3)}" }
        return code
    }

    /** What the encoder puts out: an access unit with its buffer flags. */
    private fun encode(au: ByteArray, flags: Int) {
        val codec = ShadowSurfaceEncoder.last!!
        // This is the shadow's live list of input buffer indices waiting to be queued; it is read
        // again on every check, so the wait ends as soon as the codec offers a buffer.
        val free = ReflectionHelpers.getField<List<Int>>(Shadow.extract(codec), "inputBuffersPendingQueuing")
        waitUntil("encoder input") { free.isNotEmpty() }
        val index = free.first()
        codec.getInputBuffer(index)!!.put(au)
        // Through the pass-through codec these bytes leave as an output buffer with the same
        // flags, which the service handles as encoder output.
        codec.queueInputBuffer(index, 0, au.size, 0, flags)
    }

    /**
     * Keeps only video frames and drops their first five bytes; for example, a 13-byte video frame
     * ending in the 8-byte idr maps back to exactly idr, so contentEquals can match it.
     */
    private fun Peer.video() = frames.filter { it[0].toInt() == Proto.TYPE_VIDEO }.map { it.copyOfRange(5, it.size) }

    @Test
    fun sharesUnderRoomCodeAndNewViewerGetsConfigAndKeyFrame() {
        // Consent refused: a toast, and the setup screen stays
        view<View>(R.id.cardHost).performClick()
        // RESULT_CANCELED with no data stands for the user refusing consent.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("未获得屏幕录制授权", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, view<View>(R.id.setupView).visibility)

        val code = share()
        assertEquals(View.GONE, view<View>(R.id.setupView).visibility)
        assertEquals("正在共享", view<TextView>(R.id.tvHostStatus).text.toString())
        // A config buffer and a key frame are both produced before any viewer is in the room.
        encode(sps, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
        encode(idr, MediaCodec.BUFFER_FLAG_KEY_FRAME)

        // A viewer joining now gets SPS/PPS at once, then the IDR the encoder makes on request
        val viewer = Peer(relay, Proto.ROLE_VIEWER, code)
        // No encoder output is queued between the join and this wait, so the config the viewer
        // gets was produced before it joined.
        waitUntil("config frame") { viewer.video().any { it.contentEquals(sps) } }
        encode(idr, MediaCodec.BUFFER_FLAG_KEY_FRAME)
        waitUntil("key frame") { viewer.video().any { it.contentEquals(idr) } }
    }

    @Test
    fun stopEndsRoomAndReturnsToSetup() {
        val viewer = Peer(relay, Proto.ROLE_VIEWER, share())
        // Waiting for joined puts the viewer in the room before the stop, so it is there to
        // receive room_closed.
        waitUntil("viewer in") { viewer.got("joined") != null }
        view<View>(R.id.btnStop).performClick()
        waitUntil("setup screen") { view<View>(R.id.setupView).visibility == View.VISIBLE }
        assertEquals(View.GONE, view<View>(R.id.hostView).visibility)
        // In RelayServer, a room closes at once only when the host's close reason is "bye"; any
        // other close sends host_left and keeps the room, so room_closed here shows that the stop
        // said bye.
        waitUntil("room closed") { viewer.got("room_closed") != null }
        assertTrue(ShareService.instance == null)
    }

    @Test
    fun voiceGoesBothWaysAndMicMutes() {
        val played = CopyOnWriteArrayList<ByteArray>()
        // The listener sees every AudioTrack write, so played collects everything the host plays
        // back.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played += data }
        val viewer = Peer(relay, Proto.ROLE_VIEWER, share())
        waitUntil("host voice") { viewer.frames.any { it[0].toInt() == Proto.TYPE_AUDIO } }
        val voice = viewer.frames.first { it[0].toInt() == Proto.TYPE_AUDIO }
        // Audio frames are one type byte followed by FRAME_BYTES of payload; the payload is all 9s
        // because of micGives(9) in setUp.
        assertArrayEquals(ByteArray(Proto.FRAME_BYTES) { 9 }, voice.copyOfRange(1, voice.size))

        // The pattern runs 0 to 49 and repeats, which differs from the mic's 9s, so a match can
        // only come from the viewer's own voice.
        val talk = ByteArray(Proto.FRAME_BYTES) { (it % 50).toByte() }
        viewer.send(Proto.TYPE_AUDIO, talk)
        waitUntil("viewer voice played") { played.any { it.contentEquals(talk) } }

        val mic = view<TextView>(R.id.btnMic)
        assertEquals("麦克风：开", mic.text.toString())
        mic.performClick()
        waitUntil("mic off") { mic.text == "麦克风：关" && viewer.got("state") != null }
        assertEquals(false, viewer.got("state")!!.getBoolean("mic"))
        // The first pause lets audio already in flight arrive before the list is cleared; the 300
        // ms after the clear must bring no new audio frame.
        Thread.sleep(100)
        viewer.frames.clear()
        Thread.sleep(300)
        assertTrue(viewer.frames.none { it[0].toInt() == Proto.TYPE_AUDIO })
    }

    @Test
    fun encoderErrorEndsSharing() {
        share()
        val codec = ShadowSurfaceEncoder.last!!
        // CodecException has no public constructor, so reflection builds one from (int, int,
        // String).
        val error = ReflectionHelpers.callConstructor(MediaCodec.CodecException::class.java,
            ClassParameter.from(Int::class.javaPrimitiveType, 0), ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ClassParameter.from(String::class.java, "codec died"))
        // This calls the Callback that native_setCallback stored, as the codec itself would on a
        // failure; the wait below passes only if sharing ends and the setup screen comes back.
        ReflectionHelpers.getField<MediaCodec.Callback>(Shadow.extract(codec), "callback").onError(codec, error)
        waitUntil("setup screen") { view<View>(R.id.setupView).visibility == View.VISIBLE }
        assertTrue(ShareService.instance == null)
    }

    @Test
    fun stopWhileConnectingLeavesNoConnection() {
        startSharing()
        // Idling the main looper runs the work the start posted, so connecting has begun before
        // the stop.
        shadowOf(Looper.getMainLooper()).idle()
        view<View>(R.id.btnStop).performClick()
        // The connection still opens meanwhile; it must not stay
        Thread.sleep(500)
        // relay.connections lists the sockets still open on the relay; it must empty even though
        // the host's socket opened after the stop.
        waitUntil("relay let go") { relay.connections.isEmpty() }
    }

    @Test
    fun shareSendsCodeAndServer() {
        val code = share()
        view<View>(R.id.btnShare).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The text is passed as the assertion message so a failure shows what was actually shared.
        assertTrue(text, text.contains("${code.take(3)} ${code.drop(3)}") && text.contains(relay.hostPort))
    }

    @Test
    fun droppedHostComesBackToSameRoom() {
        val code = share()
        // Before the viewer joins, the host's socket is the relay's only connection, so single()
        // picks it.
        val hostSocket = relay.connections.single()
        val viewer = Peer(relay, Proto.ROLE_VIEWER, code)
        waitUntil("viewer in") { viewer.got("joined") != null }
        // Code 1006 carries no "bye", so the relay keeps the room, tells viewers host_left, and
        // waits graceMs before closing the room.
        hostSocket.closeConnection(1006, "network lost")
        waitUntil("host left") { viewer.got("host_left") != null }
        // The relay sends host_in only when a host with no old socket comes back with the room's
        // own code; that, together with the unchanged roomCode, shows the service rejoined its old
        // room.
        waitUntil("host back", Duration.ofMillis(100)) { viewer.got("host_in") != null }
        assertEquals(code, ShareService.instance!!.roomCode)
    }

    @Test
    fun rotationTurnsEncoderSize() {
        share()
        val first = ShadowSurfaceEncoder.last!!
        // inputFormat gives the width and height the encoder was configured with.
        val w = first.inputFormat.getInteger(MediaFormat.KEY_WIDTH)
        val h = first.inputFormat.getInteger(MediaFormat.KEY_HEIGHT)
        assertTrue("portrait first", w < h)
        // The configuration change is handed straight to the service; the wait below passes only
        // once a new encoder has been created.
        service!!.get().onConfigurationChanged(Configuration().apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        waitUntil("new encoder") { ShadowSurfaceEncoder.last !== first }
        val turned = ShadowSurfaceEncoder.last!!.inputFormat
        // Width and height swap, so a first encoder of 720x1280 would become 1280x720.
        assertEquals(h, turned.getInteger(MediaFormat.KEY_WIDTH))
        assertEquals(w, turned.getInteger(MediaFormat.KEY_HEIGHT))
    }

    @Test
    fun bitrateFollowsNetworkWithinProfile() {
        // The detected bounds are in bits per second while the subtitle shows kbps, so each bound
        // is divided by 1000; for example, a maxBitrate of 4_000_000 is compared with 4000.
        val device = DeviceCapabilityDetector(activity).detect()
        val viewer = Peer(relay, Proto.ROLE_VIEWER, share())
        val sub = view<TextView>(R.id.tvHostSub)
        // Reads the first run of digits that is directly followed by "kbps" in the host subtitle.
        fun kbps() = Regex("(\\d+)kbps").find(sub.text)!!.groupValues[1].toInt()
        fun check() = assertTrue(sub.text.toString(), kbps() in device.minBitrate / 1000..device.maxBitrate / 1000)

        // A clean network (pings answered at once) steps up to the top and no further
        waitUntil("top bitrate", Duration.ofMillis(200)) { check(); kbps() == device.maxBitrate / 1000 }
        // Loss reported by the viewer steps down to the floor, then the frame rate goes down too
        val fps = device.recommendedFrameRate
        waitUntil("floor and lower fps", Duration.ofMillis(200)) {
            // The relay forwards net_stats from a viewer to the host; it is sent again on every
            // check, so the loss keeps being reported until both conditions hold.
            viewer.send(JSONObject().put("t", "net_stats").put("loss", 0.5).put("recv", 20))
            check()
            kbps() == device.minBitrate / 1000 && !sub.text.contains("${fps}fps")
        }
    }
}
