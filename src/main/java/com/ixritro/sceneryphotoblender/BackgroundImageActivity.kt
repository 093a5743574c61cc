/*
 * Lists the bundled backgrounds as images. A tap decodes the chosen one into AppData's background
 * and returns RESULT_OK with no data, so the caller reads the choice from AppData.
 */
package com.ixritro.sceneryphotoblender

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import app.shared.blender.AppData

class BackgroundImageActivity:Activity(){
    override fun onCreate(savedInstanceState:Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_background)
        for(id in backgrounds){
            val image=ImageView(this)
            image.setImageResource(id)
            image.setOnClickListener{
                AppData.setBackgroundBitmap(BitmapFactory.decodeResource(resources,id))
                setResult(RESULT_OK)
                finish()
            }
            // A third of the screen width wide and -1 (MATCH_PARENT) high.
            findViewById<LinearLayout>(R.id.backgroundlist).addView(image,resources.displayMetrics.widthPixels/3,-1)
        }
    }

    companion object{
        /**
         * MainActivity sets the first entry as the background at launch.
         */
        val backgrounds=intArrayOf(R.drawable.bg1,R.drawable.bg2,R.drawable.bg3)
    }
}
