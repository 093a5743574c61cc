/*
 * Models the editor's photo stickers and their corner handles. A Sticker draws its drawable
 * through its own matrix, which StickerView sets and changes. bounds() gives the on-screen box
 * used by the frame, the hit tests and the icons. A StickerIcon sits on one corner of that box,
 * hit-tests a circle of half its width, and forwards presses and moves to its event, which acts on
 * the view's handled sticker.
 */
package app.shared.sticker

import android.graphics.*
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import com.ixritro.stickerview.StickerView
import kotlin.math.hypot

open class Sticker(val drawable:Drawable){
    val matrix=Matrix()

    /**
     * Bounds at intrinsic size, so the matrix works in the image's own pixels.
     */
    init{ drawable.setBounds(0,0,drawable.intrinsicWidth,drawable.intrinsicHeight) }

    fun setAlpha(alpha:Int){ drawable.alpha=alpha }

    /**
     * A new box on each call: the drawable's rect mapped by the matrix, still axis-aligned after a
     * flip.
     */
    fun bounds()=RectF(drawable.bounds).also{ matrix.mapRect(it) }

    fun draw(canvas:Canvas){
        canvas.save()
        canvas.concat(matrix)
        drawable.draw(canvas)
        canvas.restore()
    }
}

class DrawableSticker(drawable:Drawable):Sticker(drawable)

// At the handled sticker's corner: 0 left-top, 1 right-top, 2 left-bottom, 3 right-bottom.
class StickerIcon(val drawable:Drawable?,val position:Int){
    var iconEvent:StickerIconEvent?=null
    private val radius=(drawable?.intrinsicWidth?:0)/2

    fun center(r:RectF)=PointF(if(position%2==0) r.left else r.right,if(position<2) r.top else r.bottom)

    /**
     * A round hit area; a null drawable gives radius 0, so only the exact corner counts.
     */
    fun hits(r:RectF,x:Float,y:Float)=center(r).let{ hypot(x-it.x,y-it.y)<=radius }

    fun draw(canvas:Canvas,r:RectF){
        val c=center(r)
        // Centres the icon on the corner; for a box 10,20-110,80, position 1 sits at (110,20).
        drawable?.setBounds(c.x.toInt()-radius,c.y.toInt()-radius,c.x.toInt()+radius,c.y.toInt()+radius)
        drawable?.draw(canvas)
    }
}

interface StickerIconEvent{
    fun onActionDown(view:StickerView){}
    fun onActionMove(view:StickerView,event:MotionEvent){}
}

class CloseIconEvent:StickerIconEvent{
    override fun onActionDown(view:StickerView){ view.removeCurrentSticker() }
}

class FlipIconEvent:StickerIconEvent{
    override fun onActionDown(view:StickerView){ view.flipCurrentSticker() }
}

class ScaleIconEvent:StickerIconEvent{
    override fun onActionMove(view:StickerView,event:MotionEvent){ view.zoomCurrentSticker(event) }
}
