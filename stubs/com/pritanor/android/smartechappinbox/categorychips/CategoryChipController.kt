/*
 * Stand-in for the push SDK's category chips (not served). It keeps the inbox's categories: a
 * selected one shows as a chip in the screen's chip group, and closing the chip deselects it and
 * tells the listener. The selected names are what a fetch asks for; each screen starts with none.
 */
package com.pritanor.android.smartechappinbox.categorychips

import android.app.Activity
import android.view.ContextThemeWrapper
import android.view.View
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.pritanor.android.smartechappinbox.R
import com.pritanor.android.smartechappinbox.network.model.SMTInboxCategory

object CategoryChipController {
    interface ICategoryChip {
        fun chipClicked()
    }

    private var listener: ICategoryChip? = null
    private var categories: List<SMTInboxCategory> = emptyList()
    private var chipGroup: ChipGroup? = null

    /** A new screen's presenter: its chips start from no selection. */
    fun setCategoryChipListener(listener: ICategoryChip) {
        this.listener = listener
        categories = emptyList()
        chipGroup = null
    }

    fun initCategory(activity: Activity, view: View, categoryList: ArrayList<SMTInboxCategory>) {
        categories = categoryList
        val group = view.findViewById<ChipGroup>(R.id.chipGroup)
        chipGroup = group
        val themed = ContextThemeWrapper(activity, com.google.android.material.R.style.Theme_MaterialComponents_Light)
        categoryList.forEach { category ->
            group.addView(Chip(themed).apply {
                text = category.name
                isCloseIconVisible = true
                visibility = if (category.state) View.VISIBLE else View.GONE
                setOnCloseIconClickListener {
                    tappedItemIs(category.position)
                    listener?.chipClicked()
                }
            })
        }
    }

    fun tappedItemIs(position: Int) {
        val category = categories[position]
        category.state = !category.state
        chipGroup?.getChildAt(position)?.visibility = if (category.state) View.VISIBLE else View.GONE
    }

    fun getSelectedCategoriesList(): List<String> = categories.filter { it.state }.map { it.name }

    fun listSize() = categories.size

    fun isVisible(position: Int) = categories[position].state

    fun getChipTextAt(position: Int) = categories[position].name
}
