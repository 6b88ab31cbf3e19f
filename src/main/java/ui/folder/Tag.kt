/*
 * Holds a list row's icon and name views, plus the file that row shows.
 */
package ui.folder

import android.widget.ImageView
import android.widget.TextView

import java.io.File

class Tag(val viewImage: ImageView, val viewName: TextView) {
    var file: File? = null

    /**
     * Equality and hashing use only the two views; file is excluded, so tags sharing views are
     * equal whatever file they hold.
     */
    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is Tag) {
                if (viewImage == other.viewImage &&
                        viewName == other.viewName) {
                    return true
                }
            }
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = viewImage.hashCode()
        result = 31 * result + viewName.hashCode()
        return result
    }

    override fun toString(): String {
        return "Tag(viewImage=" + viewImage + ", viewName=" + viewName + ")"
    }
}
