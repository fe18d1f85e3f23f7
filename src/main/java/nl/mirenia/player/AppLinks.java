/*
 * Holds the privacy page address as one shared constant, with no instances.
 */
package nl.mirenia.player;

final class AppLinks {

  static final String PRIVACY = "https://audio-vendor.example/privacy-player/";
  private AppLinks() {}
}
