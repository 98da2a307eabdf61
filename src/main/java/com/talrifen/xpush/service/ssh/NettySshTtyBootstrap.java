/*
 * Builds and runs one SSH server from fluent settings. start creates a fresh Netty event loop
 * group, wires SSHD to it, loads or creates the host key file, checks passwords through
 * authenticate and gives every shell session a TtyCommand that passes the TTY to the caller's
 * handler. The authenticator must be set before start, because authenticate calls it. start
 * reports a failed bind through its future instead of throwing, and stop tears down the server and
 * then the event loop group.
 */
package com.talrifen.xpush.service.ssh;

import com.talrifen.xpush.fw.service.auth.AuthenticateException;
import com.talrifen.xpush.fw.service.auth.AuthenticateSystemException;
import com.talrifen.xpush.fw.service.auth.Authenticator;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.termd.core.ssh.TtyCommand;
import io.termd.core.ssh.netty.NettyIoServiceFactoryFactory;
import io.termd.core.tty.TtyConnection;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SSH listener of SecureShellService: an SSHD server on termd's Netty transport whose shell
 * is a termd TTY handed to the shell handler. Passwords are checked by the project's
 * Authenticator. The host key (EC 256) is made once and kept in &lt;xpush.home&gt;/conf/hostkey.ser.
 */
public class NettySshTtyBootstrap {
    private Logger logger = LoggerFactory.getLogger(getClass());

    private String host;
    private int port;
    private Charset charset = StandardCharsets.UTF_8;
    private Authenticator authenticator;
    /**
     * Created in start; shut down by stop, or at once when start fails.
     */
    private EventLoopGroup eventLoopGroup;
    private SshServer server;

    /** Null binds every interface. */
    public NettySshTtyBootstrap setHost(String host) {
        this.host = host;
        return this;
    }

    public NettySshTtyBootstrap setPort(int port) {
        this.port = port;
        return this;
    }

    public NettySshTtyBootstrap setAuthenticator(Authenticator authenticator) {
        this.authenticator = authenticator;
        return this;
    }

    /**
     * Binds the listener; the future is done once it listens, or failed with the cause.
     */
    public CompletableFuture<Void> start(Consumer<TtyConnection> handler) {
        CompletableFuture<Void> started = new CompletableFuture<Void>();
        eventLoopGroup = new NioEventLoopGroup();
        server = SshServer.setUpDefaultServer();
        server.setHost(host);
        server.setPort(port);
        server.setIoServiceFactoryFactory(new NettyIoServiceFactoryFactory(eventLoopGroup));
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(
                new File(System.getProperty("xpush.home", "."), "conf" + File.separator + "hostkey.ser"));
        keys.setAlgorithm("EC");
        keys.setKeySize(256);
        server.setKeyPairProvider(keys);
        server.setPasswordAuthenticator((user, password, session) -> authenticate(user, password));
        // Each shell session gets its own TtyCommand using the charset field, UTF-8.
        server.setShellFactory(() -> new TtyCommand(charset, handler));
        try {
            server.start();
            started.complete(null);
        } catch (Exception e) {
            // Shutting the group down on failure keeps a failed bind from leaving event loop
            // threads behind.
            eventLoopGroup.shutdownGracefully();
            started.completeExceptionally(e);
        }
        return started;
    }

    /**
     * A login succeeds when the authenticator returns without throwing. Wrong credentials and
     * system errors both deny it but log at debug and warn; any other runtime exception propagates
     * to SSHD.
     */
    private boolean authenticate(String user, String password) {
        try {
            authenticator.authenticate(user, password);
            return true;
        } catch (AuthenticateException e) {
            logger.debug("ssh : login failed. user=" + user);
            return false;
        } catch (AuthenticateSystemException e) {
            logger.warn("ssh : login failed. auth system error. e=" + e);
            return false;
        }
    }

    /**
     * Requires a prior start, since server and eventLoopGroup are null before it; the event loop
     * group is shut down even when stopping the server throws.
     */
    public void stop() throws Exception {
        try {
            server.stop(true);
        } finally {
            eventLoopGroup.shutdownGracefully();
        }
    }
}
