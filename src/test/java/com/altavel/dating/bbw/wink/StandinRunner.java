package com.altavel.dating.bbw.wink;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import standin.Standins;

/**
 * Robolectric, with the server stand-ins up before the app starts and kept out of the sandbox, and a sandbox of
 * its own for each test class: the app's static state lives as long as its process, so each class starts with a
 * fresh one.
 */
public class StandinRunner extends RobolectricTestRunner {
    public StandinRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        Standins.chat();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("standin.")
                // No class has this name: it only makes the configuration, and so the sandbox, this class's own.
                .doNotAcquireClass(getTestClass().getName() + "$Process")
                .build();
    }
}
