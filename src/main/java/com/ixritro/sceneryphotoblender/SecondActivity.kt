/*
 * Builds a photo collage on one screen: a background image fills a frame, a photo taken with the
 * camera or picked from the gallery is cropped twice and added as a movable, fading sticker, and
 * cached .webp overlays are offered in a horizontal strip. onCreate lays out the views, wires the
 * listeners and opens the photo dialog at once. Results then chain through onActivityResult:
 * camera or gallery, then startCrop, then CropImage, then HandCropActivity, then the sticker.
 * Images and settings pass between screens through AppData, and AppData's preferences must be set
 * in onCreate before any code reads the temp file path. saveCollage renders the layout to a JPEG
 * and moves on to ThirdActivity.
 */
package com.ixritro.sceneryphotoblender

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import androidx.core.content.ContextCompat

import com.google.android.gms.ads.AdRequest

import app.shared.blender.OverlayAdapter
import app.shared.blender.ViewIds
import app.shared.blender.OverlayPathComparator
import app.shared.blender.OverlayCallbackHandler
import app.shared.blender.OverlayOpacityListener
import app.shared.blender.PhotoOpacityListener
import app.shared.blender.PhotoTouchHandler
import app.shared.blender.AppData
import app.shared.blender.ErrorReporter
import app.shared.sticker.DrawableSticker
import app.shared.sticker.FlipIconEvent
import app.shared.sticker.ScaleIconEvent
import app.shared.sticker.CloseIconEvent
import app.shared.sticker.StickerIcon
import app.shared.sticker.Sticker

import com.google.android.gms.ads.AdView
import com.ixritro.cropimage.CropImage
import com.ixritro.stickerview.StickerView

import java.io.File
import java.io.FileOutputStream
import java.util.Collections

class SecondActivity:AppCompatActivity(){

    /**
     * Request codes that onActivityResult matches to pick a branch; each launch in this class uses
     * exactly one, so the five values must stay distinct.
     */
    var requestCodeCamera=11
    var requestCodeGallery=12
    var requestCodeCrop=13
    var requestCodeMoreBg=14
    var requestCodeHandCrop=15

    /**
     * Handed to OverlayAdapter in onCreate; the handler is built with this activity during
     * construction, before any view exists.
     */
    val overlayCallback:OverlayCallback=OverlayCallbackHandler(this)


     /**
      * Gives the photo sticker view its corner icons, each pairing a drawable with the event it
      * fires, then unlocks and constrains the view. Failures, such as a missing drawable, are
      * reported rather than thrown, leaving the view with whatever icons it had.
      */
     fun setStickerIcons(){
        try{
            val closeIcon=
                StickerIcon(ContextCompat.getDrawable(this, R.drawable.sticker_ic_close_white_18dp),0)
            closeIcon.iconEvent=CloseIconEvent()

            val scaleIcon=
                StickerIcon(ContextCompat.getDrawable(this, R.drawable.sticker_ic_scale_white_18dp),
                    3)
            scaleIcon.iconEvent=ScaleIconEvent()

            val flipIcon=
                StickerIcon(ContextCompat.getDrawable(this, R.drawable.sticker_ic_flip_white_18dp),
                    1)
            flipIcon.iconEvent=FlipIconEvent()

            // Icons are added as close, scale, flip, and setIcons receives them in that order.
            val icons= ArrayList<StickerIcon>()
            icons.add(closeIcon)
            icons.add(scaleIcon)
            icons.add(flipIcon)

            findViewById<StickerView>(ViewIds.photostickerview).setIcons(icons)

            findViewById<StickerView>(ViewIds.photostickerview).setLocked(false)
            findViewById<StickerView>(ViewIds.photostickerview).setConstrained(true)

        }catch(e:Exception){
            ErrorReporter().execute("EffectsActivity - settingStickerIcons",e.localizedMessage)
        }
    }





    /**
     * Collects absolute paths of files in the cache subdirectory "o" whose path contains ".webp"
     * anywhere, not only as a suffix, sorted with OverlayPathComparator. If the directory is
     * missing it is created and an empty list comes back; if an exception occurs, the paths
     * gathered so far are returned, possibly unsorted. Example: a.webp and b.png in the directory
     * give a one-element list.
     */
    fun listOverlayFiles():ArrayList<String>{

        val mlist=ArrayList<String>()
        try{
            val filepath=cacheDir.absolutePath+"/o"
            val dir=File(filepath)
            if(dir.exists()){
                val flist=dir.listFiles()
                // listFiles returns null on an I/O error, so both null and empty skip the loop.
                if(flist!=null&&flist.size!=0){
                   for(f in flist){
                       if(f.absolutePath.contains(".webp")){
                           mlist.add(f.absolutePath)
                       }
                   }
                }
            }else{
               dir.mkdirs()
            }
            Collections.sort(mlist, OverlayPathComparator.INSTANCE)
        }catch(e:Exception){
            ErrorReporter().execute("SecondActivity-getOvrlaysFromStorage",e.localizedMessage)
        }
        return mlist
    }


