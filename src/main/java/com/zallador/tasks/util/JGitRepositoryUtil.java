package com.zallador.tasks.util;

import static com.zallador.tasks.util.constants.JGitConstants.GIT_FOLDER;

import com.zallador.tasks.configurations.BasicConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.util.FS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for manipulation of the local repository.
 */
public class JGitRepositoryUtil {

    private static Logger logger = LoggerFactory.getLogger(JGitRepositoryUtil.class);

    /**
     * Open a git repository from existing local repository folder.
     * 
     * @param config configuration holding the local repository path.
     * @return opened git repository instance
     * @throws IOException
     */
    public static Git getLocalRepository(BasicConfiguration config) throws IOException {
        Path source = config.getLocalRepository();

        // Only a .git folder directly under the configured path is accepted; a parent or bare
        // repository fails this check.
        if (!RepositoryCache.FileKey.isGitRepository(new File(source.toFile(), GIT_FOLDER), FS.DETECTED)) {
            throw new IllegalArgumentException(
                    "Specified path (" + source.toAbsolutePath() + ") is not a git repository.");
        }

        // readEnvironment lets git environment variables influence which repository is built.
        Repository repo = new FileRepositoryBuilder().readEnvironment().findGitDir(source.toFile()).build();

        if (repo == null) {
            throw new IllegalStateException(String.format("Cannot get the git repository at location {%s}", source));
        }

        // The caller owns this instance and should release it through closeGitRepository.
        Git gitRepo = new Git(repo);

        // Logs the resolved .git directory, which may differ from the configured path.
        logger.debug("Opening git repository at: {}", repo.getDirectory().getAbsolutePath());

        return gitRepo;
    }

    /**
     * Close connection to the local repository.
     * 
     * @param git git store for closure
     * @param configuration containing the repository path
     */
    public static void closeGitRepository(Git git, BasicConfiguration configuration) {
        Path location = configuration.getLocalRepository();
        logger.debug("Closing git repository in {} ...", location.toAbsolutePath());
        if (git != null) {
            // Only the repository is closed; a null instance is logged as an error rather than
            // thrown.
            git.getRepository().close();
            logger.debug("Git repository in {} is closed!", location.toAbsolutePath());
        } else {
            logger.error("Cannot close git repository in {}. Git repository instance is null", location.toAbsolutePath());
        }
    }
}
