/*
 * Crops an image file to a rectangle the user drags and writes the crop back over the same file as
 * PNG. TouchImageView maps touches into bitmap pixels through the inverse image matrix and draws
 * the shape through the image matrix, so subclasses work only in bitmap pixels. CropView chooses a
 * corner or the inside on each down and changes its rectangle on later events. CropImage returns
 * the same path with RESULT_OK.
 */
package com.ixritro.cropimage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.*
import android.os.Bundle
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.ixritro.sceneryphotoblender.R
import java.io.FileOutputStream
import kotlin.math.hypot

class CropImage:Activity(){
    override fun onCreate(savedInstanceState:Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cropimage)
        val path=intent.getStringExtra("image-path")
        val bitmap=BitmapFactory.decodeFile(path)
        val view=findViewById<CropView>(R.id.cropview).also{ it.setImageBitmap(bitmap) }
        findViewById<View>(R.id.save).setOnClickListener{
            val r=Rect()
            view.rect.round(r)
            // Overwrites the source file; cancel finishes without setting a result
            // (RESULT_CANCELED) and leaves the file as it was.
            FileOutputStream(path).use{ Bitmap.createBitmap(bitmap,r.left,r.top,r.width(),r.height()).compress(Bitmap.CompressFormat.PNG,100,it) }
            setResult(RESULT_OK,Intent().putExtra("image-path",path))
            finish()
        }
        findViewById<View>(R.id.cancel).setOnClickListener{ finish() }
    }
}

// Draws shape() over the image and hands touches to touched() in the image's own pixels.
abstract class TouchImageView(context:Context,attrs:AttributeSet?):ImageView(context,attrs){
    private val paint=Paint().apply{ style=Paint.Style.STROKE; strokeWidth=3f; color=Color.WHITE }

    abstract fun shape():Path
    abstract fun touched(action:Int,x:Float,y:Float)

    override fun onDraw(canvas:Canvas){
        super.onDraw(canvas)
        // transform changes the path in place, so shape() must return a new path each time.
        canvas.drawPath(shape().apply{ transform(imageMatrix) },paint)
    }

    override fun onTouchEvent(event:MotionEvent):Boolean{
        val p=floatArrayOf(event.x,event.y)
        // Maps view coordinates to bitmap pixels: with the image shown at 2x, a touch at view x
        // 200 is pixel 100.
        Matrix().apply{ imageMatrix.invert(this) }.mapPoints(p)
        touched(event.actionMasked,p[0],p[1])
        invalidate()
        return true
    }
}

class CropView(context:Context,attrs:AttributeSet?):TouchImageView(context,attrs){
    /**
     * Starts as the whole image and is read on the first draw or touch, so the bitmap must be set
     * before then.
     */
    val rect by lazy{ RectF(drawable.bounds) }
    /**
     * -1 when the down hit nothing; later events then change nothing.
     */
    private var corner=-1
    private val last=PointF()

    override fun shape()=Path().apply{ addRect(rect,Path.Direction.CW) }

    override fun touched(action:Int,x:Float,y:Float){
        val w=drawable.bounds.width().toFloat()
        val h=drawable.bounds.height().toFloat()
        if(action==MotionEvent.ACTION_DOWN){
            // Corners 0-3 (as a sticker's icons) resize, 4 moves.
            val reach=24*resources.displayMetrics.density/imageMatrix.mapRadius(1f)
            corner=(0..3).firstOrNull{ hypot(x-(if(it%2==0) rect.left else rect.right),y-(if(it<2) rect.top else rect.bottom))<=reach }
                ?:if(rect.contains(x,y)) 4 else -1
        }else if(corner==4) rect.offset((x-last.x).coerceIn(-rect.left,w-rect.right),(y-last.y).coerceIn(-rect.top,h-rect.bottom))
        else if(corner>=0){
            // Each edge stays inside the image and at least 1 px from its opposite, so the rect
            // never inverts or empties.
            if(corner%2==0) rect.left=x.coerceIn(0f,rect.right-1) else rect.right=x.coerceIn(rect.left+1,w)
            if(corner<2) rect.top=y.coerceIn(0f,rect.bottom-1) else rect.bottom=y.coerceIn(rect.top+1,h)
        }
        // Steps are measured from the previous event. A move is clamped so the rect keeps its size
        // and stops at the edge: 100 px wide at left 0 in a 200-px image, a 200-px drag right ends
        // at left 100.
        last.set(x,y)
    }
}
