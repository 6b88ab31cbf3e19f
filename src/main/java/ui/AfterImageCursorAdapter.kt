/*
 * List adapter over a Cursor that can hide rows without requerying. delete records hidden cursor
 * positions in a sorted set, getCount subtracts them, and getAdjustedCursor maps a display
 * position past the hidden rows before moving the cursor; getItemId reads _id this way.
 * changeCursor closes a replaced cursor and clears the set, since stored positions belong to the
 * old cursor.
 */
package ui

import android.content.Context
import android.database.Cursor
import android.widget.BaseAdapter

import java.util.TreeSet

abstract class AfterImageCursorAdapter(@Suppress("UNUSED_PARAMETER") ctx: Context) : BaseAdapter() {
    // delete() で削除済みとされたカーソル上の位置
    private val list = TreeSet<Int>()

    private var cursor: Cursor? = null

    fun getAdjustedCursor(position: Int): Cursor? {
        val c = cursor
        return if (c == null) {
            null
        } else {
            c.moveToPosition(adjustPosition(position))
            c
        }
    }

    fun changeCursor(c: Cursor?) {
        // The old cursor is closed only when a different cursor replaces it, so passing the same
        // cursor keeps it open.
        if (c != cursor) {
            cursor?.let {
                if (!it.isClosed) {
                    it.close()
                }
            }
        }
        list.clear()
        cursor = c
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        val c = cursor

        return if (c == null || c.isClosed) {
            0
        } else {
            // Clamped at zero in case more positions are hidden than the cursor has rows.
            val ret = c.count - list.size
            if (ret <= 0) {
                0
            } else {
                ret
            }
        }
    }

    override fun getItemId(position: Int): Long {
        val c = getAdjustedCursor(position)

        return if (c == null) {
            0
        } else {
            c.getLong(c.getColumnIndexOrThrow("_id"))
        }
    }

    // 削除済みの位置を飛ばして、表示上の位置をカーソル上の位置に変換する
    fun adjustPosition(position: Int): Int {
        var adjust = position
        val first = list.lower(position)

        if (first != null) {
            val start = list.first()

            // Example with hidden {2, 5} and position 4: lower(4) is 2, the subset 2..2 has one
            // entry, so adjust is 5; headSet(5) has size 2, which is more than 1, so adjust
            // becomes 6; headSet(6) has size 2, which is not more than 2, so the result is 6.
            adjust += list.subSet(start, true, first, true).size
        }
        // Steps forward until every deleted cursor position up to adjust has been skipped.
        while (list.headSet(adjust, true).size > adjust - position) {
            ++adjust
        }
        return adjust
    }

    fun delete(pos: IntArray) {
        for (p in pos) {
            // Negative positions are ignored; each display position is stored as the cursor
            // position it shows.
            if (p >= 0) {
                list.add(adjustPosition(p))
            }
        }
        notifyDataSetChanged()
    }
}
