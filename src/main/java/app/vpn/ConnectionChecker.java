package app.vpn;

import app.hermes.Hermes;
import app.hermes.HermesException;
import app.hermes.HermesStorage;
import app.model.ServerConfig;
import app.model.Subscription;

import org.torladex.vpn.hermes.android.HermesApplication;

public class ConnectionChecker {
  public Subscription settings;
  public boolean strict;

  public ConnectionChecker(boolean strict) {
    this.strict = strict;
  }

  /**
   * Checks the subscription of the stored auth token.
   *
   * @return Result of the check.
   * @throws HermesException When the check failed for another reason than an invalid auth token.
   */
  public CheckResult checkConnection(HermesStorage storage) throws HermesException {
    CheckResult result = CheckResult.NULL;
    String authToken = storage.getSettings().authToken;
    try {
      settings = Hermes.checkSubscription(authToken);
    } catch (HermesException e) {
      // Only this exact message clears the stored settings and asks for sign-in. Any other failure
      // is rethrown with the settings kept.
      if ("invalid auth token".equals(e.getMessage())) {
        storage.clearSettings();
        return CheckResult.SignIn;
      }
      throw e;
    }
    // Only PaidOnly mode needs an active subscription. ClientFree and AllFree return NULL whenever
    // the check itself succeeds.
    switch (HermesApplication.appMode) {
      case PaidOnly: {
        if (!settings.isActive()) {
          return CheckResult.Purchase;
        }
        break;
      }
      case ClientFree: {
        break;
      }
      case AllFree: {
        break;
      }
    }
    return result;
  }

  /**
   * The latency always changes in memory. It is written to storage only when apply is true.
   */
  public void applyLimit(ServerConfig serverConfig, HermesStorage storage, String name,
                         long latencyMs, boolean clear, boolean apply) {
    serverConfig.setLatency(name, latencyMs);
    if (apply) {
      storage.setServerPrefs(serverConfig);
    }
  }

  public enum CheckResult {
    NULL(),
    SignIn(),
    Purchase(),
  }
}
