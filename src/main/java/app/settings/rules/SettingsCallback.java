package app.settings.rules;

/**
 * Declares no methods, so implementers have nothing to provide.
 */
public interface SettingsCallback {
}
