package lib.services.spi.impl;

/**
 * The one provider ProviderLoader lists.
 */
public class DefaultProvider implements ServiceProvider {
}
