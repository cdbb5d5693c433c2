/*
 * Runs single git steps on a Git handle that the caller opens and closes: addTo stages
 * working-tree changes, commitTo commits what the index holds and may tag it, pushTo merges in the
 * fetched remote branch and then force-pushes the current branch with all tags, and cloneTo
 * creates a new local repository. Remote commands get their credentials through AuthorizationUtil
 * from the configuration. commitTo only sees staged changes, so the steps are meant to run as add,
 * then commit, then push.
 */
package com.zallador.tasks.impl;

import static com.zallador.tasks.util.constants.JGitConstants.GIT_FOLDER;

import com.zallador.tasks.configurations.AddCommitPushConfiguration;
import com.zallador.tasks.configurations.CloneConfiguration;
import com.zallador.tasks.exceptions.JGitTasksInternalException;
import com.zallador.tasks.security.AuthorizationUtil;
import com.zallador.tasks.util.GitFileStatus;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.AbortedByHookException;
import org.eclipse.jgit.api.errors.ConcurrentRefUpdateException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.api.errors.NoMessageException;
import org.eclipse.jgit.api.errors.UnmergedPathsException;
import org.eclipse.jgit.api.errors.WrongRepositoryStateException;
import org.eclipse.jgit.errors.NoWorkTreeException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.transport.RefSpec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Actions {

    private static final Logger LOG = LoggerFactory.getLogger(Actions.class);

    /**
     * Takes one status snapshot of the working tree and stages each listed path with its own
     * command; nothing is committed here.
     */
    public static void addTo(Git git) throws NoWorkTreeException, GitAPIException {
        Status status = git.status().call();

        // Tracked files deleted from the working tree go through rm, because add with a file
        // pattern does not stage removals by default.
        Set<String> deletedFiles = status.getMissing();
        for (String file : deletedFiles) {
            LOG.debug("Adding {} file to index {}", GitFileStatus.DELETED, file);
            git.rm().addFilepattern(file).call();
        }

        Set<String> modifiedFiles = status.getModified();
        for (String file : modifiedFiles) {
            LOG.debug("Adding {} file to index {}", GitFileStatus.MODIFIED, file);
            git.add().addFilepattern(file).call();
        }

        Set<String> addedFiles = status.getUntracked();
        for (String file : addedFiles) {
            LOG.debug("Adding {} file to index {}", GitFileStatus.ADDED, file);
            git.add().addFilepattern(file).call();
        }

        // The counts come from the snapshot taken before staging, not from the resulting index.
        LOG.debug("Added files:\n{} -> {}\n{} -> {}\n{} -> {}\n",
                GitFileStatus.ADDED, addedFiles.size(),
                GitFileStatus.MODIFIED, modifiedFiles.size(),
                GitFileStatus.DELETED, deletedFiles.size());
    }

    /**
     * Decides from the index compared with HEAD, so working-tree edits count only after addTo has
     * staged them; when the index matches HEAD neither a commit nor a tag is made.
     */
    public static void commitTo(final Git git, final AddCommitPushConfiguration config) throws GitAPIException,
            NoHeadException,
            NoMessageException,
            UnmergedPathsException,
            ConcurrentRefUpdateException,
            WrongRepositoryStateException,
            AbortedByHookException,
            IOException {

        Status anythingToCommit = git.status().call();
        // Added, removed and changed are the index-versus-HEAD sets; all three empty means a
        // commit would record no change.
        boolean nothingAdded = anythingToCommit.getAdded().size() == 0;
        boolean nothingRemoved = anythingToCommit.getRemoved().size() == 0;
        boolean nothingModified = anythingToCommit.getChanged().size() == 0;

        if (nothingAdded) {
            LOG.debug("No added files to index are found.");
        }
        if (nothingRemoved) {
            LOG.debug("No removed files from index are found.");
        }
        if (nothingModified) {
            LOG.debug("No modified files from index are found.");
        }

        if (nothingAdded && nothingRemoved && nothingModified) {
            LOG.debug("Skipping Commit command. Nothing to commit!");
        } else {
            String message = config.getCommitMessage();
            git.commit()
                    .setMessage(message).call();

            // A tag is made only after a commit and only for a non-empty name, and it points at
            // the new HEAD commit.
            final String tagName = config.getTagName();
            if (tagName != null && !tagName.isEmpty()) {
                git.tag()
                        .setName(tagName).call();
            }

            LOG.debug("Successfully called commit command with message: {}", message);
        }
    }

    /**
     * The push command is built first, but with no remote store configured nothing else happens:
     * no fetch and no push.
     */
    public static void pushTo(final Git git, final AddCommitPushConfiguration config) throws Exception {
        Path localStore = config.getLocalRepository();
        URI remoteStore = config.getRemoteStore();
        PushCommand pushCommand = AuthorizationUtil.createAuthorizedRemoteAccessCommand(git::push, config);

        if (remoteStore != null) {
            Actions.pullTo(git, config);

            // Short name of the checked-out branch; for master the refspec is
            // +refs/heads/master:refs/heads/master, and the leading plus lets the remote branch be
            // replaced even without a fast-forward.
            final String branch = git.getRepository().getBranch();
            List<RefSpec> allRefs = new ArrayList<>();
            allRefs.add(new RefSpec(String.format("+refs/heads/%s:refs/heads/%s", branch, branch)));
            // Every local tag is pushed, also forced, so a remote tag with the same name is moved
            // to the local target.
            allRefs.add(new RefSpec("+refs/tags/*:refs/tags/*"));
            pushCommand.setRefSpecs(allRefs);
            pushCommand.call();

            LOG.debug("Pushing from branch {} in folder {} to remote repository {}", git.getRepository().getBranch(), localStore, remoteStore);
        }
    }

    /**
     * The ours strategy keeps the local tree for every path, and squash stages the result without
     * creating a merge commit, so the later push relies on its forced refspec.
     */
    private static void pullTo(final Git git, final AddCommitPushConfiguration config) throws Exception {
        FetchCommand fetchCommand = AuthorizationUtil.createAuthorizedRemoteAccessCommand(git::fetch, config);
        fetchCommand.call();
        LOG.debug("Fetching from branch {} in folder {} to remote repository {}", git.getRepository().getBranch(), config.getLocalRepository(), config.getRemoteStore());

        Ref fetchHead = git.getRepository().findRef("FETCH_HEAD");

        MergeResult mergeResult = git.merge()
                .include(fetchHead)
                .setStrategy(MergeStrategy.OURS)
                .setSquash(true)
                .call();

        LOG.debug("Merging pulled and local changes for branch {} in folder {} has result: {}", git.getRepository().getBranch(), config.getLocalRepository(), mergeResult.getMergeStatus());

        // On failure the conflicting paths are logged, index and working tree are hard-reset to
        // HEAD, discarding uncommitted changes, and the thrown exception stops pushTo before it
        // pushes.
        if (!mergeResult.getMergeStatus().isSuccessful()) {
            mergeResult.getConflicts().forEach((key, value) -> LOG.warn("Conflicting file: {} ", key));
            git.reset().setMode(ResetCommand.ResetType.HARD).call();
            throw new JGitTasksInternalException(
                    String.format("Remote repository %s was updated! Local branch: %s is not up to date with the remote branch. " +
                                    "Merge with strategy [ours] was not possible." +
                                    "Invoke ant target [buildUploadAssets] again.",
                            config.getRemoteStore(), git.getRepository().getBranch()
                    ));
        }
    }

    /**
     * The git directory is localStore resolved against GIT_FOLDER; a null branch leaves the choice
     * to the clone command. localStore and remoteStore must be set, or resolve or toString throws.
     * The caller owns and closes the returned handle.
     */
    static Git cloneTo(CloneConfiguration config) throws Exception {
        Path localStore = config.getLocalRepository();
        URI remoteStore = config.getRemoteStore();
        String branch = config.getBranch();
        Path gitDir = localStore.resolve(GIT_FOLDER);

        return AuthorizationUtil.createAuthorizedRemoteAccessCommand(Git::cloneRepository, config)
                .setBranch(branch)
                .setDirectory(localStore.toFile())
                .setGitDir(gitDir.toFile())
                .setURI(remoteStore.toString())
                .call();
    }

}
