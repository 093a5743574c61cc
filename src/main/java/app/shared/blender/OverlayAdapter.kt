/*
 * Shows each overlay file in AppData's list as a full-height thumbnail and passes the tapped
 * file's path to the overlay callback. Count and items are read from AppData on every call, so the
 * adapter keeps no copy of its own.
 */
package app.shared.blender

import android.content.Context
import android.graphics.BitmapFactory
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.ixritro.sceneryphotoblender.SecondActivity

class OverlayAdapter(val context:Context,val overlayCallback:SecondActivity.OverlayCallback):RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    override fun getItemCount()=AppData.getOverlayList().size

    override fun onCreateViewHolder(parent:ViewGroup,viewType:Int):RecyclerView.ViewHolder{
        val image=ImageView(context)
        // Width is 16/9 of the list's height, and -1 (MATCH_PARENT) fills the height: a 90-px list
        // gives 160-px items.
        image.layoutParams=ViewGroup.LayoutParams(parent.height*16/9,-1)
        return object:RecyclerView.ViewHolder(image){}
    }

    override fun onBindViewHolder(holder:RecyclerView.ViewHolder,position:Int){
        val path=AppData.getOverlayList()[position]
        val image=holder.itemView as ImageView
        image.setImageBitmap(BitmapFactory.decodeFile(path))
        // Set on every bind, so a recycled view reports its current item's path.
        image.setOnClickListener{ overlayCallback.onClicked(path) }
    }
}
