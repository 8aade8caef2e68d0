package com.pribetix.emergency.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * Row of dots under the guidance pages (activity_guidance `indicator`): one dot per page, the
 * current page's dot highlighted. setViewPager takes the pager and its page count.
 */
class PageIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs), ViewPager.OnPageChangeListener {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density
    private var count = 0
    var currentPosition = 0
        private set

    fun setViewPager(viewPager: ViewPager, count: Int) {
        this.count = count
        currentPosition = viewPager.currentItem
        viewPager.removeOnPageChangeListener(this)
        viewPager.addOnPageChangeListener(this)
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = (count * 8 * density + (count - 1).coerceAtLeast(0) * 8 * density).toInt()
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize((8 * density).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = 4 * density
        for (i in 0 until count) {
            paint.color = if (i == currentPosition) Color.parseColor("#2F6FE4") else Color.parseColor("#C9D0DC")
            canvas.drawCircle(radius + i * 16 * density, height / 2f, radius, paint)
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        currentPosition = position
        invalidate()
    }

    override fun onPageScrollStateChanged(state: Int) {}
}
