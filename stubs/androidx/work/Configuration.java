/*
 * Stand-in for androidx.work's Configuration, which the registries here do not serve. Only what
 * this project uses: the Provider an application implements so that WorkManager can set itself up
 * on demand, and the Builder that makes the configuration it returns.
 */
package androidx.work;

public final class Configuration {

    private Configuration() {
    }

    /** Implemented by an Application that lets WorkManager initialize on first use. */
    public interface Provider {
        Configuration getWorkManagerConfiguration();
    }

    public static final class Builder {
        public Configuration build() {
            return new Configuration();
        }
    }
}
