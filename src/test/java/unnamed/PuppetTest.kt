/*
 * Tests the puppet mode, in which the program, switched on by environment variables, serves MCP
 * tools over HTTP on a loopback port. It also publishes a discovery file holding the URL, a token
 * and its process id in the profile's config folder. Each test builds a PuppetSession through
 * session(), whose injected hooks replace process-wide actions with recordings: shutdown hooks go
 * into hooks, and a halt counts down exited. The launch tests read the discovery file, talk to the
 * server with raw HTTP through post(), and always call shutdown in finally. Folder layout is
 * checked in child JVMs, and the settings parser is checked directly.
 */
package unnamed

import java.io.ByteArrayOutputStream
import java.net.Socket
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.time.InstantSource
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class PuppetTest {
    @TempDir
    lateinit var base: Path

    /**
     * The launch tests expect an ffmpeg at this path that passes the launch's checks, which the
     * failure test shows include its encoder list.
     */
    private val ffmpeg = "/usr/bin/ffmpeg"
    private val on = mapOf("DBSCHEMA_AI_PUPPET" to "true", "DBSCHEMA_AI_PUPPET_FFMPEG" to ffmpeg)
    /**
     * Counted down by the halt hook instead of halting the JVM, so a test can wait until app_exit
     * reaches the point where the program would end.
     */
    private val exited = CountDownLatch(1)
    /**
     * Shutdown hooks the session would register with the runtime; the tests run them by hand to
     * check the cleanup done at exit.
     */
    private val hooks = mutableListOf<Thread>()

    /** The program's own launch, less what a test JVM must not do: activate the process-wide puppet, setsid, halt. */
    private fun session(env: Map<String, String> = on, profile: ProfileLayout? = ProfileLayout("t"), args: List<String> = emptyList()) =
        PuppetSession(
            env, args, profile, base,
            PuppetProfileStore(base, { PuppetProfileStore.processStartInstant(it) }, InstantSource.system()),
            serverFactory = { request ->
                PuppetServerLauncher.start(request) { released, file ->
                    PuppetServerLauncher.cleanupAfterStart(released, file, haltJvm = { exited.countDown() })
                }
            },
            propertySetter = { _, _ -> },
            activateControl = {},
            detachConsole = { null },
            hookRegistrar = { hooks += it },
        )

    /**
     * Status code, raw header block and raw body of one HTTP response, as split by post.
     */
    private class Answer(val status: Int, val head: String, val body: String)

    /**
     * Writes the request by hand over a plain socket, so the Host and Authorization headers go out
     * exactly as given. A null token leaves Authorization out, and a null host uses the URL's host
     * and port.
     */
    private fun post(url: String, body: String, token: String?, host: String? = null): Answer {
        val uri = URI(url)
        Socket(uri.host, uri.port).use { socket ->
            val bytes = body.toByteArray()
            val request = buildString {
                append("POST ${uri.path} HTTP/1.1\r\nHost: ${host ?: "${uri.host}:${uri.port}"}\r\n")
                if (token != null) append("Authorization: Bearer $token\r\n")
                append("Content-Type: application/json\r\nAccept: application/json, text/event-stream\r\n")
                // Connection: close has the server close the socket after answering, which lets
                // the read below end at end of stream with the whole response.
                append("Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n")
            }
            socket.getOutputStream().apply { write(request.toByteArray()); write(bytes); flush() }
            val out = ByteArrayOutputStream().also { socket.getInputStream().copyTo(it) }.toString(Charsets.UTF_8)
            val head = out.substringBefore("\r\n\r\n")
            // The status is the second space-separated word of the status line, so "HTTP/1.1 401
            // Unauthorized" gives 401.
            return Answer(head.split(" ")[1].toInt(), head, out.substringAfter("\r\n\r\n"))
        }
    }

    @Test
    fun `the puppet starts, publishes its discovery file and removes it at exit`() {
        // launch returns null when the puppet is off, as the failure test shows; with it on, a
        // handle is expected.
        val handle = session().launch()!!
        try {
            // The discovery file lies in the profile's config folder under the base: profile "t"
            // gives profiles/t/config/puppet.json.
            val file = base.resolve("profiles/t/config/puppet.json")
            assertEquals(file, handle.discoveryFile)
            val discovery = Json.parseToJsonElement(Files.readString(file)).jsonObject
            assertEquals(handle.mcpUrl, discovery["url"]!!.jsonPrimitive.content)
            assertTrue(handle.mcpUrl.matches(Regex("http://127\\.0\\.0\\.1:\\d+/mcp")))
            assertEquals(22, discovery["token"]!!.jsonPrimitive.content.length)
            // The session runs inside the test JVM, so the published pid is this process's own.
            assertEquals(ProcessHandle.current().pid(), discovery["pid"]!!.jsonPrimitive.content.toLong())
            // A second instance on the same profile is refused.
            assertTrue(assertThrows<PuppetException> { session().launch() }.message!!.contains("already driven"))
            // single() also requires that the launch registered exactly one hook. Running it
            // stands in for JVM exit and must delete the discovery file.
            hooks.single().run()
            assertFalse(Files.exists(file))
        } finally {
            // Stops this launch's server even when an assertion failed, after the hook may already
            // have removed the file.
            handle.shutdown()
        }
    }

    @Test
    fun `tools answer over MCP with the token, app_exit ends the program, and the request checks hold`() {
        val handle = session().launch()!!
        try {
            // The token is read from the discovery file, the way an outside client finds it.
            val token = Json.parseToJsonElement(Files.readString(handle.discoveryFile)).jsonObject["token"]!!.jsonPrimitive.content
            val list = post(handle.mcpUrl, """{"jsonrpc":"2.0","id":1,"method":"tools/list"}""", token)
            assertEquals(200, list.status)
            assertTrue(list.body.contains("\"app_exit\"") && list.body.contains("What became of the instance"), list.body)

            // Without a token the answer is 401, and the response head points to the discovery
            // file that holds the token.
            val noToken = post(handle.mcpUrl, "{}", null)
            assertEquals(401, noToken.status)
            assertTrue(noToken.head.contains("the token is in the discovery file at ${handle.discoveryFile}"))
            // A space before the token makes the header "Bearer" followed by two spaces, and that
            // is refused too.
            assertEquals(401, post(handle.mcpUrl, "{}", " $token").status)
            // A valid token with a foreign Host header still gets 403, so the Host check is
            // separate from the token check.
            assertEquals(403, post(handle.mcpUrl, """{"jsonrpc":"2.0","id":1,"method":"tools/list"}""", token, host = "evil.example").status)

            // An argument of the wrong shape, why given as a number, comes back in the body as a
            // tool result with isError true.
            val call = post(handle.mcpUrl, """{"jsonrpc":"2.0","id":2,"method":"tools/call","params":{"name":"app_exit","arguments":{"why":1}}}""", token)
            assertTrue(call.body.contains("\"isError\":true") && call.body.contains("are invalid"), call.body)
            val exit = post(handle.mcpUrl, """{"jsonrpc":"2.0","id":3,"method":"tools/call","params":{"name":"app_exit"}}""", token)
            assertTrue(exit.body.contains("DbSchema is exiting"), exit.body)
            // The exit may follow the answer, so the test waits on the latch instead of checking
            // at once; the discovery file must be gone by then.
            assertTrue(exited.await(10, TimeUnit.SECONDS))
            assertFalse(Files.exists(handle.discoveryFile))
        } finally {
            handle.shutdown()
        }
    }

    @Test
    fun `invalid settings, a missing profile and a bad ffmpeg end the launch with the program's messages`() {
        // With the puppet switched off, launch gives null instead of failing.
        assertEquals(null, session(env = mapOf("DBSCHEMA_AI_PUPPET" to "false")).launch())
        // Local helper: launch must throw PuppetException, and its message is returned for the
        // checks below.
        fun failure(s: PuppetSession) = assertThrows<PuppetException> { s.launch() }.message!!
        // "yes" is not accepted for HEADLESS, and the message quotes the value that was given.
        assertTrue(failure(session(env = on + ("DBSCHEMA_AI_PUPPET_HEADLESS" to "yes"))).startsWith("DBSCHEMA_AI_PUPPET_HEADLESS is \"yes\""))
        assertTrue(failure(session(profile = null)).startsWith("DBSCHEMA_PROFILE is not set"))
        // Extra command-line arguments are refused, and the message quotes the first one.
        assertTrue(failure(session(args = listOf("-x"))).contains("first argument is \"-x\""))
        // A script that prints a libwebp encoder line but no libwebp_anim line, so it runs but
        // fails the encoder check.
        val notFfmpeg = Files.writeString(base.resolve("fake-ffmpeg"), "#!/bin/sh\necho 'V..... libwebp encoder'\n")
        // Made executable so that the launch gets as far as the script's output.
        notFfmpeg.toFile().setExecutable(true)
        assertTrue(failure(session(env = on + ("DBSCHEMA_AI_PUPPET_FFMPEG" to notFfmpeg.toString()))).contains("does not list the libwebp_anim encoder"))
        // The base folder stands for a path that exists but is not a regular file.
        assertTrue(failure(session(env = on + ("DBSCHEMA_AI_PUPPET_FFMPEG" to base.toString()))).contains("a directory or another special file"))
        assertTrue(failure(session(env = on + ("DBSCHEMA_AI_PUPPET_FFMPEG" to "/nowhere/ffmpeg.cmd"))).contains("where nothing exists"))
        // None of these failed launches left a shutdown hook behind.
        assertTrue(hooks.isEmpty())
    }

    /** The program's start in a JVM of its own with [profile] in its environment, refused: a puppet without ffmpeg. */
    private fun startIn(profile: String): String {
        // The child uses this JVM's own java binary and class path, so it loads the same program
        // classes.
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        // backend.home points the child's folders at the test's base, and the class run is
        // ProfileFolders below.
        val start = ProcessBuilder(java, "-Dbackend.home=$base", "-cp", System.getProperty("java.class.path"), ProfileFolders::class.java.name)
        // Dropping the ffmpeg variable makes the puppet launch in the child fail, so the child
        // exits instead of running the program; the test expects exit code 2.
        start.environment().apply { remove("DBSCHEMA_AI_PUPPET_FFMPEG"); put("DBSCHEMA_AI_PUPPET", "true"); put("DBSCHEMA_PROFILE", profile) }
        // stderr is merged into stdout so the assertion message shows all the child printed, and
        // reading to end of stream waits for its output to close.
        val process = start.redirectErrorStream(true).start()
        val out = process.inputStream.readAllBytes().decodeToString()
        assertEquals(2, process.waitFor(), out)
        return out
    }

    @Test
    fun `a named profile keeps the program's folders and log in its own folder, {MAIN} in the base`() {
        val p1 = base.resolve("profiles/p1")
        // Profile "p1" resolves under base/profiles/p1: the three printed folders are the folder
        // itself, its logs and its drivers folder.
        assertTrue(startIn("p1").startsWith("$p1\n${p1.resolve("logs")}\n${p1.resolve("drivers")}\n"))
        // The child creates its log in the profile's logs folder even though its start was
        // refused, and the base gets no logs folder.
        assertTrue(Files.exists(p1.resolve("logs/backend.json")))
        assertFalse(Files.exists(base.resolve("logs")))
        // The name {MAIN} maps the profile to the base folder itself.
        assertTrue(startIn("{MAIN}").startsWith("$base\n${base.resolve("logs")}\n${base.resolve("drivers")}\n"))
        assertTrue(Files.exists(base.resolve("logs/backend.json")))
    }

    @Test
    fun `the settings parser's rules`() {
        // The enabled environment plus the given pairs; a pair with an existing key replaces its
        // value.
        fun parse(vararg extra: Pair<String, String>) = PuppetConfigLoader.parse(on + extra)
        assertEquals(PuppetDisabled, PuppetConfigLoader.parse(emptyMap()))
        // A padded " false " still counts as disabled.
        assertEquals(PuppetDisabled, PuppetConfigLoader.parse(mapOf("DBSCHEMA_AI_PUPPET" to " false ")))
        // "TRUE" is invalid, not enabled, so case matters; "true" alone is invalid because no
        // ffmpeg path is given.
        assertTrue(PuppetConfigLoader.parse(mapOf("DBSCHEMA_AI_PUPPET" to "TRUE")) is InvalidSettings)
        assertTrue(PuppetConfigLoader.parse(mapOf("DBSCHEMA_AI_PUPPET" to "true")) is InvalidSettings)
        assertTrue(parse("DBSCHEMA_AI_PUPPET_FFMPEG" to "  ") is InvalidSettings)
        // Without HEADLESS or BIND, headless is true and there is no bind host or port.
        assertEquals(PuppetEnabled(PuppetSettings(Path.of(ffmpeg), true, null, null)), parse())
        // A bracketed IPv6 host loses its brackets: "[::1]:0" gives host "::1" and port 0.
        assertEquals(PuppetEnabled(PuppetSettings(Path.of(ffmpeg), false, "::1", 0)),
            parse("DBSCHEMA_AI_PUPPET_HEADLESS" to "false", "DBSCHEMA_AI_PUPPET_BIND" to "[::1]:0"))
        // 65535, the largest TCP port, is accepted.
        assertEquals(PuppetEnabled(PuppetSettings(Path.of(ffmpeg), true, "localhost", 65535)),
            parse("DBSCHEMA_AI_PUPPET_BIND" to "localhost:65535"))
        // Rejected: an unbracketed IPv6 address, an empty host or port, no port, empty or unclosed
        // brackets, a port out of range and a non-numeric port.
        for (bad in listOf("::1:0", ":80", "db:", "db", "[]:1", "[::1:1", "db:65536", "db:-1", "db:x"))
            assertTrue(parse("DBSCHEMA_AI_PUPPET_BIND" to bad) is InvalidSettings, bad)
    }
}

/** Run by [PuppetTest] in a JVM of its own: prints the program's folders, then starts the program. */
object ProfileFolders {
    @JvmStatic
    fun main(args: Array<String>) {
        // Printed before the program starts, so the parent sees the folders even though the start
        // is refused.
        println(listOf(AppPaths.settingsFolder(), AppPaths.logsFolder(), AppPaths.installDir()).joinToString("\n"))
        AppLauncher.main(args)
    }
}
