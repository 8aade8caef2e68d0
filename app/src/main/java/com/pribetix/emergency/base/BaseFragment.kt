/*
 * Base fragment that inflates the layout from getLayoutId and runs open hooks at fixed lifecycle
 * points: initArguments in onCreate, initViews then initData once the view exists, releaseViews
 * when the view is destroyed and releaseData when the fragment is destroyed. Each hook does
 * nothing by default.
 */
package com.pribetix.emergency.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment(), LayoutSource {

    protected val tagName: String = javaClass.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity
        initArguments()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initData()
    }

    open fun initViews() {
    }

    open fun initData() {
    }

    open fun initArguments() {
    }

    /**
     * 释放资源
     */
    override fun onDestroy() {
        super.onDestroy()
        releaseData()
    }

    open fun releaseData() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseViews()
    }

    open fun releaseViews() {
    }

    /**
     * The default of 0 is not a layout, so a subclass that inflates a view must return its own id
     * here.
     */
    override fun getLayoutId(): Int = 0

    val logTag: String get() = tagName

}
