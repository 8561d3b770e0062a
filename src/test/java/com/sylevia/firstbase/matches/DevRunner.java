package com.sylevia.firstbase.matches;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** TEMPORARY (development only): AppTestRunner plus httpclient kept out of the sandbox. */
public class DevRunner extends RobolectricTestRunner {
	public DevRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("backend.").doNotAcquirePackage("org.apache.http.").build();
	}
}
