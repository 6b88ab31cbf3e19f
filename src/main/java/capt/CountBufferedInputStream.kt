/*
 * Reports how many bytes are buffered but not yet read (count minus pos).
 */
package capt

import java.io.BufferedInputStream
import java.io.InputStream

class CountBufferedInputStream(inputStream: InputStream) : BufferedInputStream(inputStream) {

    fun getCount(): Int {
        return super.count - pos
    }
}
