/*
 * Shows coupons as a scrolling list of rows. The adapter keeps the current list, inflates
 * coupon_layout rows and hands each coupon to an Item holder. addData swaps in a whole new list
 * and redraws every row. Item.bindData fills in the texts, loads a round icon with Picasso and
 * calls checkValidity, which picks the validity text and row background from the coupon's two
 * optional dates. A tap marks the row as selected and passes the coupon to the CouponListener
 * given at construction.
 */
package com.jalvezo.freeluna.main.coupons

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.jalvezo.freeluna.FreeLuna
import com.jalvezo.freeluna.R
import com.jalvezo.freeluna.data.Coupon
import com.jalvezo.freeluna.utils.CircleTransform
import com.jalvezo.ui_bindings.coupon.CouponConstants
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The listener is passed on unchanged to every Item created in onCreateViewHolder, so all rows
 * report clicks to the same receiver.
 */
class CouponsAdapter(val context: Context,
                     private val listener: Item.CouponListener) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts empty, so the list shows no rows until addData is called.
     */
    private var couponList: List<Coupon> = listOf()

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.coupon_layout, parent, false)
        return Item(view, listener, context)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates Item holders. position comes
        // from RecyclerView and stays below getItemCount.
        couponList?.let { (holder as Item).bindData(it[position]) }
    }

    override fun getItemCount(): Int {
        return if (couponList != null) couponList.size else 0
    }

    /**
     * Stores the given list as it is, without copying it. notifyDataSetChanged then rebinds every
     * visible row, with no per-item animations.
     */
    fun addData(list: List<Coupon>) {
        this.couponList = list
        this.notifyDataSetChanged()
    }


    /**
     * Rows are recycled, so bindData resets the title, value, validity text, background, image,
     * selected state and click listener on every bind.
     */
    class Item(itemView: View,
               internal val listener: CouponListener,
               val context: Context) :
            RecyclerView.ViewHolder(itemView) {

        /**
         * Each field is found again with findViewById on every bind, because the holder caches no
         * child views.
         */
        fun bindData(coupon: Coupon) {
            itemView.findViewById<TextView>(R.id.coupon_title).text = coupon.name
            itemView.findViewById<TextView>(R.id.coupon_value).text = coupon.value

            checkValidity(coupon, itemView)

            // set coupon picture
            Picasso.with(FreeLuna.getInstance())
                    .load(coupon.icon?.fullSize)
                    .transform(CircleTransform())
                    .into(itemView.findViewById<ImageView>(R.id.coupon_image))

            // click on coupon
            itemView.isSelected = false
            // The row stays selected after a tap until it is bound again, because bindData first
            // sets isSelected back to false.
            itemView.setOnClickListener {
                itemView.isSelected = true
                listener.onCouponClicked(coupon)
            }
        }


        /**
         * CouponsFragment implements this interface to open the detail screen.
         */
        interface CouponListener {
            fun onCouponClicked(coupon: Coupon)
        }

        /**
         * Chooses one of three states. Expired: expiresAt is set and now is not before it, and
         * redeemableFrom is ignored. Not yet active: redeemableFrom is set and now is not after
         * it. Active: every other case. For example, with expiresAt tomorrow and redeemableFrom
         * yesterday, the row shows the valid text plus the formatted expiry date on the active
         * background. The strict comparisons mean an instant equal to expiresAt counts as expired,
         * and one equal to redeemableFrom counts as not yet active.
         */
        private fun checkValidity(coupon: Coupon, itemView: View) {
            // Locale.US keeps the formatted dates the same whatever the device language is.
            val sdf = SimpleDateFormat(CouponConstants.simpleDate, Locale.US)
            val expiresAt = coupon.expiresAtDate
            val redeemableFrom = coupon.redeemableFromDate
            if (expiresAt != null) {
                if (System.currentTimeMillis() < expiresAt.time) {
                    if (redeemableFrom != null) {
                        if (System.currentTimeMillis() > redeemableFrom.time) {
                            // Html.fromHtml parses the joined valid and valid_until strings, so
                            // any tags in those resources show as styling.
                            itemView.findViewById<TextView>(R.id.coupon_validita).text =
                                    Html.fromHtml(
                                            context.resources.getString(R.string.valid) +
                                                    String.format(context.resources.getString(R.string.valid_until),
                                                            sdf.format(expiresAt)))
                            itemView.setBackgroundResource(R.drawable.active_coupon_background_selector)
                        } else {
                            // The active_from text is set as a plain string and is not parsed as
                            // HTML.
                            itemView.findViewById<TextView>(R.id.coupon_validita).text =
                                    String.format(context.resources.getString(R.string.active_from),
                                            sdf.format(redeemableFrom))
                            itemView.setBackgroundResource(R.drawable.inactive_coupon_background_selector)
                        }
                    } else {
                        itemView.findViewById<TextView>(R.id.coupon_validita).text =
                                Html.fromHtml(String.format(context.resources.getString(R.string.valid)) +
                                        String.format(context.resources.getString(R.string.valid_until),
                                                sdf.format(expiresAt)))
                        itemView.setBackgroundResource(R.drawable.active_coupon_background_selector)
                    }
                } else {
                    // An expired coupon shows only the expired text, with no date.
                    itemView.findViewById<TextView>(R.id.coupon_validita)
                            .text = context.resources.getString(R.string.expired)
                    itemView.setBackgroundResource(R.drawable.expired_coupon_background_selector)
                }
            } else if (redeemableFrom != null) {
                // With no expiry date, a coupon that is already redeemable shows the valid text
                // with no end date.
                if (System.currentTimeMillis() > redeemableFrom.time) {
                    itemView.findViewById<TextView>(R.id.coupon_validita).text =
                            Html.fromHtml(context
                                    .resources
                                    .getString(R.string.valid))
                    itemView.setBackgroundResource(R.drawable.active_coupon_background_selector)
                } else {
                    itemView.findViewById<TextView>(R.id.coupon_validita)
                            .text =
                            String.format(context.resources.getString(R.string.active_from),
                                    sdf.format(redeemableFrom))
                    itemView.setBackgroundResource(R.drawable.inactive_coupon_background_selector)
                }
            } else {
                // With neither date set, the coupon is always shown as active.
                itemView.findViewById<TextView>(R.id.coupon_validita)
                        .text = Html.fromHtml(String.format(context.resources.getString(R.string.valid)))
                itemView.setBackgroundResource(R.drawable.active_coupon_background_selector)
            }
        }
    }
}
