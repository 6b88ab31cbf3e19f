package capt

/**
 * Direction byte of a record header, as CaptWriter writes it.
 */
const val DIRECTION_APP2SERVER: Byte = 0
const val DIRECTION_SERVER2APP: Byte = 1

/**
 * One record of a capture file: its time in ms, its direction and where its payload lies.
 */
data class CaptHeader(val time: Long, val dir: Byte, val bodyOffset: Long, val bodySize: Int)
