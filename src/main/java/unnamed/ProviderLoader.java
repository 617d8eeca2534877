/*
 * Builds an iterator over a one-element list holding a new DefaultProvider. Anything thrown while
 * building it is rethrown as a ServiceConfigurationError.
 */
package unnamed;

import lib.services.spi.impl.DefaultProvider;
import lib.services.spi.impl.ServiceProvider;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

/**
 * Returns an iterator over the fixed set of service providers.
 */
public final class ProviderLoader {

 public static Iterator loadProviders() {
    try {
      return Arrays.asList(new ServiceProvider[]{new DefaultProvider()}).iterator();
    } catch (final Throwable e) {
      // The cause is kept, so the original failure stays in the stack trace.
      throw new ServiceConfigurationError(e.getMessage(), e);
    }
  }
}
