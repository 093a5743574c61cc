/*
 * Robolectric tests with native graphics that run the editor's screens for real and check rendered
 * pixels, saved files and logs. EditorTest launches MainActivity and builds the editor from the
 * intent it started. Its helpers feed in a prepared photo as a hand-crop result, run each screen
 * the editor starts and return its result, send touches given in bitmap pixels, and render views
 * into bitmaps. The subclasses cover start-up, stickers, the camera and gallery photo chain,
 * backgrounds and overlays, and saving.
 */
package com.ixritro.sceneryphotoblender

import android.app.Activity
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.*
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.*
import android.widget.*
import app.shared.blender.*
import com.ixritro.cropimage.CropImage
import com.ixritro.stickerview.StickerView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class EditorTest{
    /**
     * Kept so a test can pause and resume the editor.
     */
    lateinit var controller:ActivityController<SecondActivity>
    val editor get()=controller.get()

    fun startEditor(){
        val main=Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Uses the intent MainActivity started, so the editor begins as it would after launch;
        // setup runs create, start and resume.
        controller=Robolectric.buildActivity(SecondActivity::class.java,shadowOf(main).nextStartedActivityForResult.intent).setup()
    }

    fun <T:View> view(id:Int):T=editor.findViewById(id)
    /**
     * The current sticker's on-screen box, read fresh on each call.
     */
    fun r()=editor.currentSticker.bounds()
    fun Activity.click(id:Int)=findViewById<View>(id).performClick()

    // Runs the screen that the editor started and hands its result back.
    fun <T:Activity> follow(type:Class<T>,act:(T)->Unit){
        // Takes the next start intent not yet read, so calls must follow the order in which the
        // editor starts screens.
        val started=shadowOf(editor).nextStartedActivityForResult.intent
        val screen=Robolectric.buildActivity(type,started).setup().get()
        act(screen)
        // Hands the screen's result code and intent to the editor as the result of that start.
        shadowOf(editor).receiveResult(started,shadowOf(screen).resultCode,shadowOf(screen).resultIntent)
    }

    fun addPhoto(){
        AppData.setCroppedBitmap(halves(100,60))
        // Skips the crop screens: stores a 100x60 half-red, half-blue bitmap where
        // HandCropActivity would, and reports the hand-crop request as OK.
        shadowOf(editor).callOnActivityResult(editor.requestCodeHandCrop,RESULT_OK,null)
    }

    // Left half red, right half blue.
    fun halves(w:Int,h:Int)=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888).also{
        it.eraseColor(Color.BLUE)
        // Red drawn over the left half of the blue fill.
        Canvas(it).drawRect(0f,0f,w/2f,h.toFloat(),Paint().apply{ color=Color.RED })
    }

    // Down, then moves; on an ImageView in the image's pixels. Tells if the down was taken.
    fun drag(v:View,vararg p:Float)=(p.indices step 2).map{
        (v as? ImageView)?.imageMatrix?.mapPoints(p,it,p,it,1)
        // Each point is first mapped in place through the image matrix, so on an ImageView it is
        // given in bitmap pixels; the list holds each event's dispatch result, and [0] is the
        // down's.
        v.dispatchTouchEvent(MotionEvent.obtain(0,0,if(it==0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE,p[it],p[it+1],0))
    }[0]

    /**
     * Draws the view into a bitmap of its laid-out size.
     */
    fun render(v:View)=Bitmap.createBitmap(v.width,v.height,Bitmap.Config.ARGB_8888).also{ v.draw(Canvas(it)) }
}

