package cz.winstrom.logging;

/**
 * Stand-in for the maker's process-wide holder of the {@link LoggingConfigurator} in use.
 */
public final class LoggingConfiguratorSingleton {

    private static final LoggingConfiguratorSingleton INSTANCE = new LoggingConfiguratorSingleton();

    private volatile LoggingConfigurator delegate;

    private LoggingConfiguratorSingleton() {
    }

    public static LoggingConfiguratorSingleton getInstance() {
        return INSTANCE;
    }

    public void setDelegate(LoggingConfigurator delegate) {
        this.delegate = delegate;
    }

    /**
     * Null while no delegate is set.
     */
    public String getConfigurationFile() {
        LoggingConfigurator d = delegate;
        return (d == null) ? null : d.getConfigurationFile();
    }
}
