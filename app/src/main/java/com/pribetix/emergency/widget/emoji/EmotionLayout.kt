/*
 * Builds a paged emoji picker: it inflates the panel layout, fills a ViewPager with one GridView
 * per page, and adds one indicator dot per page below it. Codes are taken in EmojiManager.emojis
 * order, and each page takes the next pageSize of them, followed directly by a delete cell. Each
 * page's grid turns a tap into a code and passes it to the listener. Every cell's picture is
 * loaded through EmojiManager.imageLoader, so EmojiManager.init must have run before the cells are
 * shown.
 */
package com.pribetix.emergency.widget.emoji

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.pribetix.emergency.R

/**
 * The emoji panel (id elEmotion in the room layouts): pages of emoji cells, each page ending in a delete
 * cell. A tap reports the emoji code (or "/DEL") to the listener set with setEmotionSelectedListener.
 */
class EmotionLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val columns = 7
    private val rows = 3
    /** Emoji per page; the last cell of a page is the delete cell. */
    private val pageSize = columns * rows - 1

    private var listener: EmotionSelectedListener? = null
    private val codes: List<String> = EmojiManager.emojis.keys.toList()
    /**
     * Ceiling division: with the 12 codes in the map and a pageSize of 20, (12 + 19) / 20 = 1
     * page, while 21 codes would give 2 pages; an empty map gives 0 pages and no dots.
     */
    private val pageCount = (codes.size + pageSize - 1) / pageSize

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.emotion_layout, this, true)
        val viewPager = findViewById<ViewPager>(R.id.vpEmotioin)!!
        val pageNumber = findViewById<LinearLayout>(R.id.llPageNumber)!!
        viewPager.adapter = EmotionPagerAdapter()
        // Each dot is a 6 dp square with 6 dp margins on its left and right, which is 12 px at
        // density 2.0; the first dot starts dark because the pager opens on page 0.
        val dotSize = (6 * resources.displayMetrics.density).toInt()
        for (i in 0 until pageCount) {
            pageNumber.addView(View(context).apply {
                layoutParams = LayoutParams(dotSize, dotSize).apply { setMargins(dotSize, 0, dotSize, 0) }
                setBackgroundColor(if (i == 0) 0xFF666666.toInt() else 0xFFCCCCCC.toInt())
            })
        }
        // On every page change all dots are repainted, so only the dot at the selected position is
        // dark.
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                for (i in 0 until pageNumber.childCount) {
                    pageNumber.getChildAt(i).setBackgroundColor(if (i == position) 0xFF666666.toInt() else 0xFFCCCCCC.toInt())
                }
            }
        })
    }

    fun setEmotionSelectedListener(listener: EmotionSelectedListener?) {
        this.listener = listener
    }

    private inner class EmotionPagerAdapter : PagerAdapter() {
        override fun getCount(): Int = pageCount

        /**
         * instantiateItem returns the grid itself as the page key, so a view matches its key only
         * when they are the same object.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Page 1 with a pageSize of 20 takes codes 20 until min(size, 40); minOf keeps the end
            // of the last page inside the list.
            val pageCodes = codes.subList(position * pageSize, minOf(codes.size, (position + 1) * pageSize))
            val grid = GridView(context).apply {
                numColumns = columns
                gravity = Gravity.CENTER
                adapter = EmotionGridAdapter(pageCodes)
                // An index equal to pageCodes.size is the delete cell and is reported as
                // DELETE_KEY; if no listener is set, the tap is dropped.
                setOnItemClickListener { _, _, index, _ ->
                    listener?.onEmojiSelected(if (index < pageCodes.size) pageCodes[index] else EmojiManager.DELETE_KEY)
                }
            }
            container.addView(grid)
            return grid
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }

    /** The cells of one page: its emoji, then the delete cell. */
    private inner class EmotionGridAdapter(private val pageCodes: List<String>) : BaseAdapter() {
        /**
         * The grid has one more cell than the page has codes, and that extra cell is the delete
         * cell.
         */
        override fun getCount(): Int = pageCodes.size + 1

        override fun getItem(position: Int): Any =
            if (position < pageCodes.size) pageCodes[position] else EmojiManager.DELETE_KEY

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // A recycled ImageView is reused as it is; a new cell is 40 dp of picture plus 8 dp of
            // padding on each side, so 56 dp square, or 112 px at density 2.0.
            val cell = (convertView as? ImageView) ?: ImageView(context).apply {
                val size = (40 * resources.displayMetrics.density).toInt()
                val pad = (8 * resources.displayMetrics.density).toInt()
                layoutParams = AbsListView.LayoutParams(size + 2 * pad, size + 2 * pad)
                setPadding(pad, pad, pad, pad)
            }
            val code = getItem(position) as String
            // DELETE_KEY has no entry in the map, so its cell falls back to the delete picture.
            val picture = EmojiManager.emojis[code] ?: R.drawable.emoji_del
            cell.contentDescription = code
            // The resource id is turned into an android.resource URI for the loader; if no loader
            // is set, the cell is given no new picture.
            EmojiManager.imageLoader?.loadImage(context, "android.resource://${context.packageName}/$picture", cell)
            return cell
        }
    }
}
