/*
 * Sizes a surface view for video playback from the stored video size, pixel aspect ratio, screen
 * size and display mode. The setters only store values and none triggers a new layout, so callers
 * set them before the next measure pass. onMeasure then picks the target width and height, falling
 * back to the default measurement until both video dimensions are positive.
 */
package com.gartevel.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class VideoPlayerView extends SurfaceView {
    
    public static final int VIDEO_SIZE_FIT_SCREEN     = 0;
    public static final int VIDEO_SIZE_PAN_SCAN       = 1;
    public static final int VIDEO_SIZE_FILL_SCREEN    = 2;
    public static final int VIDEO_SIZE_RATIO_4_3      = 3;
    public static final int VIDEO_SIZE_RATIO_16_9     = 4;
    public static final int VIDEO_SIZE_ORIGINAL_SIZE  = 5;
    
    private int mVideoMode        = VIDEO_SIZE_FIT_SCREEN;
    private int mVideoWidth       = 0;
    private int mVideoHeight      = 0;
    /**
     * Numerator and denominator scale the video width to correct for non-square pixels; the
     * default 1 and 1 keep the pixel ratio as is.
     */
    private int mVideoAspectRatioNum = 1;
    private int mVideoAspectRatioDen = 1;
    private int mScreenWidth      = 0;
    private int mScreenHeight     = 0;

    public VideoPlayerView(Context context) {
        super(context);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setVideoWidth(int value) {
        mVideoWidth = value;
    }
    
    public void setVideoHeight(int value) {
        mVideoHeight = value;
    }
    
    public void setVideoAspectRatioNum(int value) {
        mVideoAspectRatioNum = value;
    }
    
    public void setVideoAspectRatioDen(int value) {
        mVideoAspectRatioDen = value;
    }
    
    public void setVideoMode(int value) {
        mVideoMode = value;
    }
    
    public void setSrceenSize(int w, int h) {
        mScreenWidth = w;
        mScreenHeight = h;
    }
    
    /*
     * Sizes the view according to the video mode, keeping the aspect ratio
     * (letterbox or pan & scan) unless filling the screen or using the original size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(mVideoWidth > 0 && mVideoHeight > 0) {
            
            int dw = mScreenWidth;
            int dh = mScreenHeight;
            
            double ar_screen = (double) mScreenWidth / mScreenHeight;
            // Example: a 720 by 576 video with num 16 and den 15 gives 11520 / 8640, about 1.33.
            double ar_video  = (double) (mVideoWidth * mVideoAspectRatioNum) / (mVideoHeight * mVideoAspectRatioDen);
            
            // The fixed ratio modes only replace the ratio here, then use the fit branch below.
            switch ( mVideoMode ){
            case VIDEO_SIZE_RATIO_4_3:
                ar_video = 4.0/3.0;
                break;
            case VIDEO_SIZE_RATIO_16_9:
                ar_video = 16.0/9.0;
                break;
            default:
                /* 
                 * use the default ar_video
                 */
                break;
            }
            
            switch ( mVideoMode ) {
            // Pan and scan fills the screen on the short side and overflows the other; for a 1280
            // by 720 screen and a 4:3 video, dw stays 1280 and dh becomes 1280 / 1.33, which is
            // 960.
            case VIDEO_SIZE_PAN_SCAN:
                if ( ar_video < ar_screen ) {
                    dh = (int) (dw / ar_video);
                }
                else {
                    dw = (int) (dh * ar_video);
                }
                break;
            case VIDEO_SIZE_FILL_SCREEN:
                dw = mScreenWidth;
                dh = mScreenHeight;
                break;
            // Uses the raw pixel dimensions and ignores the aspect ratio fields.
            case VIDEO_SIZE_ORIGINAL_SIZE:
                dw = mVideoWidth;
                dh = mVideoHeight;
                break;
            case VIDEO_SIZE_FIT_SCREEN:
            case VIDEO_SIZE_RATIO_4_3:
            case VIDEO_SIZE_RATIO_16_9:
            default:
                // Fit keeps the whole picture visible: a wider video keeps full width and shrinks
                // the height, otherwise height stays full; with the same screen and 4:3 video, dw
                // becomes 720 * 1.33, which is 960.
                if ( ar_video > ar_screen ) {
                    dh = (int) (dw / ar_video);
                }
                else {
                    dw = (int) (dh * ar_video);
                }
                break;
            }

            setMeasuredDimension(dw, dh);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
