package unnamed

import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.schema.store.ProjectLoader
import java.io.File
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.transport.CredentialsProvider
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider
import org.eclipse.jgit.treewalk.TreeWalk

/** The git repository holding a model file: its history, tags and the remote `origin`. */
class GitRepository(val git: Git, private val modelFile: File) {

    /** The model file's path inside the work tree, with '/' separators. */
    fun modelPath(): String =
        git.repository.workTree.toPath().toRealPath().relativize(modelFile.toPath().toRealPath()).joinToString("/")

    fun tags(): List<String> = git.tagList().call().map { it.name.removePrefix("refs/tags/") }

    /** The commits touching [path], newest first: of the current branch, or of every branch when [all]. */
    fun commits(path: String, all: Boolean): List<RevCommit> {
        if (git.repository.resolve("HEAD") == null) return emptyList()
        val log = git.log().addPath(path)
        if (all) log.all()
        return log.call().toList()
    }

    fun resolve(revision: String): ObjectId =
        git.repository.resolve(revision) ?: throw IllegalArgumentException("Unknown revision $revision")

    fun parseCommit(id: ObjectId): RevCommit = git.repository.parseCommit(id)

    /** The project stored at [path] in [commit]; null when the commit has no such file. */
    fun loadProject(path: String, commit: RevCommit): Project? {
        val repository = git.repository
        val walk = TreeWalk.forPath(repository, path, commit.tree) ?: return null
        walk.use {
            repository.open(it.getObjectId(0)).openStream().use { stream -> return ProjectLoader().parse(stream) }
        }
    }

    /** The URL of `origin`. */
    fun remote(): String = git.repository.config.getString("remote", "origin", "url") ?: "origin"

    fun fetch() {
        git.fetch().setRemote("origin").setCredentialsProvider(credentialsFor(remote())).call()
    }

    /** The commits of `origin/<branch>` that the current branch lacks, newest first. */
    fun incomingCommits(): List<RevCommit> {
        val repository = git.repository
        val remoteHead = repository.resolve("refs/remotes/origin/" + repository.branch) ?: return emptyList()
        val log = git.log().add(remoteHead)
        repository.resolve("HEAD")?.let { log.not(it) }
        return log.call().toList()
    }

    companion object {
        private val credentials = HashMap<String, CredentialsProvider>()

        /** Kept for the session, per remote URL (see [RemoteAccessDialog]). */
        fun setCredentials(remote: String, user: String, password: String) {
            credentials[remote] = UsernamePasswordCredentialsProvider(user, password)
        }

        fun credentialsFor(remote: String): CredentialsProvider? = credentials[remote]

        /** The repository whose work tree holds the project's file; null for an unsaved project or none. */
        fun forProject(project: Project): GitRepository? {
            val file = project.getFile() ?: return null
            val builder = FileRepositoryBuilder().findGitDir(file.absoluteFile.parentFile)
            if (builder.gitDir == null) return null
            return GitRepository(Git(builder.build()), file)
        }
    }
}
