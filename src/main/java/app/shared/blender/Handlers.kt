/*
 * Callbacks and seek-bar listeners for SecondActivity: each looks views up by id on every call, so
 * it holds only the activity. A tapped overlay file becomes the overlay image, and a touched photo
 * swaps the overlay panel for the photo opacity panel. The sliders set the alpha of the overlay
 * view and of the current sticker. ProgressListener supplies empty start and stop handlers.
 */
package app.shared.blender

import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import app.shared.sticker.Sticker
import com.ixritro.sceneryphotoblender.SecondActivity

class OverlayCallbackHandler(val activity:SecondActivity):SecondActivity.OverlayCallback{
    override fun onClicked(filepath:String){
        // decodeFile gives null for a file it cannot decode, which clears the overlay.
        activity.findViewById<ImageView>(ViewIds.overlay).setImageBitmap(BitmapFactory.decodeFile(filepath))
    }
}

class PhotoTouchHandler(val activity:SecondActivity):SecondActivity.TouchCallback{
    override fun onTouch(sticker:Sticker){
        activity.findViewById<View>(ViewIds.opacitylayout).visibility=View.VISIBLE
        activity.findViewById<View>(ViewIds.overlayLayout).visibility=View.GONE
    }
}

abstract class ProgressListener:SeekBar.OnSeekBarChangeListener{
    override fun onStartTrackingTouch(seekBar:SeekBar){}
    override fun onStopTrackingTouch(seekBar:SeekBar){}
}

class OverlayOpacityListener(val activity:SecondActivity):ProgressListener(){
    override fun onProgressChanged(seekBar:SeekBar,progress:Int,fromUser:Boolean){
        // View alpha is 0 to 1, reached at progress 150: 50 gives 0.333 and 75 gives 0.5.
        activity.findViewById<ImageView>(ViewIds.overlay).alpha=progress/150f
    }
}

class PhotoOpacityListener(val activity:SecondActivity):ProgressListener(){
    override fun onProgressChanged(seekBar:SeekBar,progress:Int,fromUser:Boolean){
        // Drawable alpha is 0 to 255: progress 200 gives 255, and 100 gives 25500/200 = 127.
        activity.currentSticker.setAlpha(progress*255/200)
        // The sticker repaints only in the view's onDraw, so without this the new alpha would not
        // show.
        activity.findViewById<View>(ViewIds.photostickerview).invalidate()
    }
}
