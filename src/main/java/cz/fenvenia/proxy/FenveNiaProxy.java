/*
 * Starts a Netty server that listens on one or more TCP ports and hands each accepted connection
 * to ProxyPipelineFactory, along with a client channel factory for outbound connections. main sets
 * up logging, then createParser builds an instance, runs parseCommandLine and prints usage if that
 * run set needsHelp. parseCommandLine does all the work in order: read the options, optionally
 * load a PEM key and chain into a JKS key store, load the XML cloud configuration and start the
 * component container, install the firewall and TLS certificate, bind the listening ports and
 * register signal handlers. It then switches to an unprivileged user and calls setsid. The static
 * channel groups and port fields are shared with the shutdown runnables and the signal handlers.
 */
package cz.fenvenia.proxy;

import cz.fenvenia.proxy.impl.ProxyPipelineFactory;
import cz.fenvenia.proxy.impl.ProxyPosixHandler;
import cz.fenvenia.proxy.impl.ProxyShutdown;
import cz.fenvenia.proxy.impl.ProxyWaitForShutdown;
import cz.fenvenia.proxy.monitor.ProxyMonitor;
import cz.softeu.svninfo.SVNInfo;
import cz.softeu.svninfo.VersionInfo;
import cz.winstrom.api.CloudConfig;
import cz.winstrom.api.ServerConfiguration;
import cz.winstrom.logging.LoggingConfigurator;
import cz.winstrom.logging.LoggingConfiguratorSingleton;
import cz.winstrom.net.server.cloud.Cloud;
import cz.winstrom.net.server.cloud.CouchFirewall;
import cz.winstrom.net.server.cloud.CouchdbChangesWatcher;
import cz.winstrom.net.server.cloud.FirewallManager;
import cz.winstrom.net.server.cloud.MultiplexingCentralServerDatabase;
import cz.winstrom.net.server.cloud.SecureChatKeyStore;
import cz.winstrom.net.server.cloud.SecureChatSslContextFactory;
import cz.winstrom.net.server.database.CentralServerDatabase;
import cz.winstrom.net.server.database.ServerDbConnManager;
import cz.winstrom.util.FlexiContainer;
import cz.winstrom.util.WSOSUtil;
import cz.winstrom.verificator.PemHolder;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLEngine;

import jnr.ffi.LibraryLoader;
import jnr.posix.POSIX;
import jnr.posix.POSIXFactory;
import jnr.posix.Passwd;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.Parser;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.io.FileUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.ektorp.DocumentNotFoundException;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Holds the parsed options for one startup run. The ports and the docker flag are static, so they
 * keep values set by an earlier parse when a later parse omits those options.
 */
@SuppressWarnings("restriction")
public class FenveNiaProxy {

    public static final int CLIENT_REQUEST_READ_TIMEOUT = 30;
    public static final int CLIENT_REQUEST_IDLE_TIMEOUT = 60;
    public static final int SERVER_REQUEST_IDLE_TIMEOUT = 120;
    /**
     * Filled once in the static initializer; both parseCommandLine and printHelp read it.
     */
    public static final Options OPTIONS = new Options();
    /**
     * One timer instance is passed to the pipeline factory, so every connection's pipeline shares
     * it.
     */
    public static final Timer TIMER = new HashedWheelTimer();
    /**
     * Set in the static initializer to the fetched version, or "SNAPSHOT" when the lookup returns
     * null.
     */
    public static String VERSION;
    public static final char OPT_HELP = 'h';
    public static final char OPT_USAGE = 'u';
    public static final char OPT_CLOUD_CONFIG = 'c';
    public static final char OPT_CERTIFICATE = 's';
    public static final char OPT_PORT_FROM = 'f';
    public static final char OPT_PORT_TO = 't';
    public static final char OPT_PORT = 'p';
    public static final char OPT_ADMIN_PORT = 'a';
    public static final char OPT_SSL_PORT = 'l';
    public static final char OPT_PORT_EXCLUDE = 'e';
    public static final char OPT_EXTRA_STATS = 'x';
    public static final char OPT_DOCKER = 'r';
    private static final Logger LOG = LoggerFactory.getLogger(FenveNiaProxy.class);
    public static final Date STARTUP_TIME = new Date();
    /**
     * Nothing in this class adds to this group or to CHANNEL_GROUP_OUTGOING; both are handed to
     * ProxyShutdown and ProxyWaitForShutdown, which wait on or close them.
     */
    public static final ChannelGroup CHANNEL_GROUP_ALL = new DefaultChannelGroup();
    public static final ChannelGroup CHANNEL_GROUP_OUTGOING = new DefaultChannelGroup();
    /**
     * Receives every server channel that binds successfully; closing it stops new connections from
     * being accepted.
     */
    public static final ChannelGroup CHANNEL_GROUP_ALL_LISTENING = new DefaultChannelGroup();
    public static Integer sslPort;
    public static Integer adminPort;
    public static boolean docker = false;
    /**
     * Set when the arguments ask for help, lack the cloud config, or name no listening port;
     * createParser prints usage when it is true.
     */
    private boolean needsHelp = false;
    public String cloudConfigurationFile;
    public Integer portFrom = null;
    public Integer portTo = null;
    public Integer port = null;
    /**
     * Ports in this set are skipped in every bind below: the plain port, the SSL port and each
     * port in the range.
     */
    public Set<Integer> excludedPorts = new HashSet<Integer>();

