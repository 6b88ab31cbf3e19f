package pcap

import java.io.OutputStream

/**
 * Little-endian; OutputStream.write keeps only the low 8 bits of each value.
 */
internal fun OutputStream.write2Le(i: Int) { write(i); write(i ushr 8); }
internal fun OutputStream.write4Le(l: Long) {
	write(l.toInt()); write((l ushr 8).toInt()); write((l ushr 16).toInt()); write((l ushr 24).toInt()); }
