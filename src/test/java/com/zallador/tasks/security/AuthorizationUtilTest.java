/*
 * Tests JGitTask's SSH logins against an SSH git server that each test starts on a loopback port.
 * startServer makes a passphrase-protected user key and a host key, serves a bare repository with
 * one commit, writes a known_hosts file naming the host key, and points JGit's user home at an
 * empty temporary folder. stopServer restores that home and stops the server. Helpers fill a clone
 * or add-commit-push configuration for key or password login, with secrets passed through encode.
 */
package com.zallador.tasks.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.zallador.tasks.configurations.AddCommitPushConfiguration;
import com.zallador.tasks.configurations.BasicConfiguration;
import com.zallador.tasks.configurations.CloneConfiguration;
import com.zallador.tasks.exceptions.JGitTasksInternalException;
import com.zallador.tasks.impl.JGitTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.junit.ssh.SshTestGitServer;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.util.FS;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Logs in both ways, by SSH key and by user name and password, to an SSH git server on a
 * loopback port.
 */
public class AuthorizationUtilTest {

    private static final String PASSPHRASE = "key secret";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File previousHome;
    private Path privateKey;
    private Path publicKey;
    private Path knownHosts;
    private Repository served;
    private SshTestGitServer server;
    private URI remote;

    @Before
    public void startServer() throws Exception {
        JSch jsch = new JSch();
        KeyPair userKey = KeyPair.genKeyPair(jsch, KeyPair.RSA, 2048);
        privateKey = tmp.getRoot().toPath().resolve("id_rsa");
        publicKey = tmp.getRoot().toPath().resolve("id_rsa.pub");
        // The private key file is encrypted with PASSPHRASE, so a key login works only if the
        // configured private key password opens it.
        userKey.writePrivateKey(privateKey.toString(), PASSPHRASE.getBytes(StandardCharsets.UTF_8));
        userKey.writePublicKey(publicKey.toString(), "test");
        KeyPair hostKey = KeyPair.genKeyPair(jsch, KeyPair.RSA, 2048);
        ByteArrayOutputStream hostKeyPem = new ByteArrayOutputStream();
        // The server gets only the host key's private part as PEM, and the public blob goes into
        // known_hosts below.
        hostKey.writePrivateKey(hostKeyPem);

        File seed = tmp.newFolder("seed");
        try (Git git = Git.init().setDirectory(seed).call()) {
            Files.write(seed.toPath().resolve("a.txt"), "a".getBytes(StandardCharsets.UTF_8));
            git.add().addFilepattern("a.txt").call();
            git.commit().setMessage("initial").call();
        }
        File bare = tmp.newFolder("served.git");
        Git.cloneRepository().setBare(true).setURI(seed.toURI().toString()).setDirectory(bare).call().close();
        served = Git.open(bare).getRepository();

        // The server lets user git in with the key in publicKey and serves the bare repository.
        // The initializer sets its host to localhost so that it matches the URI and the
        // known_hosts entry.
        server = new SshTestGitServer("git", publicKey, served, hostKeyPem.toByteArray()) {
            {
                server.setHost("localhost");
            }
        };
        // start returns the port the server listens on, and that port is written into both the
        // remote URI and the known_hosts line.
        int port = server.start();
        remote = URI.create("ssh://git@localhost:" + port + "/served.git");
        knownHosts = tmp.getRoot().toPath().resolve("known_hosts");
        // For a port other than 22, known_hosts names the host as [localhost]:port, followed by
        // the key type and the Base64 of the public key blob.
        Files.write(knownHosts, ("[localhost]:" + port + " ssh-rsa "
                + Base64.getEncoder().encodeToString(hostKey.getPublicKeyBlob()) + "\n").getBytes(StandardCharsets.UTF_8));

        previousHome = FS.DETECTED.userHome();
        // An empty home means the real user's ~/.ssh is never read, so a key login without
        // knownHostsPath has no entry to check the host key against.
        FS.DETECTED.setUserHome(tmp.newFolder("home"));
    }

    @After
    public void stopServer() throws Exception {
        // FS.DETECTED is shared by the whole JVM, so the home must be restored here; otherwise
        // later tests would keep the deleted temporary one.
        FS.DETECTED.setUserHome(previousHome);
        server.stop();
        served.close();
    }

    @Test
    public void keyLoginClonesAndPushes() throws Exception {
        Path local = cloneWithKey(knownHosts.toString());
        assertTrue(Files.exists(local.resolve("a.txt")));

        AddCommitPushConfiguration config = keyLogin(new AddCommitPushConfiguration(), knownHosts.toString(), local);
        config.setCommitMessage("over ssh");
        // The job runs over SSH with the command file packagesync, and the server's master must
        // then equal the local HEAD, which shows the push arrived.
        config.setFileCommand("packagesync");
        JGitTask.invokeAddCommitPush(config);

        try (Git git = Git.open(local.toFile())) {
            assertEquals(git.getRepository().resolve("HEAD"), served.resolve("refs/heads/master"));
        }
    }

