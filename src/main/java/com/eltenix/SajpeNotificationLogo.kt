/*
 * Renders two notification images from the brand drawable and caches each one on first use.
 * smallIcon trims the logo to its opaque bounds and turns it into a white silhouette on 96 px.
 * bitmap draws it inside a 192 px white disc with an outline. Both getters read a volatile field
 * and check it again under the object's lock, so concurrent first calls render only once.
 */
package com.eltenix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Icon

/** Builds notification bitmaps on first use and caches them. */
object SajpeNotificationLogo {
  /**
   * Volatile so that a value written under the lock is seen by reads that take no lock.
   */
  @Volatile private var cached: Bitmap? = null
  @Volatile private var small: Icon? = null

  /** Tight, white brand-only badge for status-bar notifications. */
  fun smallIcon(context: Context): Icon = small ?: synchronized(this) {
    small ?: renderSmall(context).also { small = it }
  }

  private fun renderSmall(context: Context): Icon {
    val resources = context.resources
    val source = BitmapFactory.decodeResource(
      resources,
      R.drawable.sajpe_brand_icon,
      BitmapFactory.Options().apply {
        inScaled = false
        // Decodes at a quarter of the width and height, so the pixel scan below visits one
        // sixteenth of the pixels.
        inSampleSize = 4
      }
    )
    // The bounds start inverted so that the first qualifying pixel pulls them in; right and bottom
    // are exclusive.
    var left = source.width
    var top = source.height
    var right = 0
    var bottom = 0
    for (y in 0 until source.height) {
      for (x in 0 until source.width) {
        if (Color.alpha(source.getPixel(x, y)) >= 96) {
          if (x < left) left = x
          if (y < top) top = y
          if (x + 1 > right) right = x + 1
          if (y + 1 > bottom) bottom = y + 1
        }
      }
    }
    // When no pixel reaches alpha 96, the bounds stay inverted and the packaged resource icon is
    // used instead.
    if (right <= left || bottom <= top) {
      source.recycle()
      return Icon.createWithResource(context, R.drawable.sajpe_notification)
    }
    val output = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
    val width = (right - left).toFloat()
    val height = (bottom - top).toFloat()
    // The longer side becomes 88 px and the crop is centred. A 40×20 crop gets scale 2.2 and is
    // drawn at (4,26)–(92,70).
    val scale = 88f / maxOf(width, height)
    Canvas(output).drawBitmap(
      source,
      Rect(left, top, right, bottom),
      RectF(
        (96f - width * scale) / 2f,
        (96f - height * scale) / 2f,
        (96f + width * scale) / 2f,
        (96f + height * scale) / 2f
      ),
      Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        // SRC_IN keeps the source alpha but paints every pixel white.
        colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
      }
    )
    source.recycle()
    return Icon.createWithBitmap(output)
  }

  fun bitmap(context: Context): Bitmap =
    cached ?: synchronized(this) { cached ?: render(context).also { cached = it } }

  /**
   * Returns a new Icon on each call that wraps the same cached bitmap.
   */
  fun icon(context: Context): Icon = Icon.createWithBitmap(bitmap(context))

  private fun render(context: Context): Bitmap {
    val size = 192
    val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
      color = Color.WHITE
    }
    canvas.drawCircle(size / 2f, size / 2f, size / 2f - 1f, paint)

    // Reads only the dimensions, so the sample size can be chosen without decoding any pixels.
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true; inScaled = false }
    BitmapFactory.decodeResource(context.resources, R.drawable.sajpe_brand_icon, options)
    var sample = 1
    // Doubles while both sides still exceed 384. A 1024×1024 source gives 4 (256 px), while a
    // 2000×300 source stays at 1.
    while (options.outWidth / sample > 384 && options.outHeight / sample > 384) sample *= 2
    val logo = BitmapFactory.decodeResource(
      context.resources,
      R.drawable.sajpe_brand_icon,
      BitmapFactory.Options().apply { inScaled = false; inSampleSize = sample }
    )
    // If decoding fails, only the disc and its outline are drawn.
    if (logo != null) {
      canvas.save()
      canvas.clipPath(android.graphics.Path().apply {
        addCircle(size / 2f, size / 2f, size / 2f - 2f, android.graphics.Path.Direction.CW)
      })
      // A 12 px inset leaves a 168 px square. The logo is stretched to fill that square, whatever
      // its aspect ratio.
      val inset = size * 0.0625f
      canvas.drawBitmap(logo, null, RectF(inset, inset, size - inset, size - inset), paint)
      canvas.restore()
      logo.recycle()
    }
    paint.apply {
      style = Paint.Style.STROKE
      strokeWidth = 1.5f
      color = Color.rgb(224, 232, 227)
    }
    canvas.drawCircle(size / 2f, size / 2f, size / 2f - 1f, paint)
    return output
  }
}
