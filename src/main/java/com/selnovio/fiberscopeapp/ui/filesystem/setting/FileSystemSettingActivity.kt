/*
 * Hosts the file system settings fragment in the single container of a plain layout.
 */
package com.selnovio.fiberscopeapp.ui.filesystem.setting

import android.os.Bundle
import base.BaseActivity
import app.aldarex.filesystem.FileSystemSettingsFragment
import com.selnovio.fiberscopeapp.R

class FileSystemSettingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_main)

        // The fragment is added only on a fresh start, because a restored activity already has it.
        // The commit runs asynchronously.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, FileSystemSettingsFragment.newInstance())
                .commit()
        }
    }

}
