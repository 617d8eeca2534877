package lib.services.spi.impl;

/**
 * A service provider that ProviderLoader hands out.
 */
public interface ServiceProvider {
}
