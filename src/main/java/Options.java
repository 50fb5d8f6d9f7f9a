/**
 * Options under the name Options.
 */
class Options extends Settings {

    /** False: collision boxes follow the frame offset and mirroring. */
    static boolean simpleBounds = false;
}
