/*
 * Binds a list of Step objects to single-TextView rows for a RecyclerView picker, showing each
 * step's value and colouring the row by its flag.
 */
package com.meldavo.flashlight.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.meldavo.flashlight.R
import com.meldavo.flashlight.data.Step

/**
 * Shows each step's value; the flagged step is drawn in green, the others in gray.
 */
class FlashingAdapter(private val context: Context, private val listStep: ArrayList<Step>) :
        RecyclerView.Adapter<FlashingAdapter.ViewHolder>() {

    /**
     * The item_step layout must have a TextView as its root, because onCreateViewHolder casts the
     * inflated view.
     */
    class ViewHolder(val tvStep: TextView) : RecyclerView.ViewHolder(tvStep)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_step, parent, false) as TextView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val step = listStep[position]
        holder.tvStep.text = step.value
        /**
         * The colour is set on every bind, in both cases, because a recycled holder keeps the
         * colour of the step it showed last. The list is held by reference and flag is mutable, so
         * a changed flag appears only after the adapter is notified.
         */
        holder.tvStep.setTextColor(ContextCompat.getColor(context, if (step.flag) R.color.green else R.color.gray))
    }

    override fun getItemCount(): Int = listStep.size
}
