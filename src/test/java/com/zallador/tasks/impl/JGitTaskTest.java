/*
 * Tests each JGitTask job (clone, add, commit, push and the combined add-commit-push) against a
 * bare repository in a temporary folder, reached through its file URI, so no login is involved.
 * makeRemote rebuilds that remote before every test. Each test clones it with cloneRemote, changes
 * files, runs a job with a configuration from config, and then inspects the clone or the remote
 * with JGit directly.
 */
package com.zallador.tasks.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zallador.tasks.configurations.AddCommitPushConfiguration;
import com.zallador.tasks.configurations.CloneConfiguration;
import com.zallador.tasks.exceptions.JGitTasksInternalException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each job of JGitTask against a bare repository reached by its file:// URI.
 */
public class JGitTaskTest {

    /**
     * TemporaryFolder gives each test fresh folders and deletes them afterwards, so every test
     * works on its own copy of the remote.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File remote;

    @Before
    public void makeRemote() throws Exception {
        // a.txt and b.txt on master, d.txt on develop as well
        File seed = tmp.newFolder("seed");
        try (Git git = Git.init().setDirectory(seed).call()) {
            write(seed.toPath().resolve("a.txt"), "a");
            write(seed.toPath().resolve("b.txt"), "b");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("initial").call();
            // develop branches after the first commit, so it holds a.txt, b.txt and d.txt while
            // master keeps only a.txt and b.txt.
            git.checkout().setCreateBranch(true).setName("develop").call();
            write(seed.toPath().resolve("d.txt"), "d");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("develop").call();
            // Switching back leaves HEAD on master, and the bare clone copies that HEAD; this is
            // why a clone with a blank branch name is expected to land on master.
            git.checkout().setName("master").call();
        }
        remote = tmp.newFolder("remote.git");
        // The remote is bare so that pushes to master are accepted, since git refuses by default a
        // push into the checked-out branch of a non-bare repository.
        Git.cloneRepository().setBare(true).setURI(seed.toURI().toString()).setDirectory(remote).call().close();
    }

    @Test
    public void cloneGivesTheNamedBranchOrTheRemoteDefault() throws Exception {
        Path develop = cloneRemote("develop");
        assertTrue(Files.exists(develop.resolve("d.txt")));
        try (Git git = Git.open(develop.toFile())) {
            assertEquals("develop", git.getRepository().getBranch());
        }

        // A branch name of one space counts as blank, so the clone is expected to follow the
        // remote HEAD (master), and d.txt from develop is absent.
        Path blank = cloneRemote(" ");
        assertTrue(Files.exists(blank.resolve("a.txt")));
        assertFalse(Files.exists(blank.resolve("d.txt")));
        try (Git git = Git.open(blank.toFile())) {
            assertEquals("master", git.getRepository().getBranch());
        }
    }

    @Test
    public void addStagesNewChangedAndDeletedFiles() throws Exception {
        Path local = cloneRemote("master");
        write(local.resolve("c.txt"), "c");
        write(local.resolve("a.txt"), "changed");
        Files.delete(local.resolve("b.txt"));

        // One add run is expected to stage all three kinds of change together: the new c.txt, the
        // edited a.txt and the deleted b.txt.
        JGitTask.invokeJGitAdd(config(local, null, null));

        try (Git git = Git.open(local.toFile())) {
            Status status = git.status().call();
            assertEquals(Collections.singleton("c.txt"), status.getAdded());
            assertEquals(Collections.singleton("a.txt"), status.getChanged());
            assertEquals(Collections.singleton("b.txt"), status.getRemoved());
            assertTrue(status.getUntracked().isEmpty() && status.getModified().isEmpty() && status.getMissing().isEmpty());
        }
    }

    @Test
    public void commitMakesCommitAndTagOnlyWhenTheIndexHoldsSomethingNew() throws Exception {
        Path local = cloneRemote("master");
        try (Git git = Git.open(local.toFile())) {
            RevCommit initial = git.log().call().iterator().next();

            // With nothing new in the index, the commit job is expected to leave HEAD where it was
            // and to create no tag v0, so a tag always sits on a fresh commit.
            JGitTask.invokeJGitCommit(config(local, "nothing", "v0"));
            assertEquals(initial, git.log().call().iterator().next());
            assertNull(git.getRepository().resolve("refs/tags/v0"));

            write(local.resolve("c.txt"), "c");
            git.add().addFilepattern("c.txt").call();
            JGitTask.invokeJGitCommit(config(local, "add c", "v1"));
            RevCommit head = git.log().call().iterator().next();
            assertEquals("add c", head.getFullMessage());
            // v1^{commit} peels the tag to its commit, so the check holds whether the tag is
            // lightweight or annotated.
            assertEquals(head, git.getRepository().resolve("v1^{commit}"));

            // a change to a tracked file alone, staged by the add job
            write(local.resolve("a.txt"), "changed");
            // This time the add job does the staging, which covers an edit to a tracked file with
            // no new file beside it.
            JGitTask.invokeJGitAdd(config(local, null, null));
            JGitTask.invokeJGitCommit(config(local, "modify a", "v2"));
            head = git.log().call().iterator().next();
            assertEquals("modify a", head.getFullMessage());
            assertEquals(head, git.getRepository().resolve("v2^{commit}"));
        }
    }

    @Test
    public void pushSendsTheBranchAndTheTags() throws Exception {
        Path local = cloneRemote("master");
        write(local.resolve("c.txt"), "c");
        JGitTask.invokeJGitAdd(config(local, null, null));
        JGitTask.invokeJGitCommit(config(local, "add c", "v1"));

        // Push is expected to send both master and the tag v1 made just before; the checks read
        // both refs straight from the bare remote.
        JGitTask.invokeJGitPush(config(local, null, null));

        try (Git git = Git.open(local.toFile()); Repository remoteRepo = Git.open(remote).getRepository()) {
            RevCommit head = git.log().call().iterator().next();
            assertEquals(head, remoteRepo.resolve("refs/heads/master"));
            assertEquals(head, remoteRepo.resolve("v1^{commit}"));
        }
    }

    @Test
    public void addCommitPushCreatesThenTouchesTheCommandFile() throws Exception {
        Path local = cloneRemote("master");
        AddCommitPushConfiguration config = config(local, "sync", "v1");
        // With fileCommand packagesync, the job is expected to create command/packagesync.command,
        // commit it with the message sync, tag the commit v1 and push all of it.
        config.setFileCommand("packagesync");

        JGitTask.invokeAddCommitPush(config);

        Path command = local.resolve("command/packagesync.command");
        assertTrue(Files.exists(command));
        try (Repository remoteRepo = Git.open(remote).getRepository()) {
            assertNotNull(TreeWalk.forPath(remoteRepo, "command/packagesync.command",
                    remoteRepo.parseCommit(remoteRepo.resolve("refs/heads/master")).getTree()));
            assertEquals("sync", remoteRepo.parseCommit(remoteRepo.resolve("v1^{commit}")).getFullMessage());
        }

        // Setting the modification time to 0 (the epoch) lets the second run prove the file was
        // touched, since any time it writes is above 0. The tag is cleared so that no second v1 is
        // requested.
        assertTrue(command.toFile().setLastModified(0));
        config.setTagName(null);
        JGitTask.invokeAddCommitPush(config);
        assertTrue(command.toFile().lastModified() > 0);

        // A registry root that names no existing folder must make the job fail, with
        // JGitTasksInternalException wrapping an IllegalStateException.
        config.setRegistryRoot("missing");
        try {
            JGitTask.invokeAddCommitPush(config);
            fail("a registry root that does not exist must fail");
        } catch (JGitTasksInternalException expected) {
            assertTrue(expected.getCause() instanceof IllegalStateException);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void addRefusesAFolderThatIsNotAGitRepository() throws Exception {
        // A new, empty temporary folder holds no repository, and the add job must refuse it with
        // IllegalArgumentException.
        JGitTask.invokeJGitAdd(config(tmp.newFolder().toPath(), null, null));
    }

    private Path cloneRemote(String branch) throws Exception {
        Path local = tmp.newFolder().toPath();
        CloneConfiguration config = new CloneConfiguration();
        config.setRemoteStore(remote.toURI());
        config.setLocalRepository(local);
        config.setBranch(branch);
        JGitTask.invokeJGitClone(config);
        return local;
    }

    /**
     * Message and tag are set exactly as given, null included, so the add and push tests can pass
     * null for both.
     */
    private AddCommitPushConfiguration config(Path local, String message, String tag) {
        AddCommitPushConfiguration config = new AddCommitPushConfiguration();
        config.setRemoteStore(remote.toURI());
        config.setLocalRepository(local);
        config.setCommitMessage(message);
        config.setTagName(tag);
        return config;
    }

    private static void write(Path file, String text) throws Exception {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
