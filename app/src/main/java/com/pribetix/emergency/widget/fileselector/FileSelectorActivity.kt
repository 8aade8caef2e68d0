/*
 * Scans external storage once in onCreate into files, sorts them, and shows them in a ListView
 * whose rows FileAdapter colors by whether they are in selected. A row tap toggles that file in
 * selected within the maxCount limit, then refreshes both the list and the confirm button. Confirm
 * wraps each selected path in an EssFile and returns the list under EXTRA_RESULT_SELECTION. The
 * back button finishes without setting a result.
 */
package com.pribetix.emergency.widget.fileselector

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.pribetix.emergency.R
import com.pribetix.emergency.utils.extension.formatFileSize
import com.pribetix.emergency.widget.fileselector.adapter.bean.EssFile
import java.io.File

/**
 * Lists the files of external storage whose extension is on offer; a tap marks or unmarks a file, the
 * confirm button returns the marked ones (RESULT_OK) to the caller of FileSelector.start().
 */
class FileSelectorActivity : AppCompatActivity() {

    private val files = mutableListOf<File>()
    /**
     * Files are kept in the order they were tapped, and that is the order returned.
     */
    private val selected = mutableListOf<File>()
    private var maxCount = 0
    private lateinit var confirm: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_selector)
        // FileSelector already sends the types in lowercase; a missing extra or an empty array
        // means every file is listed.
        val types = intent.getStringArrayExtra(FileSelector.EXTRA_FILE_TYPES)?.toSet() ?: emptySet()
        maxCount = intent.getIntExtra(FileSelector.EXTRA_MAX_COUNT, 0)
        val sortType = intent.getIntExtra(FileSelector.EXTRA_SORT_TYPE, FileSelector.SORT_BY_NAME)

        collect(Environment.getExternalStorageDirectory(), types, 0)
        if (sortType == FileSelector.SORT_BY_NAME) {
            // The name sort ignores case; the other branch puts the most recently modified file
            // first.
            files.sortBy { it.name.lowercase() }
        } else {
            files.sortByDescending { it.lastModified() }
        }

        confirm = findViewById<TextView>(R.id.tv_file_selector_confirm)!!
        findViewById<View>(R.id.iv_file_selector_back)!!.setOnClickListener { finish() }
        confirm.setOnClickListener {
            val result = ArrayList(selected.map { EssFile(it.absolutePath) })
            setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra(FileSelector.EXTRA_RESULT_SELECTION, result))
            finish()
        }
        findViewById<View>(R.id.tv_file_selector_empty)!!.visibility = if (files.isEmpty()) View.VISIBLE else View.GONE
        val list = findViewById<ListView>(R.id.lv_file_selector)!!
        val adapter = FileAdapter()
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            val file = files[position]
            // remove returns true when the file was already marked, and that unmarks it. Otherwise
            // the file is added only when maxCount is 0 or less, or fewer than maxCount files are
            // marked. With maxCount 3 and three files marked, tapping a fourth changes nothing.
            if (!selected.remove(file) && (maxCount <= 0 || selected.size < maxCount)) {
                selected.add(file)
            }
            adapter.notifyDataSetChanged()
            updateConfirm()
        }
        // Sets the button's starting state: disabled, with a count of zero.
        updateConfirm()
    }

    /** Walks a folder for files on offer (hidden entries skipped, a few levels deep). */
    private fun collect(dir: File?, types: Set<String>, depth: Int) {
        // listFiles gives null for a folder it cannot read or for a path that is not a folder, and
        // that ends this branch.
        val children = dir?.listFiles() ?: return
        for (child in children) {
            if (child.name.startsWith(".")) continue
            if (child.isDirectory) {
                // The root is depth 0 and folders are entered while depth < 5, so folders down to
                // five levels under the root are listed: root/a/b/c/d/e/x.pdf is found, but a file
                // inside root/a/b/c/d/e/f is not.
                if (depth < 5) collect(child, types, depth + 1)
            } else if (types.isEmpty() || child.extension.lowercase() in types) {
                // This is reached when no types were given or the lowercased extension is one of
                // them, so "Report.PDF" matches "pdf".
                files.add(child)
            }
        }
    }

    private fun updateConfirm() {
        // Confirm can be used only when at least one file is marked, and its label shows the
        // marked count.
        confirm.isEnabled = selected.isNotEmpty()
        confirm.text = getString(R.string.file_selector_confirm, selected.size)
    }

    private inner class FileAdapter : BaseAdapter() {
        override fun getCount(): Int = files.size
        override fun getItem(position: Int): Any = files[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView ?: layoutInflater.inflate(R.layout.item_file_selector, parent, false)
            val file = files[position]
            view.findViewById<TextView>(R.id.tv_file_selector_name)!!.text = file.name
            view.findViewById<TextView>(R.id.tv_file_selector_size)!!.text = file.length().formatFileSize()
            // Marked rows get a light highlight and the others are white; a recycled row is
            // recolored each time, so it never keeps an old highlight.
            view.setBackgroundColor(if (file in selected) Color.parseColor("#D6E6FA") else Color.WHITE)
            return view
        }
    }
}
