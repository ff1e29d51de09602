package track;

/**
 * Held by the settings screen; it has no members of its own.
 */
public class MapHelper {
}
