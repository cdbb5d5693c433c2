/*
 * Public entry points that each open a Git handle, through JGitRepositoryUtil or by cloning, run
 * Actions steps on it and pass the handle to closeGitRepository in a finally block, also when a
 * step fails. All but invokeJGitAdd log a failure and rethrow it wrapped in
 * JGitTasksInternalException. invokeAddCommitPush also creates or touches a command file in the
 * working tree before staging, so a new file goes into the same commit and push.
 */
package com.zallador.tasks.impl;

import com.zallador.tasks.configurations.AddCommitPushConfiguration;
import com.zallador.tasks.configurations.BasicConfiguration;
import com.zallador.tasks.configurations.CloneConfiguration;
import com.zallador.tasks.exceptions.JGitTasksInternalException;
import com.zallador.tasks.util.JGitRepositoryUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JGitTask {
    private static final Logger LOG = LoggerFactory.getLogger(JGitTask.class);

    //number of retries to be executed for the file command execution
    private static final int FILE_COMMAND_RETRIES = 5;

    /**
     * Neither checks config for null nor wraps failures, so checked exceptions propagate; git is
     * still null when opening fails and is passed to closeGitRepository as is.
     */
    public static void invokeJGitAdd(BasicConfiguration config) throws IOException, GitAPIException {
        Git git = null;

        try {
            git = JGitRepositoryUtil.getLocalRepository(config);

            Actions.addTo(git);
        } finally {
            JGitRepositoryUtil.closeGitRepository(git, config);
        }

    }

    public static void invokeJGitClone(CloneConfiguration config) {
        Objects.requireNonNull(config, "[config] parameter should not be null");

        Git git = null;
        try {
            // If cloning throws, git stays null and that null is what the finally block closes.
            git = Actions.cloneTo(config);
        } catch (Exception e) {
            LOG.error("JGIT exception occurred when performing inner cloning operation. BasicConfiguration is: {}", config, e);
            throw new JGitTasksInternalException(e);
        } finally {
            JGitRepositoryUtil.closeGitRepository(git, config);
        }
    }

    /**
     * The declared checked exceptions never escape: every exception is caught and rethrown
     * unchecked.
     */
    public static void invokeJGitCommit(AddCommitPushConfiguration config) throws IOException, GitAPIException {
        Objects.requireNonNull(config, "[config] parameter should not be null");
        Git git = null;

        try {
            git = JGitRepositoryUtil.getLocalRepository(config);
            Actions.commitTo(git, config);
        } catch (Exception e) {
            LOG.error(String.format("Exception occurred while executing jgit commit operation with configuration %s", config), e);
            throw new JGitTasksInternalException(e);
        } finally {
            JGitRepositoryUtil.closeGitRepository(git, config);
        }
    }

    public static void invokeJGitPush(AddCommitPushConfiguration config) {
        Objects.requireNonNull(config, "[config] parameter should not be null");
        Git git = null;

        try {
            git = JGitRepositoryUtil.getLocalRepository(config);
            Actions.pushTo(git, config);
        } catch (Exception e) {
            LOG.error(String.format("Exception occurred while executing jgit push operation with configuration %s", config), e);
            throw new JGitTasksInternalException(e);
        } finally {
            JGitRepositoryUtil.closeGitRepository(git, config);
        }
    }

    /**
     * The command file is written before addTo so a newly created one is staged and committed. Git
     * tracks content, so only touching an existing file adds nothing to commit.
     */
    public static void invokeAddCommitPush(AddCommitPushConfiguration config) {
        Objects.requireNonNull(config, "[config] parameter should not be null");
        Git git = null;

        try {
            git = JGitRepositoryUtil.getLocalRepository(config);
            processFileCommand(config);
            Actions.addTo(git);
            Actions.commitTo(git, config);
            Actions.pushTo(git, config);
        } catch (Exception exception) {
            // Only the message is logged here; the full cause travels inside the thrown exception.
            LOG.error(String.format("Exception occurred while executing invokeAddCommitPush operation with configuration %s \n%s",
                    config, exception.getMessage()));
            throw new JGitTasksInternalException(exception);
        } finally {
            JGitRepositoryUtil.closeGitRepository(git, config);
        }
    }

    /**
     * Creates (or updates) command file when associated property is set.
     *
     * @param config basic git configuration
     */
    private static void processFileCommand(AddCommitPushConfiguration config) {
        // getFileCommand maps an empty string to null, so an empty value means no file is written.
        String fileCommand = config.getFileCommand();
        if (fileCommand == null) {
            return;
        }

        // Example: local repository /tmp/repo, registry root . and command packagesync give
        // /tmp/repo/./command/packagesync.command, which normalize turns into
        // /tmp/repo/command/packagesync.command. An absolute registry root replaces the repository
        // path in resolve.
        Path fileCommandPath = config.getLocalRepository().resolve(Paths.get(config.getRegistryRoot(), AddCommitPushConfiguration.COMMAND_FOLDER_NAME, config.getFileCommandName())).normalize();
        LOG.debug("Processsing file {}", fileCommandPath);
        // Decided once before the loop; it also picks create or touch for the failure message.
        boolean shouldCreateFile = !Files.exists(fileCommandPath);
        boolean success = false;

        Path commandFolder = fileCommandPath.getParent();

        for (int i = 0; i < FILE_COMMAND_RETRIES; i++) {
            LOG.debug("Processing file : {}. Attempt {} of {}", fileCommandPath, i + 1, FILE_COMMAND_RETRIES);
            try {
                //creates command top level folder when first needed
                if (!Files.exists(commandFolder)) {
                    // createDirectory makes only the last level, so a missing registry root fails
                    // every attempt; a folder created elsewhere between check and call raises
                    // FileAlreadyExistsException, and the next attempt finds it.
                    Files.createDirectory(commandFolder);
                    LOG.debug("Command folder {} created", commandFolder);
                }

                //command file does not exist yet so it is created
                if (shouldCreateFile && !Files.exists(fileCommandPath)) {
                    // A file that another process has created meanwhile is touched instead.
                    Files.createFile(fileCommandPath);
                    LOG.debug("Command file {} created", fileCommandPath);
                    success = true;
                    break;
                }

                //command file already exists, update timestamp
                success = fileCommandPath.toFile().setLastModified(System.currentTimeMillis());
                LOG.debug("Command file timepstamp {} updated", fileCommandPath);
                // setLastModified reports failure by returning false rather than throwing, so only
                // true ends the loop.
                if (success) {
                    break;
                }

            } catch (IOException e) {
                // Failures are logged at debug level and retried at once, with no pause between
                // attempts.
                LOG.debug("Error occured", e);
            }

        }

        // Reached after all 5 attempts fail, e.g. "Unable to create file packagesync.command in 5
        // attempts."
        if (!success) {
            throw new IllegalStateException("Unable to " + (shouldCreateFile ? "create" : "touch") + " file " + fileCommandPath.getFileName() + " in " + FILE_COMMAND_RETRIES + " attempts.");
        }

    }
}
