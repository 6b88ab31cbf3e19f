/*
 * Holds one header's fields, two of them Int arrays. A data class would compare, hash and print
 * arrays by reference, so all three are overridden to use array contents, with the private fields
 * included.
 */
package capt

data class V1Header (
    val server2app: Boolean,
    val hasPretty : Boolean,
    private val contentType : String,
    val rawDataSize : Int,
    val rawFileOffset : Int,
    val textBlocks : IntArray,

    val prettyLabel : String,
    private val prettySize : Int,
    val prettyOffset: Int,
    val prettyBlocks: IntArray,

) {
    /**
     * Two headers are equal only when every field matches, with arrays compared element by
     * element; the javaClass check makes any other type unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as V1Header

        if (server2app != other.server2app) return false
        if (hasPretty != other.hasPretty) return false
        if (contentType != other.contentType) return false
        if (rawDataSize != other.rawDataSize) return false
        if (rawFileOffset != other.rawFileOffset) return false
        if (!textBlocks.contentEquals(other.textBlocks)) return false
        if (prettyLabel != other.prettyLabel) return false
        if (prettySize != other.prettySize) return false
        if (prettyOffset != other.prettyOffset) return false
        if (!prettyBlocks.contentEquals(other.prettyBlocks)) return false

        return true
    }

    /**
     * Combines every field compared in equals with the usual factor of 31, using contentHashCode
     * for the arrays, so equal headers hash alike.
     */
    override fun hashCode(): Int {
        var result = if (server2app) 1 else 0
        result = 31 * result + (if (hasPretty) 1 else 0)
        result = 31 * result + contentType.hashCode()
        result = 31 * result + rawDataSize
        result = 31 * result + rawFileOffset
        result = 31 * result + textBlocks.contentHashCode()
        result = 31 * result + prettyLabel.hashCode()
        result = 31 * result + prettySize
        result = 31 * result + prettyOffset
        result = 31 * result + prettyBlocks.contentHashCode()
        return result
    }

    /**
     * contentToString prints the array elements, for example [3000, 120], instead of an identity
     * string.
     */
    override fun toString(): String {
        return "V1Header(server2app=$server2app, hasPretty=$hasPretty, contentType=$contentType, rawDataSize=$rawDataSize, rawFileOffset=$rawFileOffset, textBlocks=${textBlocks.contentToString()}, prettyLabel=$prettyLabel, prettySize=$prettySize, prettyOffset=$prettyOffset, prettyBlocks=${prettyBlocks.contentToString()})"
    }

}