// The README's start example.
class EditorStartTest:EditorTest(){
    @Test fun startOpensEditorWithBackgroundButtonsAndPhotoDialog(){
        startEditor()
        // The start background fills bgframe; the test checks its corner pixel.
        assertEquals(0xff4fa3e0.toInt(),(view<View>(ViewIds.bgframe).background as BitmapDrawable).bitmap.getPixel(0,0))
        // Expects the button column to be a sixth and the done button a twelfth of an 800-px
        // width.
        assertEquals(listOf(800/6,800/12),listOf(view<View>(ViewIds.buttonslayout).width,view<View>(ViewIds.donebtn).width))
        val dialog=ShadowDialog.getLatestDialog()
        // The photo-source dialog is open at start and offers camera and gallery.
        assertTrue(dialog.isShowing&&dialog.findViewById<View>(R.id.camera)!=null&&dialog.findViewById<View>(R.id.gallery)!=null)
        // Writes the whole window's rendering to target/editor.png; nothing is asserted on it.
        File("target/editor.png").outputStream().use{ render(editor.window.decorView).compress(Bitmap.CompressFormat.PNG,100,it) }
    }
}

class StickerTest:EditorTest(){
    lateinit var stickers:StickerView
    /**
     * Renders the whole sticker view on each call.
     */
    fun pixel(x:Float,y:Float)=render(stickers).getPixel(x.toInt(),y.toInt())
    fun start(){ startEditor(); addPhoto(); stickers=view(ViewIds.photostickerview) }

    @Test fun photoShowsAndSliderFadesIt(){
        start()
        // The 100-px photo is added unscaled, and 9 px in from its left edge lies the red half.
        assertEquals(listOf(100f,Color.RED),listOf(r().width(),pixel(r().left+9,r().centerY())))
        view<SeekBar>(ViewIds.photoopacityseekbar).progress=100
        // On the otherwise transparent view, the pixel's alpha is the sticker's alpha: 127 at
        // progress 100.
        assertEquals(127,Color.alpha(pixel(r().left+9,r().centerY())))
    }

    @Test fun iconsFlipScaleAndClose(){
        start()
        val r=r()
        // A tap on the top-right icon flips the photo, so its left edge now shows blue.
        drag(stickers,r.right,r.top)
        assertEquals(Color.BLUE,pixel(r.left+9,r.centerY()))
        // The bottom-right icon, dragged by (50,30), doubles the size about the unchanged centre.
        drag(stickers,r.right,r.bottom,r.right+50,r.bottom+30)
        assertEquals(listOf(r.centerX(),r.centerY(),200f),listOf(r().centerX(),r().centerY(),r().width()))
        drag(stickers,r().left,r().top)
        // The top-left icon closes the photo, leaving its old centre fully transparent.
        assertEquals(0,pixel(r.centerX(),r.centerY()))
    }

    @Test fun emptyOrLockedTakeNoTouchAndDragMovesInside(){
        start()
        val r=r()
        // A down outside every sticker is not taken.
        assertFalse(drag(stickers,r.left-20,r.bottom+20))
        // The frame and close icon are still drawn just outside the photo's top-left corner.
        assertNotEquals(0,pixel(r.left-5,r.top-5))
        stickers.setLocked(true)
        assertFalse(drag(stickers,r.centerX(),r.centerY()))
        // Locked, the view takes no touch and draws no frame or icons.
        assertEquals(0,pixel(r.left-5,r.top-5))
        stickers.setLocked(false)
        // Opens the overlay panel, so the drag below can be seen to hide it.
        editor.click(ViewIds.overlaybtn)
        drag(stickers,r.centerX(),r.centerY(),r.centerX()+30,r.centerY()+20)
        // The photo moves by exactly (30,20), and touching it hides the overlay panel.
        assertEquals(listOf(r.left+30,r.top+20,View.GONE),listOf(r().left,r().top,view<View>(ViewIds.overlayLayout).visibility))
        drag(stickers,r().centerX(),r().centerY(),9999f,-9999f)
        // A drag far out stops the centre at the view's right and top edges.
        assertEquals(listOf(stickers.width.toFloat(),0f),listOf(r().centerX(),r().centerY()))
    }
}

class PhotoChainTest:EditorTest(){
    /**
     * PNG bytes of a 200x100 image with a red left half and a blue right half.
     */
    val png=ByteArrayOutputStream().also{ halves(200,100).compress(Bitmap.CompressFormat.PNG,100,it) }.toByteArray()
    /**
     * The photo file whose path MainActivity stored.
     */
    val file get()=File(AppData.getPreferences().getString("tempfilepath","")!!)

