/*
 * Test runner that differs from RobolectricTestRunner only in its class-loader setup.
 */
package com.quatevio.android.utl;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric runner that keeps httpclient's own org.apache.http classes
 *  instead of the old copies inside android-all. */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // doNotAcquirePackage makes Robolectric load classes under "org.apache.http." from the
        // test classpath rather than from its own copy, and the trailing dot limits this to that
        // package and its subpackages.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("org.apache.http.")
            .build();
    }
}
