package media;

/**
 * The "media" group's handler slot. The channel replies notImplemented to "media" calls.
 */
public final class MediaHandler {
}
