/*
 * Drives ConfigUtils.initUploadState and ChannelEvent.onEvent under Robolectric and checks two
 * outputs: the SDK calls that sdkCalls gathers, in the text formats the AppLog stub writes, and
 * the two flag files that the draw leaves in the cache dir. NeverReport forces a failed draw. With
 * it the tests show that a stored miss blocks every event and that ignore_probability overrides
 * such a miss.
 */
package com.mibelix

import com.dalnotor.h5game.AppTestBase
import com.dalnotor.h5game.sdkCalls
import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.mibelix.channel.ChannelEvent
import com.mibelix.commanlib.ChannelConfigBean
import com.mibelix.commanlib.ChannelData
import com.mibelix.commanlib.ConfigUtils
import com.mibelix.commanlib.EVENT_KEY
import com.mibelix.commanlib.EventType
import com.mibelix.commanlib.ProbabilityBean
import com.mibelix.commanlib.appendNameValuePair
import java.io.File
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The channel's report draw and the routing of events to the Toutiao SDK. */
@RunWith(RobolectricTestRunner::class)
class ChannelTest : AppTestBase() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are the files where initUploadState keeps its draw, as the tests read them.
     * upload_flag holds "true" or "false" for the stored outcome. ignore_probability, once "true",
     * makes the draw succeed even over a stored miss.
     */
    private val uploadFlag = File(app.cacheDir, "upload_flag")
    private val ignoreProbability = File(app.cacheDir, "ignore_probability")

    /** A channel config whose report_percent no draw reaches, whatever the asset says. */
    @JsonAdapter(NeverReport.Adapter::class)
    class NeverReport : ProbabilityBean(-1) {
        // Skips the whole JSON value, so no field of the asset reaches the bean and the -1 given
        // to ProbabilityBean stays. write outputs nothing.
        class Adapter : TypeAdapter<NeverReport>() {
            override fun write(out: JsonWriter, value: NeverReport?) = Unit
            override fun read(reader: JsonReader) = NeverReport().also { reader.skipValue() }
        }
    }

    /**
     * Runs one report draw through initUploadState and returns its outcome. By default it reads
     * the real channel config asset into ChannelConfigBean.
     */
    private fun draw(cls: Class<out ProbabilityBean> = ChannelConfigBean::class.java, file: String = ConfigUtils.CHANNEL_CONFIG) =
        ConfigUtils.initUploadState(app, file, cls)

    /**
     * Sends the five events in the order the first test expects their SDK calls. The activity init
     * comes first, and it yields the start call.
     */
    private fun sendAllEvents() {
        ChannelEvent.onEvent(ChannelData.buildInitInActivity(app))
        ChannelEvent.onEvent(ChannelData.buildOnResumeData(app))
        ChannelEvent.onEvent(ChannelData.buildOnPauseData(app))
        ChannelEvent.onEvent(ChannelData.ON_REGISTER)
        ChannelEvent.onEvent(ChannelData.buildOnPayData(app, "6.50"))
    }

    @Test
    fun eachEventReachesTheSdkOnceTheChannelStarts() {
        // The expected list below holds only when isTencent is false, so that is checked first.
        assertFalse(ConfigUtils.isTencent(app))
        sendAllEvents()
        // Resume and pause log the context's simple class name, which is replaced here so the
        // expectation doesn't hang on that class. The price "6.50" comes back as amount=6.5
        // because purchase takes a Float.
        assertEquals(listOf("start com.dalnotor.h5gameupdate channel=toutiao", "resume H5Application", "pause H5Application",
            "register method=guest success=true", "purchase type= name= id= number=1 channel= currency=CNY success=true amount=6.5"),
            sdkCalls().map { it.replace(app.javaClass.simpleName, "H5Application") })
        // Starting the channel also stores a successful draw, so both files read "true"
        // afterwards.
        assertEquals("true", uploadFlag.readText())
        assertEquals("true", ignoreProbability.readText())
    }

    @Test
    fun eventsWithoutKeyOrAmountSendNothing() {
        ChannelEvent.onEvent(ChannelData.buildInitInActivity(app))
        ChannelEvent.onEvent(ChannelData(app, JSONObject().appendNameValuePair("on_purchase", "6")))
        ChannelEvent.onEvent(ChannelData.buildOnPayData(app, "6 yuan"))
        ChannelEvent.onEvent(ChannelData(app, JSONObject().appendNameValuePair(EVENT_KEY, EventType.INIT_IN_APP)))
        // Only the start call from the activity init is made. A pair without EVENT_KEY, an amount
        // of "6 yuan" and an INIT_IN_APP event add no SDK call.
        assertEquals(1, sdkCalls().size)
    }

    @Test
    fun aMissedDrawSticksAndKeepsTheSdkOut() {
        // NeverReport fails the draw. The miss is stored as "false", and ignore_probability stays
        // unwritten.
        assertFalse(draw(NeverReport::class.java))
        assertEquals("false", uploadFlag.readText())
        assertFalse(ignoreProbability.exists())
        // The stored miss holds even when the draw reads the real config.
        assertFalse(draw())
        sendAllEvents()
        // With that miss, none of the five events reaches the SDK, not even the start.
        assertTrue(sdkCalls().isEmpty())
    }

    @Test
    fun ignoreProbabilityWinsOverAStoredMiss() {
        uploadFlag.writeText("false")
        ignoreProbability.writeText("true")
        // A stored "false" together with ignore_probability "true" makes even NeverReport's draw
        // succeed.
        assertTrue(draw(NeverReport::class.java))
    }

    @Test
    fun noReadableConfigWritesNothing() {
        // An unreadable config fails the draw without writing either file, so the next draw from
        // the real asset is not held back by a stored miss.
        assertFalse(draw(file = "missing.json"))
        assertFalse(uploadFlag.exists() || ignoreProbability.exists())
        assertTrue(draw())
    }
}
