// Stand-in for the product's common module (io.proton.common.util.CommonUtils), which no registry serves.
package io.proton.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CommonUtils {
    private static final Logger LOG = LoggerFactory.getLogger(CommonUtils.class);

    private CommonUtils() {
    }

    public static void runQuietly(Action action) {
        runQuietly(action, false);
    }

    /**
     * Runs the action and never throws: a failure is logged, as a warning when warn is set and
     * at debug level otherwise.
     */
    public static void runQuietly(Action action, boolean warn) {
        try {
            action.run();
        } catch (Throwable e) {
            if (warn) {
                LOG.warn("Quiet action failed", e);
            } else {
                LOG.debug("Quiet action failed", e);
            }
        }
    }

    @FunctionalInterface
    public interface Action {
        void run() throws Exception;
    }
}
