/*
 * Tests services around the main program: the start-up failure message, the update check and its
 * skips, and the exit coordinator. It also covers session-end logging and the session-log upload,
 * the thread dump, the JSON log fields, the exception hash, the recognised JavaFX defects, charset
 * detection and the console detach. Several tests read the program's JSON log file. logMark counts
 * its lines before an action, and logLinesAfter then polls the lines added after that mark for a
 * given text, because an appender may write later on another thread.
 */
package unnamed

import com.alravia.common.logging.log4j2_plugins.exception_hash_resolver.ExceptionHashCalculator
import com.install4j.api.update.UpdateSchedule
import com.install4j.api.update.UpdateScheduleRegistry
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.http.URLProtocol
import java.net.ServerSocket
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.Executors
import javafx.scene.Group
import javafx.scene.Scene
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.apache.logging.log4j.LogManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.website.WebsiteStandIn
import stubs.website.sessionLogFolder

class RuntimeServicesTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The program's JSON log in its logs folder; the tests only read it.
     */
    private val logFile: Path = AppPaths.logsFolder().resolve("backend.json")

    /** The JSON log lines written since [mark] lines, waiting a little for an appender on another thread. */
    private fun logLinesAfter(mark: Int, containing: String): List<String> {
        // Tries up to 100 times, 50 ms apart (about five seconds), rereading the whole file each
        // time. It returns the first non-empty match, or an empty list on timeout, which the
        // callers' single() then fails on.
        repeat(100) {
            val lines = Files.readAllLines(logFile).drop(mark).filter { containing in it }
            if (lines.isNotEmpty()) return lines
            Thread.sleep(50)
        }
        return emptyList()
    }

    /**
     * Marks the line count before an action; with no log file yet the mark is 0, so every later
     * line counts as new.
     */
    private fun logMark(): Int = if (Files.exists(logFile)) Files.readAllLines(logFile).size else 0

    @Test
    fun `the start-up failure message names the cause plainly where it can`() {
        // An EnvironmentVariableException gives its own message followed by advice to correct the
        // variable.
        assertTrue(buildStartupMessage("App", EnvironmentVariableException("HTTPS_PROXY is bad")).contains("HTTPS_PROXY is bad\n\nCorrect the environment variable"))
        // The glass frame is wrapped inside a RuntimeException below, so the message is derived
        // from the cause, not only from the outer exception.
        val noDisplay = UnsupportedOperationException("no display").apply {
            stackTrace = arrayOf(StackTraceElement("com.sun.glass.ui.Application", "run", "Application.java", 1))
        }
        assertTrue(buildStartupMessage("App", RuntimeException(noDisplay), "/jre").contains("no display to draw on") )
        // Any other failure gets a support contact plus the exception's class and message.
        val other = buildStartupMessage("App", IllegalStateException("boom"))
        assertTrue(other.contains("support@vendor.example") && other.contains("IllegalStateException: boom"))
    }

    @Test
    fun `the update check keeps its schedule and reports that no updater is installed`() {
        // Removing the stored schedule makes ensureUpdateSchedule start from nothing, after which
        // the schedule is on every start.
        Files.deleteIfExists(AppPaths.profileHome().resolve("update-schedule.properties"))
        StartupUpdateCheck.ensureUpdateSchedule()
        assertEquals(UpdateSchedule.ON_EVERY_START, UpdateScheduleRegistry.getUpdateSchedule())
        val mark = logMark()
        // No updater is installed here, so the check fails, and the failure is logged rather than
        // thrown.
        StartupUpdateCheck.checkForUpdate(skipForPuppet = false, skipForDevBuild = false, socksAuth = NoProxy.INSTANCE)
        assertTrue(logLinesAfter(mark, "the startup update check failed").single().contains("there is no installed application with the id 138"))
        // The check just made counts: a daily one is not due again, one on every start is.
        UpdateScheduleRegistry.setUpdateSchedule(UpdateSchedule.DAILY)
        assertFalse(UpdateScheduleRegistry.checkAndReset())
        UpdateScheduleRegistry.setUpdateSchedule(UpdateSchedule.ON_EVERY_START)
        assertTrue(UpdateScheduleRegistry.checkAndReset())
        UpdateScheduleRegistry.setUpdateSchedule(UpdateSchedule.NEVER)
        assertFalse(UpdateScheduleRegistry.checkAndReset())
    }

    @Test
    fun `the update check's skips come in order, and only a due check launches`() {
        // A SOCKS proxy blocks the check even without authentication.
        val socks = SocksProxy("proxy", 1080, NoAuth.INSTANCE, emptyList())
        val launched = mutableListOf<String>()
        // Counts calls to the due test, to show that the skips come before it.
        var asked = 0
        fun check(puppet: Boolean, dev: Boolean, auth: ProxySetting, due: Boolean) = StartupUpdateCheck.performCheck(
            puppet, dev, auth, { asked++; due }, { id, _ -> launched += id })
        // The order is puppet, then development build, then SOCKS proxy: with all three set, the
        // puppet skip wins.
        assertEquals(UpdateCheckResult.SKIPPED_PUPPET, check(true, true, socks, true))
        assertEquals(UpdateCheckResult.SKIPPED_DEV_BUILD, check(false, true, socks, true))
        assertEquals(UpdateCheckResult.SKIPPED_SOCKS_PROXY, check(false, false, socks, true))
        assertEquals(0, asked)
        assertEquals(UpdateCheckResult.SKIPPED_NOT_DUE, check(false, false, NoProxy.INSTANCE, false))
        // Only a due, unskipped check calls the launcher, and it calls it once.
        assertEquals(UpdateCheckResult.STARTED, check(false, false, NoProxy.INSTANCE, true))
        assertEquals(listOf("138"), launched)
        // launchUpdateWizard applies the same SOCKS skip before launching.
        assertEquals(UpdateCheckResult.SKIPPED_SOCKS_PROXY,
            StartupUpdateCheck.launchUpdateWizard(false, false, socks) { id, _ -> launched += id })

        // A refused exit falls back to the coordinator's exit; a failed request is not waited for.
        var fellBack = false
        // A refused exit request (false) runs the fallback.
        StartupUpdateCheck.exitOrFallBack({ false }, { fellBack = true })
        assertTrue(fellBack)
        // A request that throws gives REFUSED, not the FINISHED the wait function would return.
        assertEquals(ExitResult.REFUSED, StartupUpdateCheck.waitForExit({ error("no") }, { ExitResult.FINISHED }))
        // A coordinator whose close request is refused: requestExit gives false and awaiting times
        // out until exit() is called, after which awaitExit gives FINISHED.
        val coordinator = ExitCoordinator(closeRequest = { false }, platformExit = {})
        assertFalse(coordinator.requestExit())
        assertEquals(ExitResult.TIMED_OUT, coordinator.awaitExit(Duration.ofMillis(10)))
        coordinator.exit()
        assertEquals(ExitResult.FINISHED, coordinator.awaitExit(Duration.ofMillis(10)))
    }

    @Test
    fun `the session end is logged once and the session log goes to the web site`() {
        // A development build, whose web site is the stand-in on this machine (the requests go to its port below).
        System.setProperty("backend.development", "true")
        val port = ServerSocket(0).use { it.localPort }
        val site = WebsiteStandIn.start(port)
        val standIn = object : HttpClientFactory {
            val client = HttpClient(CIO) {
                install(createClientPlugin("toStandIn") {
                    onRequest { request, _ -> request.url.protocol = URLProtocol.HTTP; request.url.host = "127.0.0.1"; request.url.port = port }
                })
            }
            override fun httpClient() = client
        }
        val pool = Executors.newSingleThreadExecutor()
        try {
            val mark = logMark()
            // A session that started five seconds ago.
            val record = SessionRecord(java.time.Instant.now().minusSeconds(5))
            SessionEndNotifier.notifyEnd(record)
            // A second notice for the same record must not log the session end again.
            SessionEndNotifier.notifyEnd(record)
            assertEquals(1, logLinesAfter(mark, "Session end execution ${ExecutionId.value()}").size)

            val log = Files.writeString(dir.resolve("run.json"), "{\"message\":\"a line\"}\n")
            // The upload runs as a task on the single-thread pool, so awaitCompletion is what
            // makes the result visible to the check below.
            val uploader = SessionLogUploader(Duration.ofSeconds(9), { task -> pool.execute(task) },
                upload = { SessionLogUpload(standIn, log).send() })
            assertTrue(uploader.start())
            // A second start is refused once an upload has been started.
            assertFalse(uploader.start())
            uploader.awaitCompletion()
            assertEquals("{\"message\":\"a line\"}\n", Files.readString(sessionLogFolder.resolve("${ExecutionId.value()}.json")))
        } finally {
            pool.shutdown()
            standIn.client.close()
            site.stop(0, 1000)
        }
    }

    @Test
    fun `the thread dump goes to the log`() {
        val mark = logMark()
        // Creating a ThreadDumper is enough to log the dump as one JSON line, so quoted text
        // inside it appears with escaped quotes.
        FxTest.run { ThreadDumper(Scene(Group())) }
        val dump = logLinesAfter(mark, "thread dump of").single()
        assertTrue(dump.contains("JavaFX Application Thread") && dump.contains("\\\"thread dump\\\""), dump)
    }

    @Test
    fun `log events carry the build info and the exception hash`() {
        val mark = logMark()
        val failure = IllegalStateException("layout check")
        // An error logged with an exception must carry that exception's hash, the commit hash and
        // the build time as JSON fields.
        LogManager.getLogger("layout-test").error("with an exception", failure)
        val event = Json.parseToJsonElement(logLinesAfter(mark, "layout check").single()).jsonObject
        assertEquals(ExceptionHashCalculator.calculate(failure), event["exceptionHash"]!!.jsonPrimitive.content)
        assertEquals(AppContext.buildInfo.gitHash, event["commitHash"]!!.jsonPrimitive.content)
        assertEquals(AppContext.buildInfo.buildTime.toString(), event["buildTimestampUtc"]!!.jsonPrimitive.content)
    }

    private fun failure(vararg frames: String, cause: Throwable? = null) = (if (cause == null) RuntimeException("x") else RuntimeException("x", cause)).apply {
        stackTrace = frames.map { StackTraceElement(it.substringBeforeLast('.'), it.substringAfterLast('.'), "F.java", it.length) }.toTypedArray()
    }

    @Test
    fun `the exception hash is stable, leaves out framework frames, and survives cycles`() {
        val base = ExceptionHashCalculator.calculate(failure("com.app.Service.save", "com.app.Main.main"))
        // Line numbers and messages do not count, the frames and their order do.
        assertEquals(base, ExceptionHashCalculator.calculate(failure("com.app.Service.save", "com.app.Main.main").apply {
            stackTrace = stackTrace.map { StackTraceElement(it.className, it.methodName, it.fileName, 999) }.toTypedArray()
        }))
        // Reversing the frames changes the hash.
        assertNotEquals(base, ExceptionHashCalculator.calculate(failure("com.app.Main.main", "com.app.Service.save")))
        // Patterns that name a method match class and method name.
        assertEquals(base, ExceptionHashCalculator.calculate(failure("com.app.Service.save", "java.lang.reflect.Method.invoke",
            "java.util.concurrent.ThreadPoolExecutor.runWorker", "com.app.Main.main", "java.lang.Thread.run")))
        // Thread.runWith is kept, since a pattern naming Thread.run does not match another method
        // of that class.
        assertNotEquals(base, ExceptionHashCalculator.calculate(failure("com.app.Service.save", "java.lang.Thread.runWith", "com.app.Main.main")))
        // A cause's frames count toward the hash.
        assertNotEquals(base, ExceptionHashCalculator.calculate(failure("com.app.Service.save", "com.app.Main.main", cause = failure("com.app.Db.query"))))

        // A cause chain and a suppressed chain that loop back end the walk instead of overflowing the stack.
        val a = failure("com.app.A.run")
        val b = failure("com.app.B.run", cause = a)
        // initCause closes the loop a → b → a, and the suppressed lists make b and c refer to each
        // other as well.
        a.initCause(b)
        val c = failure("com.app.C.run")
        c.addSuppressed(b)
        b.addSuppressed(c)
        // The walk over the looping chain ends and gives the same hash each time.
        assertEquals(ExceptionHashCalculator.calculate(b), ExceptionHashCalculator.calculate(b))
        // Starting from a instead of b gives another hash.
        assertNotEquals(ExceptionHashCalculator.calculate(b), ExceptionHashCalculator.calculate(a))
    }

    /**
     * Builds a throwable whose top frame is className.method, with one frame of method "x" for
     * each class in below.
     */
    private fun defect(e: Throwable, className: String, method: String, vararg below: String): Throwable = e.apply {
        stackTrace = (listOf(StackTraceElement(className, method, null, 1)) + below.map { StackTraceElement(it, "x", null, 1) }).toTypedArray()
    }

    @Test
    fun `known JavaFX defects are recognised, and nothing else`() {
        val reporter = JavaFxDefectReporter()
        // A NullPointerException from TextInputControl.undo is recognised every time it occurs,
        // not only the first time.
        assertTrue(reporter.report(defect(NullPointerException(), "javafx.scene.control.TextInputControl", "undo")))
        assertTrue(reporter.report(defect(NullPointerException(), "javafx.scene.control.TextInputControl", "undo")))
        assertFalse(reporter.report(defect(NullPointerException(), "javafx.scene.control.TextInputControl", "copy")))
        // The touch-point case needs exactly RuntimeException, the message and JavaFX's Scene
        // class. IllegalStateException, though a subclass, is not enough, and neither is a Scene
        // class in another package.
        assertTrue(reporter.report(defect(RuntimeException("Wrong number of touch points reported"), "javafx.scene.Scene", "process")))
        assertFalse(reporter.report(defect(IllegalStateException("Wrong number of touch points reported"), "javafx.scene.Scene", "process")))
        assertFalse(reporter.report(defect(RuntimeException("Wrong number of touch points reported"), "com.app.Scene", "process")))
        assertTrue(reporter.report(defect(ArrayIndexOutOfBoundsException(), "com.sun.glass.ui.mac.MacAccessible", "accessibilityArrayAttributeValues")))
        val anchor = "com.sun.javafx.scene.control.ReadOnlyUnbackedObservableList"
        // This case needs a ListViewBehavior frame below subList; another caller is not
        // recognised.
        assertTrue(reporter.report(defect(IndexOutOfBoundsException(), anchor, "subList", "com.sun.javafx.scene.control.behavior.ListViewBehavior")))
        assertFalse(reporter.report(defect(IndexOutOfBoundsException(), anchor, "subList", "com.app.Other")))
        // An empty stack gives false instead of an error.
        assertFalse(reporter.report(NullPointerException().apply { stackTrace = emptyArray() }))
    }

    @Test
    fun `charset detection and the console detach`() {
        // Writes the bytes to a file named after their count, then detects its charset.
        fun detect(bytes: ByteArray) = CharsetDetector.detectCharset(Files.write(dir.resolve("f${bytes.size}"), bytes))
        assertEquals(StandardCharsets.UTF_8, detect("plain ascii text".toByteArray()))
        // An empty file counts as UTF-8.
        assertEquals(StandardCharsets.UTF_8, detect(ByteArray(0)))
        assertEquals(StandardCharsets.UTF_8, detect("Grüße aus Köln, naïve café, ß and ü twice: Müller".toByteArray(StandardCharsets.UTF_8)))
        // The FF FE byte order mark selects UTF-16LE.
        assertEquals(StandardCharsets.UTF_16LE, detect(byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + "text".toByteArray(StandardCharsets.UTF_16LE)))
        // A missing file falls back to UTF-8 instead of throwing.
        assertEquals(StandardCharsets.UTF_8, CharsetDetector.detectCharset(dir.resolve("missing")))
        // On this system the detach reaches setsid, whose own result does not count.
        assertNull(DetachProcessRef(ConsoleDetacher)())
    }
}