    /**
     * Receives the path of an overlay file when it is clicked; OverlayCallbackHandler implements
     * it.
     */
    interface OverlayCallback{
        fun onClicked(filepath:String)
    }



    /**
     * Locks the sticker view, draws layoutforsaving into an ARGB_8888 bitmap of the layout's
     * current size, writes it as a JPEG at quality 75, then opens ThirdActivity. onResume unlocks
     * the view again on return. A layout not yet measured has width or height 0, which makes
     * createBitmap throw; that is reported and ThirdActivity is not started.
     */
    fun saveCollage(){
        try{
           findViewById<StickerView>(ViewIds.photostickerview).setLocked(true)
            findViewById<StickerView>(ViewIds.photostickerview).setConstrained(true)
            val b=Bitmap.createBitmap(findViewById<FrameLayout>(ViewIds.layoutforsaving).width,findViewById<FrameLayout>(ViewIds.layoutforsaving).height,
                Bitmap.Config.ARGB_8888)
            findViewById<FrameLayout>(ViewIds.layoutforsaving).draw(Canvas(b))
            val filepath=cacheDir.absolutePath+"temp.jpg"
            // use closes the stream even if compress fails; flush runs before that close.
            FileOutputStream(filepath).use{ out->
                b.compress(Bitmap.CompressFormat.JPEG,75,out)
                out.flush() }
            // Reached only after the write succeeds, because any exception jumps to the catch.
            startActivity(Intent(this, ThirdActivity::class.java))
        }catch(e:Exception){
            ErrorReporter().execute("SecondActivity - save",e.localizedMessage)
        }
    }


    /**
     * Assigned only in the hand-crop branch of onActivityResult; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var currentSticker:Sticker

    /**
     * Ignores every result that is not RESULT_OK, so a cancelled step ends the chain. Each branch
     * has its own catch, so one failing step is reported under its own tag and does not reach the
     * outer handler.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try{
           if(resultCode== Activity.RESULT_OK){

             if(requestCode==requestCodeGallery){
                 try{
                   val selfile=File(AppData.getPreferences().getString("tempfilepath","").toString())
                     if(!selfile.exists()){
                      selfile.createNewFile()
                     }
                     // A null intent or Uri throws here; the inner catch reports it and no crop
                     // starts.
                     val uri=data!!.data!!
                     val inputStream= contentResolver.openInputStream(uri)!!
                     // Copies the picked image into the temp file so the gallery and camera paths
                     // crop the same file.
                     inputStream.use{ FileOutputStream(selfile).use{ fos->AppData().copyStream(inputStream, fos) } }
                     startCrop()
                 }catch(e:Exception){
                    ErrorReporter().execute("SecondActivity - onactivityresult-gallery",e.localizedMessage)
                 }
             }else if(requestCode==requestCodeCamera){
                 try{
                   // The camera already wrote to the temp file through EXTRA_OUTPUT, so cropping
                   // can begin directly.
                   startCrop()
                 }catch(e:Exception){
                     ErrorReporter().execute("SecondActivity - onactivityresult-Camera",e.localizedMessage)
                     e.printStackTrace()
                 }
             }else if(requestCode==requestCodeCrop){
                 try{
                   // Continues only when the crop result carries "image-path"; the temp file is
                   // then decoded into AppData's crop bitmap for HandCropActivity to read.
                   if(data!!.getStringExtra("image-path")!=null){
                    AppData.setCropBitmap(BitmapFactory.decodeFile(AppData.getPreferences().getString("tempfilepath","").toString()))
                    startActivityForResult(Intent(this, HandCropActivity::class.java),requestCodeHandCrop)
                   }
                 }catch(e:Exception){
                     e.printStackTrace()
                     ErrorReporter().execute("SecondActivity-onactivityresut2",e.localizedMessage)
                 }
             }else if(requestCode== requestCodeHandCrop){
                 try{
                   // The hand-cropped bitmap becomes a fully opaque sticker, and the opacity
                   // controls appear. Setting progress to 150 of the 200 maximum fires
                   // PhotoOpacityListener only if the value changes.
                   currentSticker= DrawableSticker(BitmapDrawable(resources,AppData.getCroppedBitmap()))
                     currentSticker.setAlpha(255)
                     findViewById<StickerView>(ViewIds.photostickerview).addSticker(currentSticker)
                     findViewById<LinearLayout>(ViewIds.opacitylayout).visibility=View.VISIBLE
                     findViewById<SeekBar>(ViewIds.photoopacityseekbar).progress=150
                 }catch(e:Exception){
                   ErrorReporter().execute("SecondActivity - onactivityresult-Camera",e.localizedMessage)
                   e.printStackTrace()
                 }
             }else if(requestCode== requestCodeMoreBg){
                 try{
                    // BackgroundImageActivity leaves its choice in AppData, so the frame re-reads
                    // it here.
                    findViewById<ImageView>(ViewIds.bgframe).background= BitmapDrawable(resources, AppData.getBackgroundBitmap())
                 }catch(e:Exception){
                     ErrorReporter().execute("SecondActivity-onactivityresut-REQUEST_CODE_MORE_BGIMAGE",e.localizedMessage)
                 }
             }

           }
        }catch(e:Exception){
            ErrorReporter().execute("SecondActivity - onActivityResult",e.localizedMessage)
        }
    }


    /**
     * Passed to the sticker view through setTouchPhoto; PhotoTouchHandler implements it.
     */
    interface TouchCallback{
        fun onTouch(sticker:Sticker)
    }


