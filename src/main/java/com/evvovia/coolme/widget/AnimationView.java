package com.evvovia.coolme.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ImageView;

import com.evvovia.coolme.R;
import com.evvovia.coolme.activity.MainActivity;

/**
 * AnimationView is used display frame animation.
 */
public class AnimationView extends ImageView {

    public static final int STATUS_TYPE_LOW = 1;
    public static final int STATUS_TYPE_MIDDLE = 2;
    public static final int STATUS_TYPE_HIGH = 3;

    /**
     * Maps each status type to the drawable name prefix of its frames. Frame n is looked up by
     * name, e.g. "coolme_low_" + 3 gives "coolme_low_3".
     */
    private static SparseArray<String> TYPE_ANIMATION_MATCH_MAP = new SparseArray<>(3);

    static

    {
        TYPE_ANIMATION_MATCH_MAP.put(STATUS_TYPE_LOW, "coolme_low_");
        TYPE_ANIMATION_MATCH_MAP.put(STATUS_TYPE_MIDDLE, "coolme_middle_");
        TYPE_ANIMATION_MATCH_MAP.put(STATUS_TYPE_HIGH, "coolme_high_");
    }

    /**
     * Until changeAnimationResourceByStatus runs, frames come from the high set.
     */
    private String mTypePrefix = "coolme_high_";
    private String mDefType = "drawable";
    private int mMaxId;
    private int mDuration;
    private int mBlanking;
    private String mWords;
    // Parent activity;
    private MainActivity mActivity;
    // the real control flag of animation
    volatile boolean mStop = false;
    // whether the view keeps its words out of the talk box
    volatile boolean mShutUp;
    // counts the starts; a pending frame of an earlier start sees it moved on and ends
    private int mChain;

    /**
     * Construct AnimationView from XML.
     * @param context The context.
     * @param attrs The XML attributes.
     */
    public AnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Initial animation frame.
     * @param maxId Max frame resource.
     * @param activity the parent activity
     * @param duration time between 2 frames
     * @param blanking blank time between last frame and the first frame
     */
    public void init(int maxId, MainActivity activity, int duration, int blanking) {
        // init must be called before startAnimation or changeAnimationResourceByStatus, because
        // both read mActivity and the timing values.
        mActivity = activity;
        mMaxId = maxId;
        mDuration = duration;
        mBlanking = blanking;
    }

    /**
     * Stop putting the view's words in the talk box.
     */
    public void pleaseShutUp() {
        mShutUp = true;
    }

    /**
     * Put the view's words in the talk box again.
     */
    public void pleaseSaySomeWords() {
        mShutUp = false;
    }

    public void stopAnimation() {
        mStop = true;
    }

    public void startAnimation() {
        mStop = false;
        mChain++;
        playFrame(1);
    }

    /**
     * Shows frames 1 to mMaxId - 1, each for mDuration ms. Index mMaxId is never drawn: it waits
     * mBlanking ms and restarts at 1. With mMaxId 10, frames 1 to 9 loop. mStop is checked before
     * each step, so a stop takes effect at the next tick, and a new start ends the earlier chain.
     */
    private void playFrame(final int index) {
        final int chain = mChain;
        if (!mStop) {
            if (index == mMaxId) {
                postDelayed(
                        new Runnable() {

                            @Override
                            public void run() {
                                if (chain == mChain) {
                                    playFrame(1);
                                }
                            }
                        }, mBlanking);
            } else {
                // Change frame.
                setImageDrawable(getDrawbleById(index));
                if (!mStop) {
                    postDelayed(
                            new Runnable() {

                                @Override
                                public void run() {
                                    // saySomeWords if animation at the middle
                                    if (index == 5 && !mShutUp && chain == mChain) {
                                        mActivity.saySomeWords(MainActivity.WORDS_FROM_POPSICLE, mWords);
                                    }
                                    if (!mStop && chain == mChain) {
                                        playFrame(index + 1);
                                    }
                                }
                            }, mDuration);
                }
            }
        }
    }

    /**
     * Change the animation type by status
     *
     * @param type between low/middle/high
     */
    public void changeAnimationResourceByStatus(int type) {
        Resources res = getResources();

        // Any other type leaves the prefix, images and words unchanged.
        switch (type) {
            case STATUS_TYPE_LOW:
                mTypePrefix = TYPE_ANIMATION_MATCH_MAP.get(STATUS_TYPE_LOW);
                mActivity.mPopsicleView.setImageResource(R.drawable.coolme_low_1000);
                mActivity.mRootLayout.setBackgroundResource(R.drawable.coolme_low_bg);
                // The resting image is frame 9 of the chosen set.
                setImageResource(R.drawable.coolme_low_9);
                mWords = res.getString(R.string.temperature_low);
                break;
            case STATUS_TYPE_MIDDLE:
                mTypePrefix = TYPE_ANIMATION_MATCH_MAP.get(STATUS_TYPE_MIDDLE);
                mActivity.mPopsicleView.setImageResource(R.drawable.coolme_middle_1000);
                mActivity.mRootLayout.setBackgroundResource(R.drawable.coolme_middle_bg);
                setImageResource(R.drawable.coolme_middle_9);
                mWords = res.getString(R.string.temperature_middle);
                break;
            case STATUS_TYPE_HIGH:
                mTypePrefix = TYPE_ANIMATION_MATCH_MAP.get(STATUS_TYPE_HIGH);
                mActivity.mPopsicleView.setImageResource(R.drawable.coolme_high_1000);
                mActivity.mRootLayout.setBackgroundResource(R.drawable.coolme_high_bg);
                setImageResource(R.drawable.coolme_high_9);
                mWords = res.getString(R.string.temperature_high);
                break;
        }
    }

    private Drawable getDrawbleById(int id) {
        return this.getResources().getDrawable(getDrawableResId(id));
    }

    int getDrawableResId(int id) {
        // getIdentifier returns 0 when no drawable has this name, and getDrawable then throws
        // Resources.NotFoundException. So every index below mMaxId needs a matching resource.
        return getResources().getIdentifier(mTypePrefix + id, mDefType,
                getContext().getPackageName());
    }

    /**
     * Clear the memory cache.
     */
    public void clearCahce() {
        destroyDrawingCache();
    }
}