    /**
     * Taps a dialog button and returns the intent it started.
     */
    fun pick(id:Int)=ShadowDialog.getLatestDialog().findViewById<View>(id).performClick().let{ shadowOf(editor).nextStartedActivityForResult.intent }

    fun cameraPhoto(){
        startEditor()
        val camera=pick(R.id.camera)
        // Writes the photo to the output file named in the camera intent.
        File(camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!).writeBytes(png)
        shadowOf(editor).receiveResult(camera,RESULT_OK,null)
    }

    @Test fun cameraPhotoIsCroppedCutOutAndAdded(){
        cameraPhoto()
        // Resize, then a move that stops at the edge.
        follow(CropImage::class.java){
            // A down on the bottom-right corner (200,100), moved to (100,50), shrinks the rect to
            // 0,0-100,50.
            drag(it.findViewById(R.id.cropview),200f,100f,100f,50f)
            // Dragging the inside 200 px right stops at the image edge, so the rect covers the
            // blue half.
            drag(it.findViewById(R.id.cropview),50f,25f,250f,25f)
            it.click(R.id.save)
        }
        val cropped=BitmapFactory.decodeFile(file.path)
        // The crop, written over the photo file, is 100x50 and blue.
        assertEquals(listOf(100,50,Color.BLUE),listOf(cropped.width,cropped.height,cropped.getPixel(0,0)))
        follow(HandCropActivity::class.java){
            // Traces a diamond whose bounds are 10 to 90 by 5 to 45, so the cut is about 80x40.
            drag(it.findViewById(R.id.handcropview),50f,5f,90f,25f,50f,45f,10f,25f)
            it.click(R.id.done)
        }
        val cut=AppData.getCroppedBitmap()
        // The 2-px tolerance allows for rounding the bounds outward.
        assertEquals(80f,cut.width.toFloat(),2f)
        assertEquals(40f,cut.height.toFloat(),2f)
        // The centre is blue, the corner outside the diamond is transparent, and the sticker keeps
        // the cut's width.
        assertEquals(listOf(Color.BLUE,0,cut.width.toFloat()),listOf(cut.getPixel(cut.width/2,cut.height/2),cut.getPixel(3,3),r().width()))
    }

    @Test fun galleryPhotoIsCopiedAndAddedWhole(){
        startEditor()
        val uri=Uri.parse("content://media/7")
        // Serves the PNG bytes for this gallery uri, so the editor can read the picked image.
        shadowOf(editor.contentResolver).registerInputStream(uri,png.inputStream())
        shadowOf(editor).receiveResult(pick(R.id.gallery),RESULT_OK,Intent().setData(uri))
        follow(CropImage::class.java){ it.click(R.id.save) }
        follow(HandCropActivity::class.java){ it.click(R.id.done) }
        // With the crop saved unchanged and no trace drawn, the whole 200-px image is added.
        assertEquals(200f,r().width())
    }

    @Test fun cancelledCropAndEmptyGalleryResultStartNothing(){
        cameraPhoto()
        follow(CropImage::class.java){
            // The crop is dragged and then cancelled: nothing more starts, and the photo file
            // keeps its original bytes.
            drag(it.findViewById(R.id.cropview),0f,0f,50f,50f)
            it.click(R.id.cancel)
        }
        assertNull(shadowOf(editor).nextStartedActivityForResult)
        assertArrayEquals(png,file.readBytes())
        editor.showPhotoSelectDialog()
        // A gallery result without data starts nothing and logs one error under this tag.
        shadowOf(editor).receiveResult(pick(R.id.gallery),RESULT_OK,null)
        assertNull(shadowOf(editor).nextStartedActivityForResult)
        assertEquals(1,ShadowLog.getLogsForTag("SecondActivity - onactivityresult-gallery").size)
    }
}

