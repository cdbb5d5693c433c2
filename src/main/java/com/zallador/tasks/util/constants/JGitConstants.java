/*
 * Shared string constants naming credential, key file, store, branch, tag and message values, plus
 * the git metadata folder name.
 */
package com.zallador.tasks.util.constants;

/**
 * Shared constants
 */
public class JGitConstants {

    public static final String BRANCH = "branch";
    public static final String TAG = "tag";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String PRIVATE_KEY = "privateKey";
    public static final String PRIVATE_KEY_PASSWORD = "privateKeyPassword";
    public static final String PUBLIC_KEY = "publicKey";
    public static final String KNOWN_HOSTS = "knownHosts";
    public static final String LOCAL_STORE = "localStore";
    public static final String REMOTE_STORE = "remoteStore";
    public static final String MESSAGE = "message";
    /**
     * JGitRepositoryUtil.getLocalRepository appends this to the local repository path to check
     * that a git repository exists before opening it.
     */
    public static final String GIT_FOLDER = ".git";
}
