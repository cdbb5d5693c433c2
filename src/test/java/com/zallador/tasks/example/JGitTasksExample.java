/*
 * Reads repository and login settings from system properties and uses them to bring a local
 * working copy in line with a remote store. main clones the remote only when the folder named by
 * GIT_FOLDER is missing from the local store, so later runs skip straight to the add-commit-push
 * job. setConnection fills the remote, local path and login fields that both configurations share,
 * and passes any unset property on as null.
 */
package com.zallador.tasks.example;

import static com.zallador.tasks.util.constants.JGitConstants.BRANCH;
import static com.zallador.tasks.util.constants.JGitConstants.GIT_FOLDER;
import static com.zallador.tasks.util.constants.JGitConstants.KNOWN_HOSTS;
import static com.zallador.tasks.util.constants.JGitConstants.LOCAL_STORE;
import static com.zallador.tasks.util.constants.JGitConstants.MESSAGE;
import static com.zallador.tasks.util.constants.JGitConstants.PASSWORD;
import static com.zallador.tasks.util.constants.JGitConstants.PRIVATE_KEY;
import static com.zallador.tasks.util.constants.JGitConstants.PRIVATE_KEY_PASSWORD;
import static com.zallador.tasks.util.constants.JGitConstants.PUBLIC_KEY;
import static com.zallador.tasks.util.constants.JGitConstants.REMOTE_STORE;
import static com.zallador.tasks.util.constants.JGitConstants.TAG;
import static com.zallador.tasks.util.constants.JGitConstants.USERNAME;

import com.zallador.tasks.configurations.AddCommitPushConfiguration;
import com.zallador.tasks.configurations.BasicConfiguration;
import com.zallador.tasks.configurations.CloneConfiguration;
import com.zallador.tasks.impl.JGitTask;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Plays the caller: clones the remote store when the local store is not yet a git repository,
 * then adds, commits and pushes, creating or touching the command file when one is given.
 * Settings are read from system properties named by the keys in JGitConstants, and fileCommand.
 */
public class JGitTasksExample {

    public static void main(String[] args) {
        // URI.create and Paths.get throw NullPointerException when remoteStore or localStore is
        // unset, so these two properties are required while the others may be absent.
        URI remoteStore = URI.create(System.getProperty(REMOTE_STORE));
        Path localStore = Paths.get(System.getProperty(LOCAL_STORE));

        if (!Files.isDirectory(localStore.resolve(GIT_FOLDER))) {
            CloneConfiguration clone = new CloneConfiguration();
            setConnection(clone, remoteStore, localStore);
            clone.setBranch(System.getProperty(BRANCH));
            JGitTask.invokeJGitClone(clone);
            System.out.println("Cloned " + remoteStore + " into " + localStore);
        }

        AddCommitPushConfiguration config = new AddCommitPushConfiguration();
        setConnection(config, remoteStore, localStore);
        config.setCommitMessage(System.getProperty(MESSAGE));
        config.setTagName(System.getProperty(TAG));
        // This key is the literal fileCommand, not a JGitConstants name; when it is set, the job
        // creates or touches a command file of that name, as JGitTaskTest shows.
        config.setFileCommand(System.getProperty("fileCommand"));
        JGitTask.invokeAddCommitPush(config);
        // The configuration's toString masks both passwords as '****', which AuthorizationUtilTest
        // checks, so this line prints no secret.
        System.out.println("Added, committed and pushed with " + config);
    }

    private static void setConnection(BasicConfiguration config, URI remoteStore, Path localStore) {
        config.setRemoteStore(remoteStore);
        config.setLocalRepository(localStore);
        config.setUsername(System.getProperty(USERNAME));
        config.setPassword(System.getProperty(PASSWORD));
        config.setPrivateKeyPath(System.getProperty(PRIVATE_KEY));
        config.setPublicKeyPath(System.getProperty(PUBLIC_KEY));
        config.setPrivateKeyPassword(System.getProperty(PRIVATE_KEY_PASSWORD));
        config.setKnownHostsPath(System.getProperty(KNOWN_HOSTS));
    }
}
