/**
 * MathUtil under the name Screen. Every member that is called on Screen is shared with other
 * names, so it lives in MathUtil.
 */
class Screen extends MathUtil {
}
