/*
 * Slide-in message popup built on a RelativeLayout whose child views come from the popup layout.
 * init must run first: it looks up the children, shows the back button, hides the second message,
 * the divider and the right button, and slides the popup from the given x to its laid-out place.
 * The setters then fill in the icon, messages and buttons, revealing the hidden parts they use.
 * Tapping back, left or right slides the popup right by its own width and, when that animation
 * ends, runs the button's callback if there is one and removes the popup from its parent.
 */
package com.gallavik.lightstick.wannaone.Common.CustomViews;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallavik.lightstick.wannaone.R;

public class PopupView extends RelativeLayout {
    private String TAG = PopupView.class.getSimpleName();

    /**
     * Lets the anonymous listeners below reach the popup, since this inside them refers to the
     * listener.
     */
    final PopupView mPopupSelf = this;

    ImageView mIconImageView;
    TextView mMessage1TextView;
    TextView mMessage2TextView;

    Button mLeftButton;
    ImageView mSplitImageView;
    Button mRightButton;

    /**
     * Both stay null until setLeftButton or setRightButton is called, and the click handlers skip
     * a null callback.
     */
    SimpleListener mLeftCallback = null;
    SimpleListener mRightCallback = null;

    public PopupView(Context context) {
        super(context);
    }

    public PopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //--------------------------------------------------------------------------------/
    // Custom

    public void init(int position){    // default init
        // These lookups need the popup's children already inflated; until init runs, the setters
        // would hit null fields.
        ImageButton backButton = findViewById(R.id.popup_back);
        backButton.setVisibility(VISIBLE);
        backButton.setOnClickListener(mBackButtonListener);

        mIconImageView = findViewById(R.id.popup_imageView);

        mMessage1TextView = findViewById(R.id.popup_textView1);
        mMessage2TextView = findViewById(R.id.popup_textView2);
        mMessage2TextView.setVisibility(View.GONE);

        mLeftButton = findViewById(R.id.popup_left_button);
        mLeftButton.setOnClickListener(mLeftButtonListener);

        mSplitImageView = findViewById(R.id.popup_split_image);
        mSplitImageView.setVisibility(View.GONE);

        mRightButton = findViewById(R.id.popup_right_button);
        mRightButton.setVisibility(View.GONE);
        mRightButton.setOnClickListener(mRightButtonListener);

        // setX sets the translation that puts the popup at x position, and animating translation
        // to 0 then moves it back to where layout placed it.
        mPopupSelf.setX(position);

        mPopupSelf.animate().translationX(0);
    }

    /**
     * Must follow init, which makes the back button visible again.
     */
    public void noBack(){
        ImageButton backButton = findViewById(R.id.popup_back);
        backButton.setVisibility(GONE);
    }

    public void setIcon(int iconImage){
        mIconImageView.setImageResource(iconImage);
    }

    /**
     * The size goes to setTextSize, which reads it as scaled pixels; the typeface argument is a
     * style, such as bold, applied to the default font family.
     */
    public void setMessage1(String str, int textSizePt, int typeface){
        mMessage1TextView.setText(str);
        mMessage1TextView.setTextSize(textSizePt);
        mMessage1TextView.setTypeface(null, typeface);
    }
    public void setMessage1(String str, int textSizePt){
        mMessage1TextView.setText(str);
        mMessage1TextView.setTextSize(textSizePt);
    }
    public void setMessage1(String str){
        mMessage1TextView.setText(str);
    }


    /**
     * Each setMessage2 overload shows the second message, which init hides.
     */
    public void setMessage2(String str, int textSizePt, int typeface){
        mMessage2TextView.setVisibility(View.VISIBLE);
        mMessage2TextView.setText(str);
        mMessage2TextView.setTextSize(textSizePt);
        mMessage2TextView.setTypeface(null, typeface);
    }
    public void setMessage2(String str, int textSizePt){
        mMessage2TextView.setVisibility(View.VISIBLE);
        mMessage2TextView.setText(str);
        mMessage2TextView.setTextSize(textSizePt);
    }
    public void setMessage2(String str){
        mMessage2TextView.setVisibility(View.VISIBLE);
        mMessage2TextView.setText(str);
    }



    /**
     * resID is a string resource for the label; with a null callback the button only dismisses the
     * popup.
     */
    public void setLeftButton(int resID, SimpleListener callback){
        mLeftButton.setText(resID);
        mLeftCallback = callback;
    }

    /**
     * Reveals the divider and the right button, both of which init hides.
     */
    public void setRightButton(int resID, SimpleListener callback){
        mSplitImageView.setVisibility(VISIBLE);
        mRightButton.setVisibility(VISIBLE);
        mRightButton.setText(resID);
        mRightCallback = callback;
    }

    //--------------------------------------------------------------------------------/
    // Listeners

    private View.OnClickListener mBackButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No callback here; the popup only slides out and is removed.
            mPopupSelf.animate().translationX(mPopupSelf.getWidth()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    ((ViewGroup)getParent()).removeView(mPopupSelf);
                }
                @Override
                public void onAnimationCancel(Animator animation) { }
                @Override
                public void onAnimationRepeat(Animator animation) { }
            });
        }
    };

    private View.OnClickListener mLeftButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPopupSelf.animate().translationX(mPopupSelf.getWidth()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) { }
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The callback runs before removal, so the popup still has its parent while
                    // the callback runs.
                    if(mLeftCallback != null) mLeftCallback.onClick();
                    ((ViewGroup)getParent()).removeView(mPopupSelf);
                }
                @Override
                public void onAnimationCancel(Animator animation) { }
                @Override
                public void onAnimationRepeat(Animator animation) { }
            });
        }
    };

    private View.OnClickListener mRightButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPopupSelf.animate().translationX(mPopupSelf.getWidth()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) { }
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Same order as the left button: callback first, then removal.
                    if(mRightCallback != null) mRightCallback.onClick();
                    ((ViewGroup)getParent()).removeView(mPopupSelf);
                }
                @Override
                public void onAnimationCancel(Animator animation) { }
                @Override
                public void onAnimationRepeat(Animator animation) { }
            });
        }
    };

    //--------------------------------------------------------------------------------/
    // Interface

    public interface SimpleListener{
        /**
         * Called with no arguments once the dismiss slide has ended.
         */
        public void onClick();
    }
}
