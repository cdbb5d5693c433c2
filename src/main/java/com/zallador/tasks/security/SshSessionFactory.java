package com.zallador.tasks.security;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.nio.file.Path;

import org.eclipse.jgit.transport.JschConfigSessionFactory;
import org.eclipse.jgit.transport.OpenSshConfig;
import org.eclipse.jgit.util.FS;

/**
 * Session factory, which configures communication session with a remote git
 * repository from input credentials
 */
class SshSessionFactory extends JschConfigSessionFactory {

    /**
     * These keys and values are JSch session configuration entries and must match its option names
     * exactly.
     */
    private static final String SESSION_PROPERTY_PREFERRED_AUTHENTICATIONS = "PreferredAuthentications";
    private static final String SESSION_PROPERTY_CONNECTION_ATTEMPTS = "ConnectionAttempts";
    private static final String AUTHENTICATION_VALUE_PUBLICKEY = "publickey";
    private static final String AUTHENTICATION_VALUE_PASSWORD = "password";
    /**
     * Kept as a string because JSch session config values are strings.
     */
    private static final String ATTEMPTS_VALUE = "5";

    private String userPass;
    private Path privateKey;
    private Path publicKey;
    private String privateKeyPass;
    private Path knownHosts;

    public SshSessionFactory(String userPass, Path privateKey, Path publicKey, String privateKeyPass, Path knownHosts) {
        this.userPass = userPass;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.privateKeyPass = privateKeyPass;
        this.knownHosts = knownHosts;
    }

    /**
     * Save user password in git session and add authentication method properties
     * 
     * @param host  host, to which session is created
     * @param session session to which properties are added
     */
    @Override
    protected void configure(OpenSshConfig.Host host, Session session) {
        // set the user provided password, if any
        if (userPass != null) {
            // The password is also stored for SSH, so the server may fall back to it when public
            // key login fails.
            session.setPassword(userPass);
        }

        // prefer public key authentication, then the password when one is given
        session.setConfig(SESSION_PROPERTY_PREFERRED_AUTHENTICATIONS, userPass != null
                ? AUTHENTICATION_VALUE_PUBLICKEY + "," + AUTHENTICATION_VALUE_PASSWORD : AUTHENTICATION_VALUE_PUBLICKEY);

        // number of connection attempts
        session.setConfig(SESSION_PROPERTY_CONNECTION_ATTEMPTS, ATTEMPTS_VALUE);
    }

    /**
     * Add ssh key pair (if provided) to git session
     * 
     * @param fs the file system abstraction which will be necessary to perform
     *           certain file system operations
     * @return jsch instance used by git for the new session creation
     * @throws JSchException
     */
    @Override
    protected JSch createDefaultJSch(FS fs) throws JSchException {
        // Existing default identities are cleared next so only the configured key pair is offered
        // to the server.
        JSch defaultJSch = super.createDefaultJSch(fs);
        defaultJSch.removeAllIdentity();
        // A null private key path is passed through as is when no key is configured.
        defaultJSch.addIdentity(privateKey != null ? privateKey.toAbsolutePath().toString() : null,
                publicKey != null ? publicKey.toAbsolutePath().toString() : null,
                privateKeyPass != null ? privateKeyPass.getBytes() : null);
        // A configured known hosts file replaces the user's known hosts, which stay in force otherwise.
        if (knownHosts != null) {
            defaultJSch.setKnownHosts(knownHosts.toAbsolutePath().toString());
        }
        return defaultJSch;
    }

}
