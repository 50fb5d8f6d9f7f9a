/**
 * MathUtil under the name Screen. Every member the pieces call on Screen is shared with other
 * names, so it lives in MathUtil.
 */
class Screen extends MathUtil {
}