    static {
        // Removing any registered "BC" provider first and then adding a new BouncyCastleProvider
        // leaves exactly one such provider, placed at the end of the preference list.
        if (Security.getProvider("BC") != null) {
            Security.removeProvider("BC");
        }
        Security.addProvider(new BouncyCastleProvider());
        // The 'u' letter carries the long name "help" and 'h' carries "usage". Either one only
        // sets needsHelp, so swapping them changes nothing in behaviour.
        OPTIONS.addOption(new Option(String.valueOf(OPT_USAGE), "help", false, ""));
        OPTIONS.addOption(new Option(String.valueOf(OPT_HELP), "usage", false, ""));
        OPTIONS.addOption(new Option(String.valueOf(OPT_CLOUD_CONFIG), "cloud-config", true, ""));
        OPTIONS.addOption(new Option(String.valueOf(OPT_PORT_FROM), "port-from", true, ""));
        OPTIONS.addOption(new Option(String.valueOf(OPT_PORT_TO), "port-to", true, ""));
        OPTIONS.addOption(new Option(String.valueOf(OPT_PORT), "port", true, ""));
        OPTIONS.addOption(new Option(String.valueOf(OPT_ADMIN_PORT), "admin-port", true, ""));
        OPTIONS.addOption(new Option(String.valueOf(OPT_CERTIFICATE), "certificate", true, ""));
        OPTIONS.addOption(new Option(String.valueOf(OPT_SSL_PORT), "ssl-port", true, ""));
        OPTIONS.addOption(new Option(String.valueOf(OPT_PORT_EXCLUDE), "port-exclude", true, ""));
        OPTIONS.addOption(new Option(String.valueOf(OPT_EXTRA_STATS), "extra-stats", false, ""));
        OPTIONS.addOption(new Option(String.valueOf(OPT_DOCKER), "docker", false, ""));
        VersionInfo vi = SVNInfo.fetchVersion("winstrom-proxy");
        if (vi != null) {
            VERSION = vi.getVersion();
        } else {
            VERSION = "SNAPSHOT";
        }
    }

    /**
     *
     * The starting point of the proxy. Parse command line and start
     *
     * @param args Command line arguments
     */
    public static void main(String[] args) throws Exception {
        // The delegate has to be installed before the following log calls, so that they already go
        // through the configured setup.
        LoggingConfiguratorSingleton.getInstance().setDelegate(new LoggingConfigurator());
        LOG.info("Log4j default configuration: {}", LoggingConfiguratorSingleton.getInstance().getConfigurationFile());
        LOG.info("Java: {} ({}; {})", System.getProperty("java.version"), System.getProperty("java.vendor"), System.getProperty("java.home"));
        createParser(args);
    }

