/*
 * Lists API versions 1 to 4, each exposing its integer through getNumber.
 */
package app.analytics;

public enum ApiVersion {
  VERSION_1 (1),
  VERSION_2 (2),
  VERSION_3 (3),
  VERSION_4 (4);
    
  private final int number;

  ApiVersion(int number) {
    this.number = number;
  }

  public final int getNumber() {
      return this.number;
  }
}
