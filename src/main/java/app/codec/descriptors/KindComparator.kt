/*
 * A single Comparator whose kind field picks one of several orderings over unrelated value types.
 * Each branch casts both arguments to its own type, so an instance must only be given values
 * matching its kind; anything else fails with ClassCastException inside compare. The shared
 * longOrder instance uses kind 0, which is natural Long order.
 */
package app.codec.descriptors

import android.view.View
import callables.CallableEntry
import callables.CallableOrder
import com.google.android.gms.location.ActivityTransition
import common.Checks
import java.lang.reflect.Method
import java.util.WeakHashMap
import ordering.ValueOrdering
import priority.PriorityItem
import ranking.RankedItem
import viewsupport.ViewLayering
import viewsupport.ViewRegistry

class KindComparator(@JvmField val kind: Int) : Comparator<Any?> {

    companion object {
        @JvmField
        val longOrder: KindComparator = KindComparator(0)
    }

    /**
     * Unlisted kinds, including negative ones, fall through to the ActivityTransition ordering in
     * the else branch.
     */
    override fun compare(a: Any?, b: Any?): Int = when (kind) {
        0 -> (a as Long).compareTo(b as Long)
        1 -> (a as RankedItem).rank - (b as RankedItem).rank
        2 -> (a as ByteArray).size - (b as ByteArray).size
        3 -> ValueOrdering.compareValues((a as Method).name, (b as Method).name)
        4 -> ValueOrdering.compareValues((a as CallableEntry).sortKey(), (b as CallableEntry).sortKey())
        5 -> (CallableOrder.DEFAULT.invoke(a, b) as Number).toInt()
        6 -> ValueOrdering.compareValues(
            (a as io.sentry.android.replay.l).b,
            (b as io.sentry.android.replay.l).b
        )
        7 -> ValueOrdering.compareValues((a as io.sentry.rrweb.b_2).b, (b as io.sentry.rrweb.b_2).b)
        8 -> (a as PriorityItem).priority - (b as PriorityItem).priority
        9 -> {
            val x = a as View
            val y = b as View
            // Read only so that ViewRegistry is initialized before the depths are queried.
            val registry: WeakHashMap<*, *> = ViewRegistry.views
            // Deeper views sort first, which reverses natural order. For example, depths 3 and 1
            // give -1, so the depth-3 view comes before the depth-1 view.
            val depthX = ViewLayering.depthOf(x)
            val depthY = ViewLayering.depthOf(y)
            if (depthX > depthY) -1 else if (depthX < depthY) 1 else 0
        }

        else -> {
            Checks.checkNotNull(a as ActivityTransition)
            Checks.checkNotNull(b as ActivityTransition)
            // Compares field a first and uses b only to break ties. For example, (2,5) against
            // (2,7) has equal a values, and 5 < 7 gives -1; equal a and b give 0.
            var r: Int = a.a
            val s: Int = b.a
            if (r == s) {
                r = a.b
                val v: Int = b.b
                r = if (r == v) 0 else if (r < v) (-1) else 1
            } else if (r < s) {
                r = -1
            } else {
                r = 1
            }
            r
        }
    }
}
