package handlers;

/**
 * The "common" group's handler slot. FileOpener serves those calls, so this holds nothing yet.
 */
public final class UtilityHandler {
}
