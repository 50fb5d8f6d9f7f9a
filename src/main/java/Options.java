/**
 * Settings under the name Options, with the option called on Options alone.
 */
class Options extends Settings {

    /** False: collision boxes follow the frame offset and mirroring. */
    static boolean simpleBounds = false;
}
