/*
 * Writes bytes straight to the file while recording block lengths in splitSize. A block closes
 * after a newline once it holds at least 3000 bytes, or is cut at 4000. leftover carries the open
 * block's length between write calls until flush records it.
 */
package capt

import java.io.RandomAccessFile

class TextSplitWriter(private val w: RandomAccessFile)  {
    val splitSize = ArrayList<Int>()
    private var leftover = 0
    private val low = 3000
    private val hi = 4000

    fun flush() {
        if (leftover>0) {
            splitSize.add(leftover)
            leftover = 0
        }
    }

    fun write(data:ByteArray) {
        var newBlock = leftover
        data.forEachIndexed{
            index, byte ->
            if (newBlock + index >=hi) {
                splitSize.add(newBlock + index)
                newBlock = -index
            } else {
                if (byte == 10.toByte() && (newBlock + index + 1) >= low) {
                    splitSize.add(newBlock + index + 1)
                    newBlock = - (index + 1)
                }
            }
        }
        leftover = newBlock + data.size
        w.write(data)
    }

}
