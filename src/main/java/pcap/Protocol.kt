/*
 * Computes the one's-complement Internet checksum over several arrays and provides big-endian
 * stream writers.
 */
package pcap

import java.io.OutputStream
import kotlin.ranges.step

internal fun checksum(vararg dataList: ByteArray): Int {
	var sum: Int = 0
	for(data in dataList) {
		// Adds 16-bit big-endian words and folds any carry above bit 15 back in.
		for(i in 1..(data.size / 2) * 2 step 2) {
			sum += ((data[i - 1].toInt() and 0xff) shl 8) or (data[i].toInt() and 0xff)
			sum = (sum and 0xffff) + (sum ushr 16)
		}
		// An odd trailing byte is padded as a high byte for each array separately, so 0xAB adds
		// 0xAB00.
		if((data.size % 2) == 1) {
			sum += (data[data.size - 1].toInt() and 0xff) shl 8
			sum = (sum ushr 16) + (sum and 0xffff)
		}
	}
	return (sum and 0xffff) xor 0xffff
}

internal fun OutputStream.write2(i: Int) { write(i shr 8); write(i) }
internal fun OutputStream.write4(l: Long) {
	write((l shr 24).toInt()); write((l shr 16).toInt()); write((l shr 8).toInt()); write(l.toInt()); }
