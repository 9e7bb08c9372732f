/*
 * Fetches one AnalyticsService from SdkCore and shares it with two singleton event helpers,
 * ConversationAnalytics and GeneralAnalytics, whose constructors hand that service to their
 * superclasses.
 */
package app.analytics;

import app.sdk.infra.SdkCore;
import app.analytics.events.AnalyticsEvents;
import app.sdk.core.analytics.events.ConversationEvents;

public abstract class AnalyticsProvider {
  public static final Companion Companion = new Companion();

  /**
   * Read once during static initialization, so SdkCore.instance must already exist when this class
   * is first loaded.
   */
  private static final AnalyticsService analyticsService = SdkCore.instance.getAnalyticsService();

  public static final AnalyticsService getAnalyticsService() {
      return analyticsService;
  }

  public static final class Companion {
      private Companion() {}
  }

  public static final class ConversationAnalytics extends ConversationEvents {
    public static final ConversationAnalytics INSTANCE = new ConversationAnalytics();

    private ConversationAnalytics() {
      super(getAnalyticsService());
    }
  }

  public static final class GeneralAnalytics extends AnalyticsEvents {
    public static final GeneralAnalytics INSTANCE = new GeneralAnalytics();

    private GeneralAnalytics() {
      super(getAnalyticsService());
    }
  }
}
