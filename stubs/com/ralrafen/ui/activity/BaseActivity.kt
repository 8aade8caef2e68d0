// Stand-in for the picker library (renamed Matisse): ui.activity.BaseActivity, the picker screens' base, which applies
// the theme and orientation chosen for the pick.
package com.ralrafen.ui.activity

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ralrafen.SelectionSpec

abstract class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        if (SelectionSpec.themeId != 0) setTheme(SelectionSpec.themeId)
        super.onCreate(savedInstanceState)
        if (SelectionSpec.orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            requestedOrientation = SelectionSpec.orientation
        }
    }
}
