/*
 * Holds one stroke segment of a shared drawing: RGB colour, line width, the current point
 * aLocation and the one before it, bLocation. Incoming points are scaled from the sender's canvas
 * size to the local size in Param, which all instances share and which should be set first. toJson
 * sends the local size with the points so fromJson on another device can rescale them, and renew
 * starts the next segment from the current point.
 */
package com.syrorix.framework.model

import android.graphics.Color
import android.graphics.PointF
import com.syrorix.framework.config.CompanyConfig
import com.syrorix.framework.ext.hasValue
import com.syrorix.framework.ext.set
import org.json.JSONObject

class DrawPath {
    var r = 0
    private var g = 0
    var b = 0
    var lineWidth = 0
    /**
     * This is the single local canvas size shared by all instances and read by each setLocation
     * and toJson call. While it is (0, 0), every scaled point lands at 0.
     */
    object Param {
        var myCanvasSize = PointF(0f, 0f)
    }
    val aLocation = PointF(0f, 0f)
    val bLocation = PointF(0f, 0f)
    fun colorString() = "rgb($r,$g,$b)"
    fun color():Int = Color.rgb(r,g,b)
    /**
     * Accepts "rgb(r,g,b)" with optional spaces, so "rgb(12, 34, 56)" gives 12, 34, 56. Anything
     * else goes to Color.parseColor, which throws IllegalArgumentException for an unknown form,
     * and any alpha is dropped.
     */
    fun setColorString(color:String){
        if(color.startsWith("rgb(")){
            val rgb = color.replace("rgb(","").replace(")","").split(",")
            r = rgb[0].trim().toInt()
            g = rgb[1].trim().toInt()
            b = rgb[2].trim().toInt()
        } else {
            val colorTemp  = Color.parseColor(color)
            r = Color.red(colorTemp)
            g = Color.green(colorTemp)
            b = Color.blue(colorTemp)
        }
    }
    fun setPalette(p: CompanyConfig.Palette){
        setColorString( p.color)
        lineWidth = p.width
    }
    fun setLocation(x :Float ,y:Float,width:Int,height:Int){
        setLocation(x.toDouble(),y.toDouble(),width.toDouble(),height.toDouble())
    }
    // Scales the point from the sender's canvas to this canvas; the previous point moves to bLocation
    fun setLocation(x:Double,y:Double,width:Double,height:Double){
        // For example, a local width of 500 and a sender width of 1000 give rateW 0.5, so x 200 is
        // stored as 100.
        val rateW = Param.myCanvasSize.x / width
        val rateH = Param.myCanvasSize.y / height
        if(!aLocation.hasValue()){
            aLocation.set(x*rateW,y*rateH)
        } else {
            bLocation.set(aLocation.x,aLocation.y)
            aLocation.set(x*rateW,y*rateH)
        }
    }
    /**
     * Copies colour, width and the current point but leaves bLocation at zero, so the next segment
     * starts where this one ended once setLocation shifts that point back.
     */
    fun renew() : DrawPath{
        val path = DrawPath()
        path.r = r
        path.g = g
        path.b = b
        path.lineWidth = lineWidth
        path.aLocation.x = aLocation.x
        path.aLocation.y = aLocation.y
        return path
    }
    
    /**
     * Points are written only when hasValue reports them set, and the local canvas size goes with
     * them as the receiver's scale reference.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("_c",colorString())
        json.put("_lw",lineWidth)
        json.put("_cw",Param.myCanvasSize.x)
        json.put("_ch",Param.myCanvasSize.y)
        if(aLocation.hasValue()){
            json.put("_ax",aLocation.x)
            json.put("_ay",aLocation.y)
        }
        if(bLocation.hasValue()){
            json.put("_bx",bLocation.x)
            json.put("_by",bLocation.y)
        }
        return json
    }
    

    companion object {
        fun fromJson(data: JSONObject): DrawPath {
            val ax = data.optDouble("_ax")
            val ay = data.optDouble("_ay")
            val bx = data.optDouble("_bx")
            val by = data.optDouble("_by")
            val cw = data.optDouble("_cw")
            val ch = data.optDouble("_ch")
            val color = data.optString("_c")
            // A missing _lw gives a line width of 0.
            val lineWidth = data.optInt("_lw")
            return DrawPath().apply {
                setColorString(color)
                this.lineWidth = lineWidth
                // optDouble gives NaN for a missing key and NaN > 0 is false, so absent points are
                // skipped, as are points at 0. The previous point goes first, so that setting the
                // current one moves it to bLocation.
                if (bx > 0 && by > 0) {
                    this.setLocation(bx, by, cw, ch)
                }
                if (ax > 0 && ay > 0) {
                    this.setLocation(ax, ay, cw, ch)
                }
            }
        }
    }
}
