/*
 * Holds the photo stickers and draws them in order, with a frame and corner icons around the
 * handled one; touches pick, drag or press icons. Each down records the touch point and the
 * handled matrix, and each move rebuilds the matrix from that snapshot plus the total offset, so
 * errors don't build up. Icons get the down first, then the topmost sticker under it; a down on
 * neither returns false so views below get it. Locked stops the frame and touches.
 */
package com.ixritro.stickerview

import android.content.Context
import android.graphics.*
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.shared.sticker.Sticker
import app.shared.sticker.StickerIcon
import com.ixritro.sceneryphotoblender.SecondActivity
import kotlin.math.hypot

class StickerView(context:Context,attrs:AttributeSet?):View(context,attrs){
    private val stickers=ArrayList<Sticker>()
    private var icons=listOf<StickerIcon>()
    private var locked=false
    private var constrained=false
    /**
     * Told when a sticker is picked by touch, not when an icon is pressed.
     */
    private var touchPhoto:SecondActivity.TouchCallback?=null
    private var handling:Sticker?=null
    /**
     * The icon pressed at the last down, or null when the gesture drags the sticker.
     */
    private var icon:StickerIcon?=null
    private val downMatrix=Matrix()
    private val down=PointF()
    private val paint=Paint().apply{ style=Paint.Style.STROKE; strokeWidth=2f; color=Color.WHITE }

    fun setIcons(icons:List<StickerIcon>){ this.icons=icons }
    fun setLocked(locked:Boolean){ this.locked=locked; invalidate() }
    fun setConstrained(constrained:Boolean){ this.constrained=constrained }
    fun setTouchPhoto(callback:SecondActivity.TouchCallback){ touchPhoto=callback }

    fun addSticker(sticker:Sticker){
        val r=sticker.bounds()
        // Shrinks the sticker to fit but never enlarges it, then centres it: a 100x60 photo keeps
        // f = 1.
        val f=minOf(1f,width/r.width(),height/r.height())
        sticker.matrix.setScale(f,f)
        sticker.matrix.postTranslate((width-r.width()*f)/2,(height-r.height()*f)/2)
        stickers.add(sticker)
        handling=sticker
        invalidate()
    }

    fun removeCurrentSticker(){ stickers.remove(handling); handling=null }

    /**
     * Mirrors about the drawable's own centre x before the existing transform, so the sticker
     * flips in place.
     */
    fun flipCurrentSticker(){ handling?.let{ it.matrix.preScale(-1f,1f,it.drawable.bounds.exactCenterX(),0f) } }

    fun zoomCurrentSticker(event:MotionEvent){
        val s=handling?:return
        // Back to the down's matrix, so each move scales from there rather than from the last
        // move.
        s.matrix.set(downMatrix)
        val c=s.bounds()
        // Distance to the centre now over the distance at the down: dragging the 100x60 photo's
        // bottom-right corner by (50,30) gives 2, so the width becomes 200 and the centre stays.
        val f=hypot(event.x-c.centerX(),event.y-c.centerY())/hypot(down.x-c.centerX(),down.y-c.centerY())
        s.matrix.postScale(f,f,c.centerX(),c.centerY())
    }

    override fun onDraw(canvas:Canvas){
        for(s in stickers) s.draw(canvas)
        val r=handling?.bounds()
        if(r==null||locked) return
        canvas.drawRect(r,paint)
        for(i in icons) i.draw(canvas,r)
    }

    override fun onTouchEvent(event:MotionEvent):Boolean{
        if(locked) return false
        val s=handling
        if(event.actionMasked==MotionEvent.ACTION_DOWN){
            down.set(event.x,event.y)
            // Icons count only while a sticker is handled and are tested against its current box;
            // the first in the list wins.
            icon=icons.firstOrNull{ s!=null&&it.hits(s.bounds(),event.x,event.y) }
            // Not taken: the view below gets it.
            if(icon==null){
                // The last added is drawn on top, so it wins where stickers overlap.
                handling=stickers.lastOrNull{ it.bounds().contains(event.x,event.y) }?:return false
                touchPhoto?.onTouch(handling!!)
            }
            downMatrix.set(handling!!.matrix)
            icon?.iconEvent?.onActionDown(this)
        }else if(event.actionMasked==MotionEvent.ACTION_MOVE){
            val i=icon
            if(i!=null) i.iconEvent?.onActionMove(this,event)
            else if(s!=null){
                s.matrix.set(downMatrix)
                s.matrix.postTranslate(event.x-down.x,event.y-down.y)
                val c=s.bounds()
                // Pulls the centre back inside the view: dragging it to (9999,-9999) leaves it at
                // (width, 0).
                if(constrained) s.matrix.postTranslate(c.centerX().coerceIn(0f,width.toFloat())-c.centerX(),c.centerY().coerceIn(0f,height.toFloat())-c.centerY())
            }
        }
        invalidate()
        return true
    }
}
