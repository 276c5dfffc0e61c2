package kr.pelvara.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A TextView whose letters get a dark outline, so the text stays readable over photos and video.
 */
class OutlineTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    private val outlineWidth = 4 * resources.displayMetrics.density

    /** True while onDraw swaps the colour, so that swap does not ask for another draw. */
    private var drawingOutline = false

    override fun onDraw(canvas: Canvas) {
        val fillColors = textColors
        drawingOutline = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = outlineWidth
        setTextColor(Color.BLACK)
        super.onDraw(canvas)
        paint.style = Paint.Style.FILL
        setTextColor(fillColors)
        drawingOutline = false
        super.onDraw(canvas)
    }

    override fun invalidate() {
        if (!drawingOutline) super.invalidate()
    }
}