    val touchCallback:TouchCallback=PhotoTouchHandler(this)

    /**
     * Order matters: preferences are stored before anything reads the temp path (the camera click,
     * or the dialog opened at the end), and a 25x25 placeholder crop bitmap is stored so AppData
     * holds a bitmap before any crop runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try{
            setContentView(R.layout.activity_second)
            findViewById<ImageView>(ViewIds.bgframe).background= BitmapDrawable(resources, AppData.getBackgroundBitmap())
            AppData.setPreferences(getSharedPreferences(packageName,Context.MODE_PRIVATE))
            AppData.setCropBitmap(Bitmap.createBitmap(25,25,Bitmap.Config.ARGB_8888))
            findViewById<LinearLayout>(ViewIds.opacitylayout).visibility=View.GONE
            // The button column is one sixth of the screen width and each button is a square one
            // twelfth wide; for example, a 1920 px width gives a 320 px column and 160 px buttons.
            findViewById<LinearLayout>(ViewIds.buttonslayout).layoutParams.width=AppData.getScreenWidth()/6
            val btnWidth=AppData.getScreenWidth()/12
            findViewById<ImageView>(ViewIds.donebtn).layoutParams.width=btnWidth
            findViewById<ImageView>(ViewIds.donebtn).layoutParams.height=btnWidth
            findViewById<ImageView>(ViewIds.bgbtn).layoutParams.width=btnWidth
            findViewById<ImageView>(ViewIds.bgbtn).layoutParams.height=btnWidth
            findViewById<ImageView>(ViewIds.photobtn).layoutParams.width=btnWidth
            findViewById<ImageView>(ViewIds.photobtn).layoutParams.height=btnWidth
            findViewById<ImageView>(ViewIds.overlaybtn).layoutParams.width=btnWidth
            findViewById<ImageView>(ViewIds.overlaybtn).layoutParams.height=btnWidth


            // Tapping the background sets the selection flag before opening
            // BackgroundImageActivity; bgbtn opens the same activity without touching the flag, so
            // it sees whatever value was last set.
            findViewById<ImageView>(ViewIds.bgframe).setOnClickListener{
               try{
                   AppData.setSelectionFlag(true)
                   startActivityForResult(Intent(this, BackgroundImageActivity::class.java), requestCodeMoreBg)
               }catch(e:Exception){
                   ErrorReporter().execute("SecondActivity - click_listhen",e.localizedMessage)
               }
            }
            findViewById<StickerView>(ViewIds.photostickerview).setTouchPhoto(touchCallback)
            findViewById<ImageView>(ViewIds.bgbtn).setOnClickListener {
                startActivityForResult(Intent(this, BackgroundImageActivity::class.java),requestCodeMoreBg)
            }
            findViewById<ImageView>(ViewIds.photobtn).setOnClickListener {
                showPhotoSelectDialog()
            }

            findViewById<ImageView>(ViewIds.donebtn).setOnClickListener{
                saveCollage()
            }
            // Only shows the overlay panel; nothing in this class hides it again.
            findViewById<ImageView>(ViewIds.overlaybtn).setOnClickListener{
                findViewById<LinearLayout>(ViewIds.overlayLayout).visibility=View.VISIBLE
            }

            // The overlay list is stored in AppData before the adapter is built, and the panel
            // starts hidden.
            AppData.setOverlayList(listOverlayFiles())
            AppData.setSelectionFlag(false)
            findViewById<LinearLayout>(ViewIds.overlayLayout).visibility=View.GONE
            findViewById<RecyclerView>(ViewIds.overlayRecyclerview).layoutManager=
                LinearLayoutManager(this,RecyclerView.HORIZONTAL,false)
            findViewById<RecyclerView>(ViewIds.overlayRecyclerview).adapter=OverlayAdapter(this, overlayCallback)
            // Overlay opacity runs from 0 to 100 and starts at 50. The overlay's starting alpha is
            // set directly because the listener is attached after progress is set, so it never
            // sees that initial value.
            findViewById<SeekBar>(ViewIds.opacityseekbar).max=100
            findViewById<SeekBar>(ViewIds.opacityseekbar).progress=50
            findViewById<ImageView>(ViewIds.overlay).alpha=0.33333334f
            findViewById<SeekBar>(ViewIds.opacityseekbar).setOnSeekBarChangeListener(OverlayOpacityListener(this))

            // Photo opacity runs from 0 to 200 and starts at 150, again with the listener attached
            // afterward.
            findViewById<SeekBar>(ViewIds.photoopacityseekbar).max=200
            findViewById<SeekBar>(ViewIds.photoopacityseekbar).progress=150
            findViewById<SeekBar>(ViewIds.photoopacityseekbar).setOnSeekBarChangeListener(PhotoOpacityListener(this))

            setStickerIcons()
            findViewById<AdView>(ViewIds.adView).loadAd(AdRequest.Builder().build())
            showPhotoSelectDialog()
        }catch(e:Exception){
            ErrorReporter().execute("SecondActivity - onCreate",e.localizedMessage)
        }
    }



    /**
     * Shows a custom dialog with camera and gallery icons, each a quarter of the screen width. The
     * camera asks the capture app to write into the temp file, and the gallery uses ACTION_PICK.
     * Both dismiss the dialog, and the camera does so in finally, so the dialog closes even if the
     * launch fails.
     */
    fun showPhotoSelectDialog(){
        try{
            val builder=AlertDialog.Builder(this)
            val dialogView=layoutInflater.inflate(R.layout.photodialoglayout,null)
            builder.setView(dialogView)
            val dialog=builder.create()

            val camera=dialogView.findViewById<ImageView>(R.id.camera)
            val gallery=dialogView.findViewById<ImageView>(R.id.gallery)
            val iconSize=AppData.getScreenWidth()/4
            camera.layoutParams.width=iconSize
            camera.layoutParams.height=iconSize
            gallery.layoutParams.width=iconSize
            gallery.layoutParams.height=iconSize
            camera.setOnClickListener{
                  try{
                       // The file is created first so it exists before its Uri is handed to the
                       // camera app.
                       val file=File(AppData.getPreferences().getString("tempfilepath","")!!)
                        if(!file.exists()){
                            file.createNewFile()
                        }
                        val intent=Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file))
                        startActivityForResult(intent,requestCodeCamera)
                  }catch(e:Exception){
                      ErrorReporter().execute("PhotoselActivity - camera",e.localizedMessage)
                  }finally{
                      dialog.dismiss()
                  }
            }
            gallery.setOnClickListener{
                startActivityForResult(Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCodeGallery)
                dialog.dismiss()
            }