class BackgroundOverlayTest:EditorTest(){
    @Test fun tapOnBackgroundPicksAnother(){
        startEditor()
        editor.click(ViewIds.bgframe)
        // Picks the second background.
        follow(BackgroundImageActivity::class.java){ it.findViewById<ViewGroup>(R.id.backgroundlist).getChildAt(1).performClick() }
        // The frame now shows the chosen background, checked at its corner pixel.
        assertEquals(0xff43a047.toInt(),(view<View>(ViewIds.bgframe).background as BitmapDrawable).bitmap.getPixel(0,0))
    }

    @Test fun overlaysListInNumberOrderShowOnTapAndFade(){
        startEditor()
        editor.click(ViewIds.overlaybtn)
        // Runs pending main-thread work, so the list's views are laid out.
        shadowOf(Looper.getMainLooper()).idle()
        // Numeric order puts 10.webp after 2.webp.
        assertEquals(listOf("1.webp","2.webp","10.webp"),AppData.getOverlayList().map{ File(it).name })
        // Taps the third item, 10.webp.
        view<ViewGroup>(ViewIds.overlayRecyclerview).getChildAt(2).performClick()
        val overlay=view<ImageView>(ViewIds.overlay)
        // The tapped overlay shows, with alpha 0.333, which is progress 50 divided by 150.
        assertEquals(listOf(0xffe91e63.toInt(),0.33333334f),listOf((overlay.drawable as BitmapDrawable).bitmap.getPixel(50,60),overlay.alpha))
        view<SeekBar>(ViewIds.opacityseekbar).progress=75
        // Progress 75 gives 75/150 = 0.5.
        assertEquals(0.5f,overlay.alpha)
    }

    @Test fun nameWithoutNumberLeavesListUnsorted(){
        // Puts a file with no digits in its name into the cache before start.
        File(RuntimeEnvironment.getApplication().cacheDir,"o").run{ mkdirs(); resolve("x.webp").writeText("") }
        startEditor()
        assertEquals(4,AppData.getOverlayList().size)
        // The comparator throws, the editor logs it under this tag, and the four files stay
        // unsorted.
        assertEquals(1,ShadowLog.getLogsForTag("SecondActivity-getOvrlaysFromStorage").size)
    }
}

class SaveTest:EditorTest(){
    /**
     * Compares each RGB channel within 11, which allows for JPEG loss.
     */
    fun near(p:Int,rgb:Int)=listOf(16,8,0).all{ Math.abs((p shr it and 255)-(rgb shr it and 255))<12 }

    @Test fun doneSavesCollageAndResultScreenStoresIt(){
        startEditor()
        addPhoto()
        editor.overlayCallback.onClicked(AppData.getOverlayList()[0])
        editor.click(ViewIds.donebtn)
        val saved=BitmapFactory.decodeFile(editor.cacheDir.absolutePath+"temp.jpg")
        // The saved image has the size of the layout that is saved.
        assertEquals(view<View>(ViewIds.layoutforsaving).run{ listOf(width,height) },listOf(saved.width,saved.height))
        // The background, also where the close icon was.
        val r=r()
        // Near the photo's top-left corner, where the close icon was drawn, the saved image shows
        // background, so the frame and icons are not saved.
        assertTrue(near(saved.getPixel(5,5),0x4fa3e0)&&near(saved.getPixel(r.left.toInt()-4,r.top.toInt()-4),0x4fa3e0))
        // Starts ThirdActivity with the intent the editor's done button started.
        val third=Robolectric.buildActivity(ThirdActivity::class.java,shadowOf(editor).nextStartedActivity).setup().get()
        assertEquals(saved.width,(third.findViewById<ImageView>(R.id.result).drawable as BitmapDrawable).bitmap.width)
        third.click(R.id.save)
        // One MediaStore insert, typed as JPEG.
        assertEquals("image/jpeg",shadowOf(third.contentResolver).insertStatements.single().contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertEquals("Saved to Pictures",ShadowToast.getTextOfLatestToast())
        // Back in the editor, touches are taken again.
        assertFalse(drag(view(ViewIds.photostickerview),r.centerX(),r.centerY()))
        controller.pause().resume()
        assertTrue(drag(view(ViewIds.photostickerview),r.centerX(),r.centerY()))
    }
}