    @Test
    public void keyLoginWithoutKnownHostsPathUsesTheUsersKnownHosts() throws Exception {
        try {
            // Without knownHostsPath, and with an empty user home, the host key is unknown and the
            // clone is expected to be refused.
            cloneWithKey(null);
            fail("an unknown host must be refused");
        } catch (JGitTasksInternalException expected) {
            // the host is not in the user's known hosts yet
        }
        trustServerForUser();

        assertTrue(Files.exists(cloneWithKey(null).resolve("a.txt")));
    }

    @Test
    public void passwordLoginClonesAndAWrongPasswordFails() throws Exception {
        // GIT is the password this test expects the server to accept for user git once password
        // login is enabled.
        server.enablePasswordAuthentication();
        trustServerForUser();

        assertTrue(Files.exists(cloneWithPassword("GIT").resolve("a.txt")));
        try {
            cloneWithPassword("wrong");
            fail("a wrong password must fail");
        } catch (JGitTasksInternalException expected) {
            // the server refused the login
        }
    }

    @Test
    public void passwordIsTriedWhenTheKeyIsRefused() throws Exception {
        server.enablePasswordAuthentication();
        Path otherKey = tmp.getRoot().toPath().resolve("id_other");
        // A new key the server never received, written without a passphrase, so the key login is
        // refused and only the password can succeed.
        KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048).writePrivateKey(otherKey.toString());
        Path local = tmp.newFolder().toPath();
        CloneConfiguration config = new CloneConfiguration();
        config.setRemoteStore(remote);
        config.setLocalRepository(local);
        config.setKnownHostsPath(knownHosts.toString());
        config.setPrivateKeyPath(otherKey.toString());
        config.setUsername("git");
        config.setPassword(encode("GIT"));

        JGitTask.invokeJGitClone(config);
        assertTrue(Files.exists(local.resolve("a.txt")));
    }

    @Test
    public void toStringShowsNoSecret() {
        // Both configuration types are checked, because each must show password and
        // privateKeyPassword as '****' in its toString.
        BasicConfiguration[] configs = {new CloneConfiguration(), new AddCommitPushConfiguration()};
        for (BasicConfiguration config : configs) {
            config.setPassword("userSecret");
            config.setPrivateKeyPassword("keySecret");
            String text = config.toString();
            assertFalse(text, text.contains("userSecret") || text.contains("keySecret"));
            assertTrue(text, text.contains("password='****',") && text.contains("privateKeyPassword='****',"));
        }
    }

    private void trustServerForUser() throws Exception {
        File ssh = new File(FS.DETECTED.userHome(), ".ssh");
        // mkdir must succeed, so this runs at most once per test, on the fresh home made in
        // startServer.
        assertTrue(ssh.mkdir());
        Files.copy(knownHosts, ssh.toPath().resolve("known_hosts"));
    }

    private Path cloneWithKey(String knownHostsPath) throws Exception {
        Path local = tmp.newFolder().toPath();
        JGitTask.invokeJGitClone(keyLogin(new CloneConfiguration(), knownHostsPath, local));
        return local;
    }

    /**
     * The method is generic so the same key settings can fill either configuration type and return
     * it in its own type; no user name or password is set.
     */
    private <T extends BasicConfiguration> T keyLogin(T config, String knownHostsPath, Path local) {
        config.setRemoteStore(remote);
        config.setLocalRepository(local);
        config.setPrivateKeyPath(privateKey.toString());
        config.setPublicKeyPath(publicKey.toString());
        config.setPrivateKeyPassword(encode(PASSPHRASE));
        config.setKnownHostsPath(knownHostsPath);
        return config;
    }

    private Path cloneWithPassword(String password) throws Exception {
        Path local = tmp.newFolder().toPath();
        CloneConfiguration config = new CloneConfiguration();
        config.setRemoteStore(remote);
        config.setLocalRepository(local);
        config.setUsername("git");
        config.setPassword(encode(password));
        JGitTask.invokeJGitClone(config);
        return local;
    }

    /**
     * Returns the Base64 of the secret's UTF-8 bytes, the form the login tests pass; for example,
     * GIT becomes R0lU.
     */
    private static String encode(String secret) {
        return Base64.getEncoder().encodeToString(secret.getBytes(StandardCharsets.UTF_8));
    }
}
