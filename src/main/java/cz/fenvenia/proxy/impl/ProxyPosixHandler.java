/*
 * Gives the jnr-posix library what it needs from its host. Each error, unimplemented-method and
 * warning report becomes one SLF4J log entry, and the working directory, environment, standard
 * streams and process id come from the running JVM.
 */
package cz.fenvenia.proxy.impl;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

import jnr.constants.platform.Errno;
import jnr.posix.POSIXHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posix handler, ktery hlasi chyby do logu.
 *
 * Errors and warnings of the native POSIX calls are only logged; the caller reads the return
 * codes itself.
 */
public class ProxyPosixHandler implements POSIXHandler {

    private static final Logger LOG = LoggerFactory.getLogger(ProxyPosixHandler.class);

    @Override
    public void error(Errno error, String extraData) {
        LOG.error("POSIX error {}: {}", error, extraData);
    }

    @Override
    public void error(Errno error, String methodName, String extraData) {
        LOG.error("POSIX error {} in {}: {}", error, methodName, extraData);
    }

    @Override
    public void unimplementedError(String methodName) {
        LOG.error("POSIX method not implemented: {}", methodName);
    }

    @Override
    public void warn(WARNING_ID id, String message, Object... data) {
        // The message is a format pattern, and data fills it in before the entry is logged, so the
        // log shows the finished text.
        LOG.warn("POSIX warning {}: {}", id, String.format(message, data));
    }

    @Override
    public boolean isVerbose() {
        return false;
    }

    @Override
    public File getCurrentWorkingDirectory() {
        // Built from the user.dir property, which holds the directory the JVM was started in.
        return new File(System.getProperty("user.dir"));
    }

    @Override
    public String[] getEnv() {
        // Each variable becomes one NAME=value string; for example, key LANG with value C gives
        // LANG=C.
        return System.getenv().entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toArray(String[]::new);
    }

    @Override
    public InputStream getInputStream() {
        return System.in;
    }

    @Override
    public PrintStream getOutputStream() {
        return System.out;
    }

    @Override
    public int getPID() {
        // ProcessHandle gives the pid as a long, and it is narrowed to the int that the interface
        // returns.
        return (int) ProcessHandle.current().pid();
    }

    @Override
    public PrintStream getErrorStream() {
        return System.err;
    }
}
