// Stand-in for the picker library (renamed Matisse): widget.dialog.FolderBottomSheet, the album chooser. newInstance
// shows it over the activity; its callback fills the adapter (initData) and hears the chosen album (onItemClick).
package com.ralrafen.widget.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.ralrafen.entity.Album

class FolderBottomSheet : DialogFragment() {
    private var callback: BottomSheetCallback? = null
    private var adapter: FolderItemMediaAdapter? = null
    private var selectedIndex = 0

    interface BottomSheetCallback {
        fun initData(adapter: FolderItemMediaAdapter)

        fun onItemClick(album: Album, position: Int)
    }

    fun setCallback(callback: BottomSheetCallback) {
        this.callback = callback
    }

    fun getAdapter(): FolderItemMediaAdapter? = adapter

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val folderAdapter = FolderItemMediaAdapter(context)
        adapter = folderAdapter
        callback?.initData(folderAdapter)
        val list = ListView(context)
        list.adapter = folderAdapter
        list.setItemChecked(selectedIndex, true)
        list.setOnItemClickListener { _, _, position, _ ->
            val album = folderAdapter.getItem(position)
            dismiss()
            callback?.onItemClick(album, position)
        }
        return AlertDialog.Builder(context).setView(list).create()
    }

    companion object {
        fun newInstance(context: Context, selectedIndex: Int, tag: String): FolderBottomSheet {
            val sheet = FolderBottomSheet()
            sheet.selectedIndex = selectedIndex
            sheet.show((context as FragmentActivity).supportFragmentManager, tag)
            return sheet
        }
    }
}

/**
 * Rows are plain text showing the album name and count. The library's folder rows also show each
 * album's cover image, which this stub never loads.
 */
class FolderItemMediaAdapter(private val context: Context) : BaseAdapter() {
    private var albums: List<Album> = emptyList()

    fun setData(albums: List<Album>?) {
        this.albums = albums ?: emptyList()
        notifyDataSetChanged()
    }

    override fun getCount(): Int = albums.size

    override fun getItem(position: Int): Album = albums[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = (convertView as? TextView) ?: TextView(context).apply {
            val padding = (16 * context.resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
        }
        val album = albums[position]
        view.text = "${album.getDisplayName(context)} (${album.getCount()})"
        return view
    }
}