            dialog.show()

        }catch(e:Exception){
            ErrorReporter().execute("PhotoselActivity - photo_select_dialog",e.localizedMessage)
        }
    }

    /**
     * Makes sure the temp file exists, then launches CropImage on it with the scale and aspect
     * extras as given. The result returns under requestCodeCrop.
     */
    fun startCrop(){
        try{
            val tempf=File(AppData.getPreferences().getString("tempfilepath","").toString())
            if(!tempf.exists()){
                tempf.createNewFile()
            }
            val cropIntent=Intent(this, CropImage::class.java)
            cropIntent.putExtra("image-path", tempf.absolutePath)
            cropIntent.putExtra("scale",true)
            cropIntent.putExtra("aspectX",0)
            cropIntent.putExtra("aspectY",0)
            startActivityForResult(cropIntent, requestCodeCrop)
        }catch(e:Exception){
            e.printStackTrace()
            ErrorReporter().execute("SecondActivity-crop",e.localizedMessage)
        }
    }

    /**
     * Pauses the ad view with the activity; resumed in onResume.
     */
    override fun onPause() {
        super.onPause()
        try{ findViewById<AdView>(ViewIds.adView).pause() }catch(e:Exception){
            ErrorReporter().execute("SecondActivity - onPause",e.localizedMessage)
        }
    }

    /**
     * Runs on every return to this screen: it forces landscape, unlocks the sticker view that
     * saveCollage locked, and resumes the ad view.
     */
    override fun onResume() {
        super.onResume()
        try{
            requestedOrientation=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            findViewById<StickerView>(ViewIds.photostickerview).setLocked(false)
            findViewById<StickerView>(ViewIds.photostickerview).setConstrained(true)
            findViewById<AdView>(ViewIds.adView).resume()
        }catch(e:Exception){
            ErrorReporter().execute("SecondActivity - onResume",e.localizedMessage)
        }

    }


}
