/*
 * Drives a Movie by uptime. start sets the clock and the play count; nextFrame maps elapsed time
 * to a movie time and reposts itself every FRAME_DELAY_MS until the play ends; onDraw draws that
 * time scaled into the view. mStartTime is the shared clock: each loop advances it by one
 * duration, and a pause advances it by the time the window was hidden. setGifResource must come
 * first, because play and playReverse do nothing without a movie.
 */
package com.calvirio.blelink.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a GIF resource with android.graphics.Movie: forward a number of times, or backward once. Each
 * play ends on its last frame (the GIF's last frame forward, its first backward) and stays there.
 * Playback pauses while the window is hidden.
 */
public class GifImageView extends View {
    /**
     * About 60 frames per second.
     */
    private static final int FRAME_DELAY_MS = 16;

    private Movie mMovie;
    private OnPlayListener mListener;
    private boolean mReverse;
    /**
     * Plays left, counting the current one. It is decremented only when a play's time runs out.
     */
    private int mRemainingTimes;
    private long mStartTime;
    /**
     * 0 means not paused; otherwise it holds the uptime at which the window was hidden.
     */
    private long mPausedAt;
    private boolean mPlaying;
    /**
     * The movie time in ms that onDraw shows. nextFrame sets it, and setGifResource resets it to
     * 0.
     */
    private int mMovieTime;
    /**
     * A single Runnable instance, so removeCallbacks can cancel the frame that postDelayed queued;
     * a fresh method reference would not match it.
     */
    private final Runnable mFrame = this::nextFrame;

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie cannot draw on a hardware canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setGifResource(int resId, OnPlayListener listener) {
        try (InputStream is = getResources().openRawResource(resId)) {
            // Movie.decodeStream returns null for data it cannot decode, which leaves the view
            // empty, the same as a failed read.
            mMovie = Movie.decodeStream(is);
        } catch (IOException e) {
            mMovie = null;
        }
        mListener = listener;
        mMovieTime = 0;
        // The measured size depends on the movie, so a new movie needs a new layout pass.
        requestLayout();
        invalidate();
    }

    /**
     * Plays forward, times times in a row.
     */
    public void play(int times) {
        start(false, times);
    }

    /**
     * Plays backward once.
     */
    public void playReverse() {
        start(true, 1);
    }

    private void start(boolean reverse, int times) {
        if (mMovie == null) {
            return;
        }
        // Drops a pending frame from an earlier play, so two frame loops never run at once.
        removeCallbacks(mFrame);
        mReverse = reverse;
        mRemainingTimes = times;
        mStartTime = SystemClock.uptimeMillis();
        mPausedAt = 0;
        mPlaying = true;
        if (mListener != null) {
            mListener.onPlayStart();
        }
        // The first frame is computed at once rather than after a delay.
        nextFrame();
    }

    private void nextFrame() {
        // At least 1, so a zero-length movie does not divide by zero below.
        int duration = Math.max(mMovie.duration(), 1);
        long elapsed = SystemClock.uptimeMillis() - mStartTime;
        // Example with play(2) and a 1000 ms movie: at elapsed 1010, mRemainingTimes goes from 2
        // to 1, the clock moves 1000 on, and elapsed becomes 10. On the next overrun it goes from
        // 1 to 0 and the play ends. With times of 0 or less, the count goes negative on the first
        // overrun, so the movie still plays once.
        if (elapsed >= duration && --mRemainingTimes > 0) {
            mStartTime += duration;
            elapsed -= duration;
            if (mListener != null) {
                mListener.onPlayRestart();
            }
        }
        boolean end = elapsed >= duration;
        float percent = end ? 1f : (float) elapsed / duration;
        // A backward play reads the movie from its end: at percent 0.25 of a 1000 ms movie, the
        // time is 750.
        mMovieTime = Math.round((mReverse ? 1 - percent : percent) * duration);
        invalidate();
        if (mListener != null) {
            // percent is the forward share even when playing backward.
            mListener.onPlaying(percent);
        }
        if (end) {
            mPlaying = false;
            if (mListener != null) {
                mListener.onPlayEnd();
            }
        } else {
            postDelayed(mFrame, FRAME_DELAY_MS);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (!mPlaying) {
            return;
        }
        boolean pause = visibility != VISIBLE;
        // A call whose visibility matches the current pause state changes nothing, so repeated
        // hidden or visible calls are ignored.
        if (pause == (mPausedAt != 0)) {
            return;
        }
        if (pause) {
            removeCallbacks(mFrame);
            mPausedAt = SystemClock.uptimeMillis();
        } else {
            // Shifts the clock by the hidden time. If the play paused 400 ms in and stayed hidden
            // 3000 ms, the start moves 3000 on and playback resumes at 400.
            mStartTime += SystemClock.uptimeMillis() - mPausedAt;
            mPausedAt = 0;
            post(mFrame);
        }
        if (mListener != null) {
            mListener.onPlayPause(pause);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = mMovie == null ? 0 : mMovie.width();
        int height = mMovie == null ? 0 : mMovie.height();
        // The movie's own pixel size, limited by resolveSize to the parent's exact or at-most
        // size; 0 by 0 when there is no movie.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie == null || mMovie.width() == 0 || mMovie.height() == 0) {
            return;
        }
        // Scaled to fit inside the view and centred.
        float scale = Math.min((float) getWidth() / mMovie.width(), (float) getHeight() / mMovie.height());
        // Saved and restored so the translate and scale do not carry over to later drawing on this
        // canvas.
        canvas.save();
        // Centres the scaled picture: a 100 by 100 movie in a 300 by 200 view scales by 2 and is
        // shifted 50 px right and not down.
        canvas.translate((getWidth() - mMovie.width() * scale) / 2, (getHeight() - mMovie.height() * scale) / 2);
        canvas.scale(scale, scale);
        mMovie.setTime(mMovieTime);
        mMovie.draw(canvas, 0, 0);
        canvas.restore();
    }

    public interface OnPlayListener {
        void onPlayStart();

        /**
         * @param percent share of the current play done, 0 to 1
         */
        void onPlaying(float percent);

        void onPlayRestart();

        void onPlayPause(boolean paused);

        void onPlayEnd();
    }
}
