/*
 * Holds one TCP connection's fixed endpoints and MAC addresses, plus its mutable sequence numbers,
 * IP identifiers and last direction.
 */
package cmd

import capt.DIRECTION_APP2SERVER

data class TcpStreamState(
    val serverIp32: Long, val localIp32: Long,
    val serverPort: Int, val localPort: Int,
    var localSeqNo: Long = 0,
    var serverSeqNo: Long = 0,
    var serverIpId: Int = 0,
    var localIpId: Int = 0,
    val localMac: ByteArray,
    val serverMac: ByteArray,
    var lastDir: Int = DIRECTION_APP2SERVER.toInt()
)
