/*
 * Keeps editor state in companion-object statics, so activities hand bitmaps, preferences and the
 * overlay list to one another without intents. HandCropActivity reads the crop bitmap and stores
 * its cut as the cropped bitmap. BackgroundImageActivity and MainActivity set the background.
 * Reading a lateinit field before its setter has run throws UninitializedPropertyAccessException.
 */
package app.shared.blender

import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Bitmap
import java.io.InputStream
import java.io.OutputStream

class AppData{
    fun copyStream(input:InputStream,output:OutputStream){ input.copyTo(output) }

    companion object{
        private lateinit var preferences:SharedPreferences
        private lateinit var cropBitmap:Bitmap
        private lateinit var croppedBitmap:Bitmap
        /**
         * Nullable, unlike the bitmaps above, so it reads as null until a background is set.
         */
        private var backgroundBitmap:Bitmap?=null
        private var selectionFlag=false
        private var overlayList=ArrayList<String>()

        fun getPreferences()=preferences
        fun setPreferences(p:SharedPreferences){ preferences=p }
        fun getCropBitmap()=cropBitmap
        fun setCropBitmap(b:Bitmap){ cropBitmap=b }
        fun getCroppedBitmap()=croppedBitmap
        fun setCroppedBitmap(b:Bitmap){ croppedBitmap=b }
        fun getBackgroundBitmap()=backgroundBitmap
        fun setBackgroundBitmap(b:Bitmap){ backgroundBitmap=b }
        fun getScreenWidth()=Resources.getSystem().displayMetrics.widthPixels
        fun setSelectionFlag(f:Boolean){ selectionFlag=f }
        fun getOverlayList()=overlayList
        fun setOverlayList(l:ArrayList<String>){ overlayList=l }
    }
}
