/**
 * Game options, read under the names Settings, Config and Options (the last two extend this
 * class and add the options called on them alone).
 */
class Settings {

    /** False: smoke, skid marks and other extra effects are drawn. */
    static boolean lowDetail = false;

    /** False: frame bounds from level data exclude the frame offset, so the offset is added. */
    static boolean boundsIncludeOffsets = false;
}
