/*
 * Stand-in for the push SDK's category filter list (not served): one checked row per category,
 * checked while it is selected; a tap is handed to the listener.
 */
package com.pritanor.android.smartechappinbox.views.adapter

import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import com.pritanor.android.smartechappinbox.network.model.SMTInboxCategory

class CategoryAdapter(private val categories: ArrayList<SMTInboxCategory>, private val listener: ItemClickListener) :
    RecyclerView.Adapter<CategoryAdapter.Holder>() {

    interface ItemClickListener {
        fun itemClick(pos: Int)
    }

    class Holder(val view: CheckedTextView) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val row = CheckedTextView(parent.context)
        row.setPadding(32, 24, 32, 24)
        return Holder(row)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val category = categories[position]
        holder.view.text = category.name
        holder.view.isChecked = category.state
        holder.view.setCheckMarkDrawable(if (category.state) android.R.drawable.checkbox_on_background else android.R.drawable.checkbox_off_background)
        holder.view.setOnClickListener { listener.itemClick(holder.bindingAdapterPosition) }
    }

    override fun getItemCount() = categories.size
}
