package com.pribetix.emergency.utils

import android.app.Activity

import java.util.LinkedList

object ActivityStack {

    private val activityStack: LinkedList<Activity> = LinkedList()

    fun addActivity(activity: Activity) {
        activityStack.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activityStack.remove(activity)
    }

    fun finishActivitiesByName(activityNames: List<String>) {
        val toRemove = mutableListOf<Activity>()
        for (activity in activityStack) {

            // Compares simple class names only, so classes with the same name in different
            // packages both match.
            if (activityNames.contains(activity.javaClass.simpleName)) {
                toRemove.add(activity)
            }
        }
        for (activity in toRemove) {
            // finish() leaves the entry in activityStack; entries leave only through
            // removeActivity.
            activity.finish() // 关键：真正关闭页面
        }
    }


    fun getTopActivity():Activity{
        // Throws NoSuchElementException when the stack is empty.
        return activityStack.last;
    }


    fun finishAllActivities() {
        for (activity in activityStack) {
            activity.finish()
        }
    }
}
