/*
 * Cuts a free-hand shape out of AppData's crop bitmap. HandCropView keeps the trace in bitmap
 * pixels, starting it afresh on each down and adding a straight line for every other event. On
 * done, the bitmap is drawn, clipped by the path, into a transparent bitmap the size of the path's
 * bounds within the image, and the result is stored as the cropped bitmap.
 */
package com.ixritro.sceneryphotoblender

import android.app.Activity
import android.content.Context
import android.graphics.*
import android.os.Bundle
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.shared.blender.AppData
import com.ixritro.cropimage.TouchImageView

class HandCropActivity:Activity(){
    override fun onCreate(savedInstanceState:Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hand_crop)
        val bitmap=AppData.getCropBitmap()
        val path=findViewById<HandCropView>(R.id.handcropview).also{ it.setImageBitmap(bitmap) }.path
        findViewById<View>(R.id.done).setOnClickListener{
            var cut=bitmap
            val r=Rect()
            // roundOut so the whole traced area fits; with no trace the bounds are empty, the
            // intersect fails and the whole bitmap is kept.
            RectF().also{ path.computeBounds(it,true) }.roundOut(r)
            // The part inside the traced shape, cut to its bounds; else the whole image.
            if(r.intersect(0,0,bitmap.width,bitmap.height)){
                cut=Bitmap.createBitmap(r.width(),r.height(),Bitmap.Config.ARGB_8888)
                // Shifting by -left,-top puts the bounds' corner at 0,0, while the path and the
                // bitmap keep their own coordinates; pixels outside the path stay transparent.
                Canvas(cut).run{ translate(-r.left.toFloat(),-r.top.toFloat()); clipPath(path); drawBitmap(bitmap,0f,0f,null) }
            }
            AppData.setCroppedBitmap(cut)
            setResult(RESULT_OK)
            finish()
        }
    }
}

class HandCropView(context:Context,attrs:AttributeSet?):TouchImageView(context,attrs){
    val path=Path()

    /**
     * A copy, since onDraw transforms the shape in place and the cut needs the path in bitmap
     * pixels.
     */
    override fun shape()=Path(path)

    override fun touched(action:Int,x:Float,y:Float){
        if(action==MotionEvent.ACTION_DOWN){
            path.reset()
            path.moveTo(x,y)
        }else path.lineTo(x,y)
    }
}
