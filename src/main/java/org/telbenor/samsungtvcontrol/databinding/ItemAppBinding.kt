/*
 * Inflates one list row whose root is a TextView, exposed both as root and as tvAppItem.
 */
package org.telbenor.samsungtvcontrol.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import org.telbenor.samsungtvcontrol.R

/**
 * View binding for layout item_app, written by hand as no plugin generates it here.
 */
class ItemAppBinding private constructor(val root: TextView) {
    val tvAppItem: TextView = root

    companion object {
        /**
         * Pass false for attachToParent: with true, inflate returns parent rather than the row,
         * and the cast fails.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemAppBinding =
            ItemAppBinding(inflater.inflate(R.layout.item_app, parent, attachToParent) as TextView)
    }
}
