/*
 * Little-endian writers for pcap headers and call-form wrappers around the big-endian writers;
 * OutputStream.write keeps only the low byte of each int.
 */
package pcap

import java.io.OutputStream

internal fun OutputStream.write2Le(i: Int) { write(i); write(i ushr 8); }
internal fun OutputStream.write4Le(l: Long) {
	write(l.toInt()); write((l ushr 8).toInt()); write((l ushr 16).toInt()); write((l ushr 24).toInt()); }

/**
 * Big-endian writers in call form, for TCPPacket.
 */
internal fun write2(out: OutputStream, i: Int) = out.write2(i)
internal fun write4(out: OutputStream, l: Long) = out.write4(l)
