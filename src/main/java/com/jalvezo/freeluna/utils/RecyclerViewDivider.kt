/*
 * Draws a dotted divider under every visible RecyclerView row, spanning the list's width inside
 * its left and right padding.
 */
package com.jalvezo.freeluna.utils

import android.content.Context
import android.graphics.Canvas
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView

import com.jalvezo.freeluna.R

class RecyclerViewDivider(val context: Context) : RecyclerView.ItemDecoration() {

  private val divider = ResourcesCompat.getDrawable(context.resources, R.drawable.dotted_line, null)

  override fun onDraw(c: Canvas?, parent: RecyclerView?, state: RecyclerView.State?) {
    val left = parent?.paddingLeft as Int
    val right = parent!!.width - parent.paddingRight
    val lastChildIndex = parent.childCount - 1

    // An empty list gives lastChildIndex -1, so the range is empty and nothing is drawn.
    for (i in 0..lastChildIndex) {
      val child = parent.getChildAt(i)

      val params = child.layoutParams as RecyclerView.LayoutParams
      // Starting below the bottom margin keeps the line out of the row's margin area.
      val top = child.bottom + params.bottomMargin

      if (divider != null) {
        val bottom = top + divider.intrinsicHeight

        divider.setBounds(left, top, right, bottom)
        divider.draw(c)
      }
    }
  }

}
