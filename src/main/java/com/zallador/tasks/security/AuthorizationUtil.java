package com.zallador.tasks.security;

import com.zallador.tasks.configurations.BasicConfiguration;
import com.webmethods.deployer.common.cipher.CipherUtil;

import java.nio.file.Path;
import java.util.function.Supplier;

import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

/**
 * Utility class for setting authorization credentials to a
 * {@link TransportCommand} which requires remote access
 */
public class AuthorizationUtil {
    /**
     * Set authorization details to a transport command
     *
     * @param maker
     *            - supplier of the command which requires authorization because it
     *            accesses a remote repository
     * @param configuration
     *            type object containing credentials details
     * @param <T>
     *            command to be authorized
     * @param <V>
     *            command return type
     * @return authorized command
     */
    public static <T extends TransportCommand<T, V>, V> T createAuthorizedRemoteAccessCommand(Supplier<T> maker,
            BasicConfiguration configuration) throws Exception {
        // A new command is made on every call, so the returned command carries only the
        // credentials set here.
        T command = maker.get();

        // get credentials
        String userName = configuration.getUsername();
        String userPass = CipherUtil.decrypt(configuration.getPassword());
        Path publicKey = configuration.getPublicKeyPath();
        Path knownHosts = configuration.getKnownHostsPath();
        Path privateKey = configuration.getPrivateKeyPath();
        // Both secrets are decrypted up front, before any command runs, so a decryption failure
        // surfaces from this method.
        String privateKeyPass = CipherUtil.decrypt(configuration.getPrivateKeyPassword());

        // use user name and password credentials when a user name is provided
        if (userName != null) {
            // Without a user name no credentials provider is set, even when a password is
            // configured.
            command.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, userPass));
        }

        // configure key based security for ssh transports when a private key is provided
        if (privateKey != null) {
            // The callback runs per transport, so key settings are applied only when the command
            // actually opens a connection.
            command.setTransportConfigCallback((Transport transport) -> {
                // Non-SSH transports such as HTTP are left untouched and rely on the credentials
                // provider alone.
                if (transport instanceof SshTransport) {
                    ((SshTransport) transport).setSshSessionFactory(
                            new SshSessionFactory(userPass, privateKey, publicKey, privateKeyPass, knownHosts));
                }
            });
        }

        // With neither a user name nor a private key, the command is returned unauthenticated.
        return command;
    }
}
