// Stand-in for the Flutter engine: the platform views controller, which holds nothing here.
package io.flutter.plugin.platform;

public final class PlatformViewsController {
}
