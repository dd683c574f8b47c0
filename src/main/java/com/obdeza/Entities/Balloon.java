package com.obdeza.Entities;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

/**
 * A balloon of the find games: a square view of the given size showing its picture. It flies
 * along its action's axis when released, and a tap pops it through its listener.
 */
public class Balloon extends ImageView implements View.OnClickListener {

    public enum actions {Horizontal, Vertical}

    public interface BalloonListener {
        void popBalloon(Balloon balloon, boolean correct);
    }

    private final BalloonListener listener;
    private final int size;
    private final actions action;

    public Balloon(Context context, BalloonListener listener, int size, File image, actions action) {
        super(context);
        this.listener = listener;
        this.size = size;
        this.action = action;
        setScaleType(ScaleType.FIT_CENTER);
        // A missing file leaves the balloon blank but still tappable.
        if (image.exists())
            setImageURI(Uri.fromFile(image));
        setOnClickListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always size by size pixels, whatever the parent allows, so every balloon is the same
        // square.
        setMeasuredDimension(size, size);
    }

    /**
     * Moves the balloon from one position to another on its axis (x for Horizontal, y for
     * Vertical) over duration milliseconds.
     */
    public void releaseBalloon(int from, int to, int duration) {
        // from and to are absolute positions (View.X and View.Y include translation), not offsets.
        // The animation starts at once.
        ObjectAnimator.ofFloat(this, action == actions.Horizontal ? View.X : View.Y, from, to)
                .setDuration(duration)
                .start();
    }

    @Override
    public void onClick(View v) {
        listener.popBalloon(this, true);
    }
}
