/*
 * Orders paths by the digits of the file name read as one number, so 2.webp comes before 10.webp;
 * a name without digits makes toLong throw.
 */
package app.shared.blender

import java.io.File

class OverlayPathComparator:Comparator<String>{
    override fun compare(a:String,b:String)=number(a).compareTo(number(b))

    private fun number(path:String)=File(path).name.filter(Char::isDigit).toLong()

    companion object{
        val INSTANCE=OverlayPathComparator()
    }
}
