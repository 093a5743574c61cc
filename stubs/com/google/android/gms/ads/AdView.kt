// Stand-in for the Google Mobile Ads SDK, which no registry serves: AdView is a plain View and shows no ad.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView(context:Context,attrs:AttributeSet?):View(context,attrs){
    fun loadAd(request:AdRequest){}
    /**
     * No-op; the SDK's AdView pauses its ad.
     */
    fun pause(){}
    fun resume(){}
}

class AdRequest{
    class Builder{
        fun build()=AdRequest()
    }
}
