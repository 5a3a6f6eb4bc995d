/*
 * Builds a bare origin and an author repository with JGit in a temp folder, then checks clone,
 * fetch and history of the Git dialogs in one sequence. saveModel turns DDL into a saved project
 * file, so each commit holds a real model. Tasks run on plain threads and their results are read
 * with a 20-second limit. waitFor polls the JavaFX thread for the windows the tasks open. A local
 * HTTP server answers every request with 401, so the fetch has to ask for credentials.
 */
package unnamed

import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.schema.store.ProjectWriter
import com.alravia.dbschema.sql.parser.DDLParser
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.DialogPane
import javafx.scene.control.PasswordField
import javafx.scene.control.TextField
import javafx.stage.Window
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Clone, fetch of incoming commits and the model file's history, against a local bare repository as origin. */
class GitJobsTest {
    @TempDir
    lateinit var dir: File

    private fun saveModel(file: File, sql: String) {
        val project = Project("shop", "PostgreSQL")
        DDLParser(project).splitAndParse(sql)
        ProjectWriter(project).save(file)
    }

    private fun commit(git: Git, file: File, sql: String, message: String) {
        saveModel(file, sql)
        git.add().addFilepattern(file.name).call()
        // Signing is turned off for this commit whatever the Git config asks for.
        git.commit().setMessage(message).setAuthor("Ann", "ann@example.org").setSign(false).call()
    }

    private fun <T> waitFor(probe: () -> T?): T {
        for (i in 1..300) { FxTest.run(probe)?.let { return it }; Thread.sleep(50) }
        throw AssertionError("timed out")
    }

    @Test
    fun cloneFetchIncomingAndModelHistory() {
        val origin = File(dir, "origin.git")
        // The origin is bare, so the push to its main branch is accepted.
        Git.init().setBare(true).setDirectory(origin).setInitialBranch("main").call().close()
        val authorDir = File(dir, "author")
        val author = Git.init().setDirectory(authorDir).setInitialBranch("main").call()
        val authorFile = File(authorDir, "shop.dbs")
        commit(author, authorFile, "CREATE TABLE customer (id int PRIMARY KEY);", "customers")
        // The second commit adds a column and an orders table and the third drops customer, so all
        // three revisions differ.
        commit(author, authorFile, "CREATE TABLE customer (id int PRIMARY KEY, name varchar(40));\nCREATE TABLE orders (id int);", "orders")
        author.push().setRemote(origin.toURI().toString()).add("main").call()

        // clone through the dialog of the gitClone action
        val mine = File(dir, "mine")
        FxTest.run { GitCloneDialog(null as Window?).clone(origin.toURI().toString(), mine) }
        val myProject = Project("shop", "PostgreSQL").also { it.file = File(mine, "shop.dbs") }
        val repository = GitRepository.forProject(myProject)!!
        // The model path is relative to the clone's working tree.
        assertEquals("shop.dbs", repository.modelPath())

        // This commit is pushed after the clone, so the fetch should report it as the one incoming
        // commit.
        commit(author, authorFile, "CREATE TABLE orders (id int);", "customers dropped")
        author.push().setRemote(origin.toURI().toString()).add("main").call()

        val dialog = FxTest.run { GitDialog(null, repository) }
        val fetch = dialog.fetchTask
        Thread(fetch).start()
        fetch.get(20, TimeUnit.SECONDS)
        // The empty run waits until everything the task posted to the JavaFX thread before it has
        // run, so the dialog's fields are up to date.
        FxTest.run { }
        assertEquals(listOf("customers dropped"), dialog.incomingCommits.map { it.shortMessage })
        assertNotNull(dialog.lastFetchTime)
        assertTrue(FxTest.run { dialog.statusLabel.text }.startsWith("1 incoming commits"))

        // a remote that asks for credentials: the dialog asks for them, and OK fetches again with them
        val authorizations = java.util.concurrent.CopyOnWriteArrayList<String>()
        // Port 0 picks a free port; every request gets a Basic challenge, and any Authorization
        // header sent is recorded.
        val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.requestHeaders.getFirst("Authorization")?.let { authorizations.add(it) }
            exchange.responseHeaders.add("WWW-Authenticate", "Basic realm=\"git\"")
            exchange.sendResponseHeaders(401, -1)
            exchange.close()
        }
        server.start()
        val remote = "http://127.0.0.1:${server.address.port}/shop.git"
        // Pointing origin at the server and saving the config makes the next fetch go there.
        repository.git.repository.config.apply { setString("remote", "origin", "url", remote); save() }
        Thread(dialog.fetchTask).start()
        val access = waitFor { Window.getWindows().mapNotNull { it.scene?.root as? DialogPane }.firstOrNull { it.lookup("#userField") != null } }
        FxTest.run {
            (access.lookup("#userField") as TextField).text = "ann"
            (access.lookup(".password-field") as PasswordField).text = "secret"
            (access.lookupButton(ButtonType.OK) as Button).fire()
        }
        waitFor { authorizations.firstOrNull() }
        // The second fetch sends Basic with the base64 of "user:password" as typed in the dialog.
        assertEquals("Basic " + java.util.Base64.getEncoder().encodeToString("ann:secret".toByteArray()), authorizations.first())
        server.stop(0)
        FxTest.run { Window.getWindows().filterIsInstance<javafx.stage.Stage>().filter { it.scene?.root is DialogPane }.forEach { it.close() } }

        // history of the author's model file: newest first, each against the one before, the first against nothing
        val history = RevisionHistoryTask(FxTest.run { GitDialog(null, GitRepository(author, authorFile)) })
        Thread(history).start()
        val revisions = history.get(20, TimeUnit.SECONDS)
        assertEquals(listOf("customers dropped", "orders", "customers"), revisions.map { it.first.shortMessage })
        // Entries pair a commit with its diff, newest first; the newest diff text mentions the
        // dropped customer table.
        val dropped = revisions[0].second.toString(0)
        assertTrue(dropped.contains("customer"), dropped)
        // The oldest commit is compared against nothing, so its whole model counts as differences.
        assertTrue(revisions[2].second.diffCount > 0)
        FxTest.run { Window.getWindows().filterIsInstance<javafx.stage.Stage>().forEach { it.close() } }
        author.close()
        Files.exists(mine.toPath().resolve(".git"))
    }
}
