package com.pribetix.emergency.widget.fileselector

import android.app.Activity
import android.content.Intent

/**
 * Opens the file selector for a result: the picked files come back as ArrayList<EssFile> under
 * EXTRA_RESULT_SELECTION. The rooms build it in two spellings (builder/useDefaultConfig/setRequestCode and
 * from/withDefaults/requestCode); both set the same options.
 */
class FileSelector private constructor(private val activity: Activity) {

    private var fileTypes: Array<out String> = emptyArray()
    private var maxCount = 0
    private var sortType = SORT_BY_NAME
    private var requestCode = 0

    companion object {
        const val EXTRA_RESULT_SELECTION = "extra_result_selection"
        internal const val EXTRA_FILE_TYPES = "extra_file_types"
        internal const val EXTRA_MAX_COUNT = "extra_max_count"
        internal const val EXTRA_SORT_TYPE = "extra_sort_type"

        /** Sort by file name (A..Z); any other value sorts the newest file first. */
        const val SORT_BY_NAME = 0

        @JvmStatic
        fun builder(activity: Activity): FileSelector = FileSelector(activity)

        @JvmStatic
        fun from(activity: Activity): FileSelector = FileSelector(activity)
    }

    /** Any file type, no limit on the count, sorted by name. */
    fun useDefaultConfig(): FileSelector {
        fileTypes = emptyArray()
        maxCount = 0
        sortType = SORT_BY_NAME
        return this
    }

    fun withDefaults(): FileSelector = useDefaultConfig()

    /** File name extensions on offer, without the dot ("pdf", "zip", ...); none = every file. */
    fun setFileTypes(vararg types: String): FileSelector {
        fileTypes = types
        return this
    }

    /** Most files one pick may return; 0 = no limit. */
    fun setMaxCount(count: Int): FileSelector {
        maxCount = count
        return this
    }

    fun setSortType(type: Int): FileSelector {
        sortType = type
        return this
    }

    fun setRequestCode(code: Int): FileSelector {
        requestCode = code
        return this
    }

    fun requestCode(code: Int): FileSelector = setRequestCode(code)

    fun start() {
        val intent = Intent(activity, FileSelectorActivity::class.java)
            .putExtra(EXTRA_FILE_TYPES, fileTypes.map { it.lowercase() }.toTypedArray())
            .putExtra(EXTRA_MAX_COUNT, maxCount)
            .putExtra(EXTRA_SORT_TYPE, sortType)
        activity.startActivityForResult(intent, requestCode)
    }
}
