/*
 * Runs the app's tests on Robolectric with the default class-loader setup, changed only so that
 * classes under org.apache.http are not loaded by Robolectric's instrumenting loader.
 */
package com.soltario.envelopes;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Loads org.apache.http.* from httpclient/httpcore, not from android-all's 22 legacy copies. */
public class AppTestRunner extends RobolectricTestRunner {
  public AppTestRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }

  @Override
  protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
    // Starting the builder from the parent's configuration keeps every other default; the trailing
    // dot limits the exclusion to that package and the packages under it.
    return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
        .doNotAcquirePackage("org.apache.http.")
        .build();
  }
}
