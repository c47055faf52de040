/*
 * Shows one coupon passed in the launching intent: its name, image, value, description, validity
 * period and, while it is valid, a QR code of its serial. onCreate does all the work. It sets up
 * the toolbar, sends the user back to MainActivity when offline, and updates the badge counter if
 * the intent came from a notification. It then classifies the coupon with checkValidity and lets
 * that result pick the colours and which views are shown. generateQR turns the serial into a
 * bitmap, setValidityPeriodText builds the date-range line, and the companion object builds the
 * intents that carry the coupon.
 */
package com.jalvezo.freeluna.main.coupons.detail

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Html
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.jalvezo.freeluna.R
import com.jalvezo.freeluna.data.Coupon
import com.jalvezo.freeluna.main.MainActivity
import com.jalvezo.freeluna.main.coupons.CouponsFragment
import com.jalvezo.freeluna.utils.CircleTransform
import com.jalvezo.freeluna.utils.ConnectionManager
import com.jalvezo.freeluna.utils.CouponCounter
import com.jalvezo.ui_bindings.coupon.CouponConstants
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Locale

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * Reads its coupon only from the "coupon" Parcelable extra, so callers should build the intent
 * through createIntent or createIntentFromNotification, which use the same keys.
 */
class CouponDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_coupon_detail)

        val toolbar = findViewById<Toolbar>(R.id.coupon_toolbar)
        setSupportActionBar(toolbar)

        // The translucent status flag is added only on Lollipop and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)
        // Passing a null theme loads the drawable without theme attributes applied.
        val upArrow: Drawable? = ResourcesCompat.getDrawable(resources, R.drawable.ic_action_arrow_back, null)
        actionBar?.setHomeAsUpIndicator(upArrow)

        val connectionManager = ConnectionManager(this)
        if (!connectionManager.checkNetwork()) {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("upNavigation", true)
            // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity in the task and
            // removes the activities above it, instead of creating a new one. The "upNavigation"
            // extra travels with the intent.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
            finish()
        }

        title = resources.getString(R.string.coupon_title)
        var coupon: Coupon? = null
        if (intent != null) {
            // A missing extra leaves coupon null, and the whole display block below is then
            // skipped, so the layout stays as inflated.
            coupon = intent.getParcelableExtra("coupon") as Coupon?

            val firedFromNotification = intent.getBooleanExtra("fromNotification", false)
            if (firedFromNotification) {
                // Each open from a notification takes one from CouponCounter and broadcasts
                // UPDATE_BADGE_ACTION, so receivers registered for that action can refresh their
                // badge.
                CouponCounter.minusOne()
                val updateBadgeIntent = Intent().apply {
                    action = CouponsFragment.UPDATE_BADGE_ACTION
                }
                sendBroadcast(updateBadgeIntent)
            }

        }

        coupon?.let { mCoupon ->
            val couponValidity = checkValidity(mCoupon)
            // checkValidity returns only EXPIRED, NOT_YET_VALID or VALID.
            setValidityTextColor(couponValidity)
            val couponName = findViewById<TextView>(R.id.coupon_name)
            couponName.text = mCoupon.name

            mCoupon.icon?.let { image ->
                val imageView = findViewById<ImageView>(R.id.coupon_image_detail)
                imageView.visibility = View.VISIBLE
                // Picasso loads image.fullSize asynchronously and places it into the same view
                // once it is ready.
                Picasso.with(this)
                        .load(image.fullSize)
                        .transform(CircleTransform())
                        .into(findViewById<ImageView>(R.id.coupon_image_detail))
            } ?: run {
                val imageView = findViewById<ImageView>(R.id.coupon_image_detail)
                imageView.visibility = View.GONE
            }


            // Only a VALID coupon shows the QR code and serial. The other two states hide both and
            // show a coloured message instead.
            when (couponValidity) {
                CouponConstants.EXPIRED -> {
                    findViewById<TextView>(R.id.coupon_validity_text).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.coupon_validity_text).text = resources.getString(R.string.expired_coupon2)
                    findViewById<TextView>(R.id.coupon_validity_text).setTextColor(ContextCompat.getColor(this, R.color.pale_red))
                    findViewById<ImageView>(R.id.qr_code).visibility = View.GONE
                    findViewById<TextView>(R.id.coupon_serial).visibility = View.GONE
                }
                CouponConstants.NOT_YET_VALID -> {
                    findViewById<TextView>(R.id.coupon_validity_text).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.coupon_validity_text).text = resources.getString(R.string.not_yet_valid_coupon2)
                    findViewById<TextView>(R.id.coupon_validity_text).setTextColor(ContextCompat.getColor(this, R.color.warm_grey))
                    findViewById<ImageView>(R.id.qr_code).visibility = View.GONE
                    findViewById<TextView>(R.id.coupon_serial).visibility = View.GONE
                }
                CouponConstants.VALID -> {
                    findViewById<TextView>(R.id.coupon_validity_text).visibility = View.GONE
                    findViewById<ImageView>(R.id.qr_code).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.qr_code).setImageBitmap(generateQR(mCoupon.serial))
                    findViewById<TextView>(R.id.coupon_serial).text = mCoupon.serial
                    // The keep-screen-on flag and the full brightness override stay on this window
                    // for as long as the activity is showing.
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    val lp = window.attributes
                    lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
                    window.attributes = lp
                }
            }

            val validityPeriodText = setValidityPeriodText(mCoupon)
            // An empty result means the coupon has neither date, so the generic valid label is
            // shown in dark_lime_green instead of a date range.
            if (validityPeriodText != "") {
                findViewById<TextView>(R.id.coupon_valid).visibility = View.VISIBLE
                findViewById<TextView>(R.id.coupon_validity_detail).visibility = View.VISIBLE
                findViewById<TextView>(R.id.coupon_validity_detail).text = validityPeriodText
            } else {
                findViewById<TextView>(R.id.coupon_valid).visibility = View.VISIBLE
                findViewById<TextView>(R.id.coupon_validity_detail).visibility = View.GONE
                findViewById<TextView>(R.id.coupon_valid).text = resources.getString(R.string.green_valid)
                findViewById<TextView>(R.id.coupon_valid).setTextColor(ContextCompat.getColor(this, R.color.dark_lime_green))
            }

            findViewById<TextView>(R.id.coupon_value_detail).text = mCoupon.value

            mCoupon.description?.let {
                findViewById<TextView>(R.id.coupon_description).visibility = View.VISIBLE
                // The description is treated as HTML and rendered with its markup.
                findViewById<TextView>(R.id.coupon_description).text = Html.fromHtml(it)
            } ?: run {
                findViewById<TextView>(R.id.coupon_description).visibility = View.GONE
            }


        }

    }

    override fun attachBaseContext(newBase: Context?) {
        // Wrapping the base context lets Calligraphy apply its font handling to views inflated in
        // this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Every item, including the home arrow, is handled as back and reported as consumed.
        onBackPressed()
        return true
    }

    /**
     * Rather than popping to the previous screen, back always brings MainActivity forward and then
     * closes this screen. It uses the same flags and extra as the offline case.
     */
    override fun onBackPressed() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("upNavigation", true)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        finish()
    }

    private fun generateQR(text: String?): Bitmap {
        val WIDTH = 200
        val writer = MultiFormatWriter()
        // The requested size is WIDTH by WIDTH, and the row stride passed to setPixels below is
        // also WIDTH.
        val matrix = writer.encode(text, BarcodeFormat.QR_CODE, WIDTH, WIDTH)
        val width = matrix.width
        val height = matrix.height
        // For example, a 200 by 200 matrix gives 40000 pixels, and row 3 starts at index 600.
        val pixels = IntArray(width * height)

        // Pixels are ARGB ints: opaque black for a set module, opaque white otherwise.
        for (y in 0 until height) {
            val offset = y * width
            for (x in 0 until width) {
                pixels[offset + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Offset 0 and stride WIDTH copy the array row by row into the whole bitmap, starting at
        // its top-left corner.
        bitmap.setPixels(pixels, 0, WIDTH, 0, 0, width, height)
        return bitmap
    }

    private fun setValidityTextColor(validity: Int) {
        val colorInt = when (validity) {
            CouponConstants.VALID -> ContextCompat.getColor(this, R.color.dark_lime_green)
            CouponConstants.EXPIRED -> ContextCompat.getColor(this, R.color.pale_red)
            CouponConstants.NOT_YET_VALID -> ContextCompat.getColor(this, R.color.sea_blue)
            else -> {
                // 0 is a fully transparent colour. onCreate never reaches it, because
                // checkValidity returns only EXPIRED, NOT_YET_VALID or VALID.
                0
            }
        }

        findViewById<TextView>(R.id.coupon_valid).setTextColor(colorInt)
    }

    private fun checkValidity(coupon: Coupon): Int {
        // The fallback dates are parsed with Locale.US, so parsing does not depend on the device
        // locale.
        val format = SimpleDateFormat(CouponConstants.date, Locale.US)
        val currentTime = System.currentTimeMillis()
        // Missing dates fall back to CouponConstants.lastDay and CouponConstants.firstDay, parsed with
        // CouponConstants.date, so an open-ended coupon is still bounded.
        val expiresAt = coupon.expiresAtDate ?: format.parse(CouponConstants.lastDay)
        val redeemableFrom = coupon.redeemableFromDate ?: format.parse(CouponConstants.firstDay)

        // Expiry is checked first, so a past expiry gives EXPIRED even before redeemableFrom. The
        // bounds are strict: a current time exactly equal to either date gives NOT_YET_VALID.
        return when {
            currentTime > expiresAt.time -> CouponConstants.EXPIRED
            currentTime < expiresAt.time && currentTime > redeemableFrom.time -> CouponConstants.VALID
            else -> CouponConstants.NOT_YET_VALID
        }
    }

    private fun setValidityPeriodText(coupon: Coupon): String {
        // Dates are formatted with the pattern from R.string.date_format and Locale.US.
        val format = SimpleDateFormat(resources.getString(R.string.date_format), Locale.US)
        var from: String = ""
        var to: String = ""
        val redeemableFromDate = coupon.redeemableFromDate
        if (redeemableFromDate != null) {
            from = String.format(resources.getString(R.string.from), format.format(redeemableFromDate))
        }
        val expiresAtDate = coupon.expiresAtDate
        if (expiresAtDate != null) {
            // The closing part depends on whether an opening part exists. An expiry alone uses
            // R.string.until, while a start and an expiry use R.string.from followed by
            // R.string.to. A start alone returns only the from part.
            if (from == "") {
                to = String.format(resources.getString(R.string.until), format.format(expiresAtDate))
            } else {
                to = String.format(resources.getString(R.string.to), format.format(expiresAtDate))
            }
        }
        return from + to
    }

    companion object {

        /**
         * The notification flag makes onCreate decrement CouponCounter and broadcast the badge
         * update when the activity opens.
         */
        fun createIntentFromNotification(context: Context, coupon: Coupon): Intent {
            return createIntent(context, coupon, true)
        }

        fun createIntent(context: Context, coupon: Coupon, fromNotification: Boolean = false): Intent {
            val intent = Intent(context, CouponDetailActivity::class.java)
            intent.putExtra("coupon", coupon)

            // The extra is written only when true. onCreate reads it with a false default, so
            // leaving it out means the same as false.
            if (fromNotification) {
                intent.putExtra("fromNotification", true)
            }

            return intent
        }
    }
}
