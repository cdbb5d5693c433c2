package com.zallador.tasks.configurations;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

/**
 * Shared connection settings for every git task: remote URI, local repository path, credentials
 * and SSH key files.
 */
public abstract class BasicConfiguration {

    private URI remoteStore;
    private String username;
    private String password;
    private Path localRepository;
    private Path publicKeyPath;
    private Path privateKeyPath;
    private String privateKeyPassword;
    private Path knownHostsPath;

    /**
     * Sets the remote store (repository) URI.
     *
     * @param remoteStore a {@link java.net.URI} containing the location of remote repository.
     */
    public void setRemoteStore(URI remoteStore) {
        // The remote store may never be set to null through this setter, though it stays null
        // until set.
        Objects.requireNonNull(remoteStore);
        this.remoteStore = remoteStore;
    }

    public URI getRemoteStore() {
        return remoteStore;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Sets the local repository path.
     *
     * @param localRepository a {@link java.nio.file.Path} containing the local path of repository.
     */
    public void setLocalRepository(Path localRepository) {
        this.localRepository = localRepository;
    }

    public Path getLocalRepository() {
        return localRepository;
    }

    /**
     * Sets the public key path.
     *
     * @param publicKeyPath a {@link String} containing the local path of public key.
     */
    public void setPublicKeyPath(String publicKeyPath) {
        // A null string leaves the path unset instead of passing null to Paths.get.
        this.publicKeyPath = publicKeyPath != null ? Paths.get(publicKeyPath) : null;
    }

    public Path getPublicKeyPath() {
        return publicKeyPath;
    }

    /**
     * Sets the private key path.
     *
     * @param privateKeyPath a {@link String} containing the local path of private key.
     */
    public void setPrivateKeyPath(String privateKeyPath) {
        // A null string leaves the path unset instead of passing null to Paths.get.
        this.privateKeyPath = privateKeyPath != null ? Paths.get(privateKeyPath) : null;
    }

    public Path getPrivateKeyPath() {
        return privateKeyPath;
    }

    /**
     * Sets the password of private key.
     *
     * @param privateKeyPassword a {@link String} containing the password of private key.
     */
    public void setPrivateKeyPassword(String privateKeyPassword) {
        this.privateKeyPassword = privateKeyPassword;
    }

    public String getPrivateKeyPassword() {
        return privateKeyPassword;
    }

    /**
     * Sets the known hosts file path.
     *
     * @param knownHostsPath a {@link String} containing the local path of known hosts file.
     */
    public void setKnownHostsPath(String knownHostsPath) {
        // A null string leaves the path unset instead of passing null to Paths.get.
        this.knownHostsPath = knownHostsPath != null ? Paths.get(knownHostsPath) : null;
    }

    public Path getKnownHostsPath() {
        return knownHostsPath;
    }

    //hides secret values in textual representations that may end up in logs
    protected static String mask(String secret) {
        // Only tells whether a secret is set: any non-null value, even an empty one, becomes
        // "****", and null stays null.
        return secret != null ? "****" : null;
    }

    @Override
    public String toString() {
        // Passwords are masked so this text can go into logs.
        return "BasicConfiguration{" +
                "remoteStore=" + remoteStore +
                ", username='" + username + '\'' +
                ", password='" + mask(password) + '\'' +
                ", localRepository=" + localRepository +
                ", publicKeyPath=" + publicKeyPath +
                ", privateKeyPath=" + privateKeyPath +
                ", privateKeyPassword='" + mask(privateKeyPassword) + '\'' +
                ", knownHostsPath=" + knownHostsPath +
                '}';
    }
}
