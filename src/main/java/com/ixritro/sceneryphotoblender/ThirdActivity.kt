/*
 * Shows the collage JPEG that the editor wrote into the cache and, on save, copies its bytes into
 * a new MediaStore image entry. A failure in the insert, the stream or the copy is logged through
 * ErrorReporter and skips the toast.
 */
package com.ixritro.sceneryphotoblender

import android.app.Activity
import android.content.ContentValues
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore.Images.Media
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import app.shared.blender.AppData
import app.shared.blender.ErrorReporter
import java.io.FileInputStream

class ThirdActivity:Activity(){
    override fun onCreate(savedInstanceState:Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_third)
        // The same path the editor writes on done, as the save test reads it back.
        val filepath=cacheDir.absolutePath+"temp.jpg"
        findViewById<ImageView>(R.id.result).setImageBitmap(BitmapFactory.decodeFile(filepath))
        findViewById<View>(R.id.save).setOnClickListener{
            try{
                // A null uri or stream throws at !!, and the catch below logs it.
                val uri=contentResolver.insert(Media.EXTERNAL_CONTENT_URI,ContentValues().apply{ put(Media.MIME_TYPE,"image/jpeg") })!!
                contentResolver.openOutputStream(uri)!!.use{ out->FileInputStream(filepath).use{ AppData().copyStream(it,out) } }
                Toast.makeText(this,"Saved to Pictures",Toast.LENGTH_SHORT).show()
            }catch(e:Exception){
                ErrorReporter().execute("ThirdActivity - save",e.localizedMessage)
            }
        }
    }
}
