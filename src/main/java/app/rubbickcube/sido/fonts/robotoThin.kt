/*
 * Chooses the thin sans-serif face in init, which runs after the parent constructor, so it
 * overrides any typeface given in XML attributes.
 */
package app.rubbickcube.sido.fonts

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

/**
 * A TextView in the system's sans-serif-thin typeface.
 */
class robotoThin(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    init {
        typeface = Typeface.create("sans-serif-thin", Typeface.NORMAL)
    }
}
