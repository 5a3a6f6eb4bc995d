/*
 * Classifies ref names by prefix, checks whether a local branch exists through JGit, and
 * recognises transport failures under either of JGit's two exception types.
 */
package unnamed

import java.time.format.DateTimeFormatter
import java.util.stream.Collectors

import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.errors.TransportException
import org.eclipse.jgit.lib.Ref

object GitBranchUtils {
    fun dateFormatter(): DateTimeFormatter = GitDialog.dateFormatter

    fun isLocalBranch(name: String): Boolean = name.startsWith("refs/heads/")

    fun isRemoteBranch(name: String): Boolean = name.startsWith("refs/remotes/")

    /**
     * Expects a short name such as "main", because each listed ref has refs/heads/ stripped before
     * the comparison, so a full ref name never matches.
     */
    fun hasBranch(name: String, git: Git): Boolean {
        return git.branchList().call().stream()
            .map { ref -> ref.toBranchName() }
            .collect(Collectors.toSet())
            .contains(name)
    }

    // JGit reports connection problems through two unrelated exception types.
    fun isTransportException(e: Throwable): Boolean {
        return e is TransportException || e is org.eclipse.jgit.errors.TransportException
    }

    private fun Ref.toBranchName(): String = name.removePrefix("refs/heads/")
}
