/*
 * An ImageView that tints its drawable with a color filter whose color is chosen from a color
 * state list for the view's current drawable state. The list comes from the first
 * TintableImageView styleable attribute at construction, or from setTint later.
 * drawableStateChanged reapplies it for stateful lists, so the tint follows state changes such as
 * being pressed.
 */
package net.mivorio.dev260045.app556216;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its color with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            setColorFilter(
                    tintList.getColorForState(getDrawableState(), Color.TRANSPARENT),
                    tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        if (context == null) {
            return;
        }

        try {
            final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs,
                    R.styleable.TintableImageView, defStyleAttr, 0);

            final int resTintList = a.getResourceId(0, 0);
            // A resource id is resolved through AppCompatResources for compatibility with older
            // platforms; otherwise an inline color value is read from the same index.
            tintList = (resTintList != 0) ? AppCompatResources.getColorStateList(context, resTintList) : a.getColorStateList(0);
            a.recycle();
            applyTint();
        } catch (Resources.NotFoundException e) {
            // noop (the view just stays untinted)
        }
    }

    public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;

        // A null list clears the filter, so setTint(null, mode) removes the tint.
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list always yields one color, so only stateful lists need the tint
        // reapplied.
        if ((tintList != null) && tintList.isStateful()) applyTint();
    }
}
