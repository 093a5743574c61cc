/*
 * Prepares shared state at launch and hands over to the editor. It stores the photo file path in
 * preferences under tempfilepath and copies each asset under o into the cache's o folder. It then
 * sets the first bundled background in AppData, starts SecondActivity and finishes.
 */
package com.ixritro.sceneryphotoblender

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import app.shared.blender.AppData
import java.io.File

class MainActivity:Activity(){
    override fun onCreate(savedInstanceState:Bundle?){
        super.onCreate(savedInstanceState)
        getSharedPreferences(packageName,Context.MODE_PRIVATE).edit().putString("tempfilepath",File(cacheDir,"photo").absolutePath).apply()
        File(cacheDir,"o").mkdirs()
        for(name in assets.list("o")!!){
            val f=File(cacheDir,"o/$name")
            // A file already in the cache is not copied again.
            if(!f.exists()) assets.open("o/$name").use{ input->f.outputStream().use{ AppData().copyStream(input,it) } }
        }
        AppData.setBackgroundBitmap(BitmapFactory.decodeResource(resources,BackgroundImageActivity.backgrounds[0]))
        startActivity(Intent(this,SecondActivity::class.java))
        finish()
    }
}