    /**
     * Print help for this program.
     */
    public static void printHelp(String appName) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(appName + " [options]", OPTIONS);
    }

    public boolean isNeedsHelp() {
        return needsHelp;
    }

    public void setNeedsHelp(boolean needsHelp) {
        this.needsHelp = needsHelp;
    }

    /**
     * Uses the fixed program name in the usage line.
     */
    public static void printHelp() {
        printHelp("fenvenia-proxy");
    }

    /**
     * Used for SIGHUP. It closes only the listening channels, so no new connections arrive. A
     * timer then runs ProxyWaitForShutdown 1 ms later and every 10 s after that, passing it the
     * open connection groups. The method itself does not exit.
     */
    public void closeAndExit() {
        System.err.println("Going down and waiting");
        // stop listening and wait for open connections to finish
        CHANNEL_GROUP_ALL_LISTENING.close();
        new java.util.Timer().scheduleAtFixedRate(new ProxyWaitForShutdown(CHANNEL_GROUP_ALL, CHANNEL_GROUP_OUTGOING), 1, 10000);
    }

    public void parseCommandLine(String[] args) {
        Parser p = new PosixParser();

        try {
            CommandLine cl = p.parse(OPTIONS, args);

            // Help short-circuits everything, so no other option is validated or applied.
            if (cl.hasOption(OPT_HELP) || cl.hasOption(OPT_USAGE)) {
                setNeedsHelp(true);
                return;
            }

            // Without a cloud config the run ends here with usage printed; the file path itself is
            // not checked.
            if (!cl.hasOption(OPT_CLOUD_CONFIG)) {
                setNeedsHelp(true);
                return;
            }

            cloudConfigurationFile = cl.getOptionValue(OPT_CLOUD_CONFIG);

            // A non-numeric value throws NumberFormatException. The outer Throwable catch only
            // logs it, so needsHelp stays false and no usage is printed.
            if (cl.hasOption(OPT_PORT)) {
                port = Integer.valueOf(cl.getOptionValue(OPT_PORT));
            }

            if (cl.hasOption(OPT_PORT_EXCLUDE)) {
                String ports = cl.getOptionValue(OPT_PORT_EXCLUDE);
                // Splits on commas only and drops empty tokens: "80,,443" gives {80, 443}. A
                // space, as in "80, 443", makes Integer.valueOf fail on " 443".
                StringTokenizer st = new StringTokenizer(ports, ",");
                while (st.hasMoreTokens()) {
                    excludedPorts.add(Integer.valueOf(st.nextToken()));
                }
            }

            if (cl.hasOption(OPT_PORT_FROM)) {
                portFrom = Integer.valueOf(cl.getOptionValue(OPT_PORT_FROM));
            }
            if (cl.hasOption(OPT_PORT_TO)) {
                portTo = Integer.valueOf(cl.getOptionValue(OPT_PORT_TO));
            }

            if (cl.hasOption(OPT_ADMIN_PORT)) {
                adminPort = Integer.valueOf(cl.getOptionValue(OPT_ADMIN_PORT));
            }

            if (cl.hasOption(OPT_SSL_PORT)) {
                sslPort = Integer.valueOf(cl.getOptionValue(OPT_SSL_PORT));
            }

            // The PEM file must hold a private key and at least one certificate, and every
            // certificate must be within its validity period. Otherwise a RuntimeException ends
            // the parse through the Throwable catch.
            if (cl.hasOption(OPT_CERTIFICATE)) {
                String pemContent = FileUtils.readFileToString(new File(cl.getOptionValue(OPT_CERTIFICATE)), StandardCharsets.US_ASCII);
                PemHolder pemHolder = PemHolder.load(pemContent);
                if (!pemHolder.hasPrivateKey() || !pemHolder.hasCertificates()) {
                    throw new RuntimeException("File must contain both private and public key (with full certificate chain).");
                }
                pemHolder.getCertificates().forEach(certificate -> {
                    try {
                        certificate.checkValidity();
                    } catch (CertificateExpiredException ex) {
                        throw new RuntimeException("Certificate " + certificate.getSubjectDN().getName() + " is expired: " + ex.getLocalizedMessage());
                    } catch (CertificateNotYetValidException ex) {
                        throw new RuntimeException("Certificate " + certificate.getSubjectDN().getName() + " is not yet valid: " + ex.getLocalizedMessage());
                    }
                });

                KeyPair kp = pemHolder.getKeyPair();
                List<X509Certificate> certificates = pemHolder.getCertificates();
                List<X509Certificate> unsigned = new ArrayList<>();
                List<X509Certificate> correctOrder = new ArrayList<>();
                correctOrder.addAll(certificates);

                // A certificate whose public key matches the key pair is moved to the front, and
                // the others keep their order. For example, [root, intermediate, leaf] becomes
                // [leaf, root, intermediate], because a key entry's chain has to start with the
                // certificate for its own private key.
                for (X509Certificate cert : certificates) {
                    if (cert.getPublicKey().equals(kp.getPublic())) {
                        correctOrder.remove(cert);
                        correctOrder.add(0, cert);
                    }
                    // A certificate counts as unsigned only if no certificate in the file verifies
                    // it, so a chain whose issuer is missing from the file is rejected.
                    if (!isSigned(cert, certificates)) {
                        unsigned.add(cert);
                    }
                }

                if (!unsigned.isEmpty()) {
                    throw new RuntimeException("Broken certificate chain: " + Arrays.toString(unsigned.toArray()));
                }

                KeyStore keyStore = KeyStore.getInstance("JKS");
                // Loading with a null stream creates an empty in-memory store. The same password
                // protects both the store and the "winstrom" key entry.
                keyStore.load(null, SecureChatKeyStore.LOADBAL_KEY_STORE_PASSWORD);
                keyStore.setKeyEntry("winstrom", kp.getPrivate(), SecureChatKeyStore.LOADBAL_KEY_STORE_PASSWORD,
                        correctOrder.toArray(new X509Certificate[0]));
                SecureChatKeyStore.setLoadbalKeyStore(keyStore);
            }

            if (cl.hasOption(OPT_DOCKER)) {
                docker = true;
            }

            // At least one of port, port range ends or SSL port is required; an admin port alone
            // falls through to needsHelp.
            if (port != null || portFrom != null || portTo != null || sslPort != null) {
                Properties props = new Properties();
                props.loadFromXML(new FileInputStream(cloudConfigurationFile));
                ServerConfiguration cfg = new ServerConfiguration();

                // A null result means the configuration turns the cloud off, and the process exits
                // with status 1.
                CloudConfig cc = CloudConfig.create(props, new Properties());
                cfg.setCloudConfig(cc);

                if (cc == null) {
                    System.err.println("Cloud configuration disabled. Shutting down...");
                    System.exit(1);
                }

                {
                    String msg = "Connecting to " + cc.getCouchdbHost() + ":" + cc.getCouchdbPort() + (cc.isCouchdbUseSsl() ? " SSL" : "");
                    System.err.println(msg);
                    LOG.info(msg);
                }

                // statistice
                FlexiContainer.addMainComponent(cl);
                FlexiContainer.addMainComponent(cfg);
                FlexiContainer.addMainComponent(ServerDbConnManager.class);
                FlexiContainer.addMainComponent(ProxyMonitor.class);
                FlexiContainer.addMainComponent(MonitorToDisplay.class);
                // Runs before the container starts; it does nothing unless the monitor reports
                // itself enabled.
                startStatisticsCleaner(FlexiContainer.getMainComponent(ProxyMonitor.class));
                // Any Throwable from init or start, not only an unreachable database, is logged
                // and retried after 1 s. There is no retry limit, so startup blocks until the
                // container starts.
                while (true) {
                    try {
                        Cloud.init(FlexiContainer.getMainContainer(), cfg.getCloudConfig());
                        FlexiContainer.getMainContainer().start();
                        break;
                    } catch (Throwable e) {
                        System.err.println("Waiting for couchdb start ...");
                        LOG.error("Server container start failed", e);
                        Thread.sleep(1000);
                    }
                }

                // A missing firewall document leaves firewall null, and FirewallManager is created
                // with null rather than startup stopping.
                CouchFirewall firewall = null;
                try {
                    firewall = FlexiContainer.getMainComponent(MultiplexingCentralServerDatabase.class).getFirewall();
                } catch (DocumentNotFoundException e) {
                    LOG.error("Firewall document not found. Continuing without firewall rules.");
                }
                FlexiContainer.addMainComponent(new FirewallManager(firewall));
                // On each change notification the firewall document is read again and swapped into
                // the existing FirewallManager, so rule updates take effect without a restart.
                FlexiContainer.getMainComponent(CouchdbChangesWatcher.class).addFirewallChangedListener(() -> {
                    LOG.info("Firewall change notified...");
                    MultiplexingCentralServerDatabase cs = FlexiContainer.getMainComponent(MultiplexingCentralServerDatabase.class);
                    FlexiContainer.getMainComponent(FirewallManager.class).replaceFirewall(cs.getFirewall());
                    LOG.info("Firewall updated.");
                });
                SecureChatKeyStore.setCertificate(FlexiContainer.getMainComponent(CentralServerDatabase.class).getCertificate(true));

                // The startup banner goes to stderr; stdout is kept for the final "OK" line.
                System.err.print("Proxying *:");
                if (port != null) {
                    System.err.print(port + " ");
                }
                // A range is reported, and later bound, only when both of its ends are given; a
                // single end is ignored.
                if (portFrom != null && portTo != null) {
                    System.err.print(portFrom + "..." + portTo);
                }
                if (adminPort != null) {
                    System.err.print(" admin: " + adminPort);
                }
                if (sslPort != null) {
                    System.err.print(" SSL: " + sslPort);
                }
                System.err.println("...");

                // This engine is created only to log which protocols and cipher suites the client
                // context enables; it is not used for a connection.
                SSLEngine engine = SecureChatSslContextFactory.getClientContext(true).createSSLEngine();
                LOG.info("Enabled SSL protocols: {}", (Object)engine.getEnabledProtocols());
                LOG.info("Enabled SSL ciphers: {}", (Object)engine.getEnabledCipherSuites());
                AliveChecker.instance().start();

                // A single cached pool provides the boss and worker threads for both the server
                // factory and the outbound client factory.
                Executor executor = Executors.newCachedThreadPool();

                ServerBootstrap sb = new ServerBootstrap(new NioServerSocketChannelFactory(executor, executor));
                // reuseAddress applies to the listening sockets. The child options apply to every
                // accepted connection: TCP keep-alive on and Nagle's algorithm off.
                sb.setOption("reuseAddress", Boolean.TRUE);
                sb.setOption("child.keepAlive", Boolean.TRUE);
                sb.setOption("child.tcpNoDelay", Boolean.TRUE);
                ClientSocketChannelFactory cf = new NioClientSocketChannelFactory(executor, executor);
                sb.setPipelineFactory(new ProxyPipelineFactory(TIMER, cf));

                // One runnable serves the TERM and INT handlers and the JVM shutdown hook. It
                // receives the channel groups, the bootstrap and the client factory to release.
                final Runnable shutdown = new ProxyShutdown(CHANNEL_GROUP_ALL_LISTENING, CHANNEL_GROUP_ALL, CHANNEL_GROUP_OUTGOING, sb, cf);

                SignalHandler sh = new SignalHandler() {
                    public void handle(Signal sig) {
                        shutdown.run();
                    }
                };

                SignalHandler unlink = new SignalHandler() {
                    public void handle(Signal sig) {
                        closeAndExit();
                    }
                };

                Signal.handle(new Signal("TERM"), sh);
                Signal.handle(new Signal("INT"), sh);
                // HUP only stops listening and waits for connections to drain (closeAndExit),
                // while TERM and INT run the full shutdown.
                Signal.handle(new Signal("HUP"), unlink);

                Runtime.getRuntime().addShutdownHook(new Thread(shutdown));

                // A failed admin bind exits the process with status 1. A ChannelException on any
                // later bind reaches the ChannelException catch at the bottom, which does the same.
                if (adminPort != null) {
                    try {
                        Channel ch = sb.bind(new InetSocketAddress(adminPort));
                        CHANNEL_GROUP_ALL_LISTENING.add(ch);
                    } catch (ChannelException e) {
                        System.err.println("Can't bind to admin port " + adminPort);
                        System.out.close();
                        System.exit(1);
                    }
                }

                // Binding happens before the user switch below, so privileged port numbers can
                // still be bound while the process keeps its starting privileges.
                if (port != null) {
                    if (!excludedPorts.contains(port)) {
                        Channel ch = sb.bind(new InetSocketAddress(port));
                        if (ch != null) {
                            CHANNEL_GROUP_ALL_LISTENING.add(ch);
                        }
                    } else {
                        System.err.println("Excluding port " + port);
                    }
                }

                if (sslPort != null) {
                    if (!excludedPorts.contains(sslPort)) {
                        Channel ch = sb.bind(new InetSocketAddress(sslPort));
                        if (ch != null) {
                            CHANNEL_GROUP_ALL_LISTENING.add(ch);
                        }
                    } else {
                        System.err.println("Excluding port " + sslPort);
                    }
                }

                // Both ends are inclusive. For example, from 8000 to 8002 with 8001 excluded binds
                // 8000 and 8002. If portFrom is greater than portTo, nothing is bound.
                if (portFrom != null && portTo != null) {
                    for (int i = portFrom; i <= portTo; i++) {
                        if (!excludedPorts.contains(i)) {
                            Channel ch = sb.bind(new InetSocketAddress(i));
                            if (ch != null) {
                                CHANNEL_GROUP_ALL_LISTENING.add(ch);
                            }
                        } else {
                            System.err.println("Excluding port " + i);
                        }
                    }
                }

                String forkUser = System.getenv("FENVENIA_USER");

                // An unset or blank FENVENIA_USER falls back to "winstrom". Surrounding whitespace
                // is trimmed either way.
                if (forkUser == null || forkUser.trim().isEmpty()) {
                    forkUser = "winstrom";
                }

                forkUser = forkUser.trim();

                // The handler passed here receives the errors and warnings that jnr-posix reports.
                POSIX posix = POSIXFactory.getPOSIX(new ProxyPosixHandler(), true);
                // If no such account exists, pwd is null and the process keeps its current user
                // and groups.
                Passwd pwd = posix.getpwnam(forkUser);
                if (pwd != null) {
                    // setuid/setgid is skipped on Mac OS X prior to Leopard
                    if (!WSOSUtil.isMac() || WSOSUtil.isLeopard()) {
                        // initgroups and setgid must come before setuid, because once the user id
                        // is dropped the process can no longer change its groups. Failures are only
                        // logged and startup continues under the current identity.
                        int res = LibraryLoader.create(LibCGroups.class).load("c").initgroups(forkUser, (int)pwd.getGID());
                        if (res < 0) {
                            LOG.error("Can't change supplementary groups (initgroups) to {}", forkUser);
                        }
                        res = posix.setgid((int)pwd.getGID());
                        if (res < 0) {
                            LOG.error("Can't change group (setgid) to {}", forkUser);
                        }
                        res = posix.setuid((int)pwd.getUID());
                        if (res < 0) {
                            LOG.error("Can't change user (setuid) to {}", forkUser);
                        }
                    }
                }
                // Runs whether or not the user switch happened or succeeded, placing the process
                // in a new session.
                posix.setsid();
                // Printed to stdout only after the ports are bound and the identity switch has
                // been attempted.
                System.out.println("OK");
                return;
            }

            // Reached only when no listening port option was given.
            setNeedsHelp(true);
        } catch (ChannelException e) {
            System.err.println(e.getMessage());
            System.out.close();
            System.exit(1);
        } catch (Throwable e) {
            LOG.error("Could not parse the command line.", e);
        }
    }

    /**
     * Returns true as soon as one certificate's public key verifies cert, so a self-signed root
     * counts as signed by itself. An InvalidKeyException or SignatureException only moves on to
     * the next key. A NoSuchProviderException aborts the whole check, with the signer's subject as
     * the message. An empty list gives false.
     */
    private boolean isSigned(X509Certificate cert, List<X509Certificate> by) throws CertificateException, NoSuchAlgorithmException {
        for (X509Certificate signedBy : by) {
            try {
                cert.verify(signedBy.getPublicKey());
                return true;
            } catch (NoSuchProviderException e) {
                throw new RuntimeException(signedBy.getSubjectDN().getName(), e);
            } catch (InvalidKeyException | SignatureException e) {
                // not signed by this key, try the next certificate
            }
        }

        return false;
    }

    /**
     * libc's initgroups, which jnr-posix does not offer: the supplementary groups of a user.
     */
    public interface LibCGroups {
        int initgroups(String user, int group);
    }

    /**
     * ProxyMonitor is scheduled as a timer task, so its run method does the daily cleanup.
     */
    private static void startStatisticsCleaner(ProxyMonitor proxyMonitor) {
        if (!proxyMonitor.isEnabled()) {
            return;
        }

        // A daemon thread, so this timer does not keep the JVM alive on its own.
        java.util.Timer statisticsCleaner = new java.util.Timer("Statistics cleaner", true);
        // For example, at 15:30 on the 10th the hour is set to 0 and the minutes, seconds and
        // milliseconds are cleared, giving 00:00 on the 10th. Adding one day gives 00:00 on the
        // 11th.
        Calendar c = Calendar.getInstance();
        // next day 00:00
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        c.clear(Calendar.MILLISECOND);
        c.add(Calendar.DAY_OF_MONTH, 1);
        // The period is 86,400,000 ms, one day. Fixed-rate scheduling keeps the runs tied to the
        // first midnight rather than drifting with run time.
        statisticsCleaner.scheduleAtFixedRate(proxyMonitor, c.getTime(), 24 * 60 * 60 * 1000);
    }

    /**
     * Usage is printed only when parseCommandLine sets needsHelp. Failures caught by its Throwable
     * catch leave the flag false, so they print nothing.
     */
    public static void createParser(String[] args) {
        FenveNiaProxy clp = new FenveNiaProxy();
        clp.parseCommandLine(args);
        if (clp.isNeedsHelp()) {
            printHelp();
        }
    }
}
