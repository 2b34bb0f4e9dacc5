/*
 * Scales a fragment's widgets by the shared factor Settings.scaleRatio once the fragment's view
 * exists, so one layout can serve screens of different sizes. Views are queued, either one at a
 * time or by walking a view tree. resizeAction then drains the queue, multiplying each view's
 * measured width and height, margins, padding, text size or grid column width by that factor.
 * Resizing reads measured sizes, so it must run after a measure pass, either through the callback
 * that onCreateView posts or after the explicit measure in autoResizeViewAfterFragmentCreate. A
 * second pass over the same view would compound the factor, so the queue is cleared after each
 * drain.
 */
package com.cyvetro.mip.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.devsmart.android.ui.HorizontalListView;
import com.qwerjk.better_text.MagicTextView;
import com.cyvetro.mip.Settings;
import com.cyvetro.mip.utils.DimmableButton;
import com.cyvetro.mip.utils.LocaleLoader;

import java.util.ArrayList;

/**
 * Subclasses pass a layout resource id to the constructor and queue the views they want scaled.
 * Nothing is resized until resizeAction runs.
 */
abstract public class BaseViewFragment extends Fragment {

    /**
     * Layout resource inflated by onCreateView; -1 means inflate nothing and defer to the base
     * Fragment.
     */
    private int layoutId;

    /**
     * Views waiting for the next resizeAction. Entries are added only when the scale factor is not
     * 1, and the list is emptied after every drain.
     */
    private ArrayList<View> pendingResizeViewList = new ArrayList<View>();

    /**
     * Holds the default display's size from Rect(0, 0, width, height); it stays null if
     * onCreateView returned early for a null container.
     */
    protected Rect viewRect;

    protected static Long connectedTime;


    public BaseViewFragment(int _layoutId){
        super();
        layoutId = _layoutId;
        Log.i(BaseViewFragment.class.getName() + ":" + _layoutId, "constructor");


    }


    /**
     * Inflates the layout without attaching it, then schedules one resize pass for whatever views
     * have been queued by the time the posted callback runs.
     */
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With no container the fragment shows no UI, so no view is created, the locale setup is
        // skipped and viewRect is left unset.
        if(container == null){

            return null;
        }

        LocaleLoader.getInstance().setup(getResources());

        viewRect = new Rect();

        // Fills viewRect with the display's width and height in pixels, for subclasses to read.
        getActivity().getWindowManager().getDefaultDisplay().getRectSize(viewRect);


        View view;
        // -1 falls back to the base Fragment, which may return null; in that case no resize is
        // posted.
        if(layoutId == -1){

            view = super.onCreateView(inflater, container, savedInstanceState);

        }else{

            // attachToRoot is false because the fragment machinery adds the returned view to the
            // container itself.
            view = inflater.inflate(layoutId, container, false);
        }

        if(view != null){

            // Deferring to the view's message queue lets subclasses queue views in their own
            // onCreateView after this returns, and normally lets a measure pass happen first;
            // measured sizes of 0 would shrink views to nothing.
            view.post(new Runnable() {
                @Override
                public void run() {
                    //resize the ui

                    resizeAction();

                }
            });



        }


        return view;

    }

    /**
     * The saved bundle is passed on as null, so the base class restores nothing from it.
     */
    public void onCreate(Bundle bundle){
        super.onCreate(null);
    }

    /**
     * Drains the queue in order. For each view, the first chain resizes a few widget types, the
     * middle block handles any other view with RelativeLayout or LinearLayout params, and the last
     * chain scales text size or grid column width. lp records whether a size was already applied,
     * so a view is resized at most once per pass.
     */
    public void resizeAction(){

        for(View view : pendingResizeViewList){
            ViewGroup.LayoutParams lp = null;

            // Matching uses exact class equality, so a subclass of these widgets skips this chain
            // and only reaches the generic block below.
            if (view.getClass().equals(TextView.class) ||
                    view.getClass().equals(MagicTextView.class)) {

                TextView textView = (TextView) view;

                if (textView.getLayoutParams().getClass().equals(RelativeLayout.LayoutParams.class)) {
                    lp = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                    // Width and height come from the measured size, not the old params. With
                    // scaleRatio 1.5, a measured width of 200 gives 300, and a margin of 7 gives
                    // (int) 10.5 = 10, since the casts truncate.
                    lp.width = (int) (view.getMeasuredWidth() * Settings.scaleRatio);
                    lp.height = (int) (view.getMeasuredHeight() * Settings.scaleRatio);


                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) lp;
                    rlp.leftMargin = (int) (rlp.leftMargin * Settings.scaleRatio);
                    rlp.rightMargin = (int) (rlp.rightMargin * Settings.scaleRatio);
                    rlp.topMargin = (int) (rlp.topMargin * Settings.scaleRatio);
                    rlp.bottomMargin = (int) (rlp.bottomMargin * Settings.scaleRatio);

                } else if (textView.getLayoutParams().getClass().equals(LinearLayout.LayoutParams.class)) {

                    lp = (LinearLayout.LayoutParams) textView.getLayoutParams();
                    lp.width = (int) (view.getMeasuredWidth() * Settings.scaleRatio);
                    lp.height = (int) (view.getMeasuredHeight() * Settings.scaleRatio);


                    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
                    llp.leftMargin = (int) (llp.leftMargin * Settings.scaleRatio);
                    llp.rightMargin = (int) (llp.rightMargin * Settings.scaleRatio);
                    llp.topMargin = (int) (llp.topMargin * Settings.scaleRatio);
                    llp.bottomMargin = (int) (llp.bottomMargin * Settings.scaleRatio);

                } else if (textView.getLayoutParams().getClass().equals(FrameLayout.LayoutParams.class)) {

                    lp = (FrameLayout.LayoutParams) textView.getLayoutParams();
                    lp.width = (int) (view.getMeasuredWidth() * Settings.scaleRatio);
                    lp.height = (int) (view.getMeasuredHeight() * Settings.scaleRatio);


                    FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
                    flp.leftMargin = (int) (flp.leftMargin * Settings.scaleRatio);
                    flp.rightMargin = (int) (flp.rightMargin * Settings.scaleRatio);
                    flp.topMargin = (int) (flp.topMargin * Settings.scaleRatio);
                    flp.bottomMargin = (int) (flp.bottomMargin * Settings.scaleRatio);

                }


                // Padding is scaled even when the params type matched none of the branches above,
                // so a text view can get new padding with no size change.
                textView.setPadding((int) (textView.getPaddingLeft() * Settings.scaleRatio),
                        (int) (textView.getPaddingTop() * Settings.scaleRatio),
                        (int) (textView.getPaddingRight() * Settings.scaleRatio),
                        (int) (textView.getPaddingBottom() * Settings.scaleRatio));


                // Setting the params again is what asks the parent to lay the view out anew; a
                // mutated params object alone is not re-applied.
                if (lp != null) textView.setLayoutParams(lp);

            } else if (view.getClass().equals(EditText.class)) {

                EditText editText = (EditText) view;

                // getTextSize is in pixels while setTextSize(float) takes sp, so the scaled pixel
                // size is divided by Settings.density. For example, 30 px at ratio 1.5 and density
                // 2 gives 22.5. EditText is matched by none of the later text-size branches, so
                // this is its only scaling.
                editText.setTextSize((editText.getTextSize() * Settings.scaleRatio) / Settings.density);

                if (editText.getLayoutParams().getClass().equals(RelativeLayout.LayoutParams.class)) {
                    lp = (RelativeLayout.LayoutParams) editText.getLayoutParams();
                    lp.width = (int) (view.getMeasuredWidth() * Settings.scaleRatio);
                    lp.height = (int) (view.getMeasuredHeight() * Settings.scaleRatio);


                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) lp;
                    rlp.leftMargin = (int) (rlp.leftMargin * Settings.scaleRatio);
                    rlp.rightMargin = (int) (rlp.rightMargin * Settings.scaleRatio);
                    rlp.topMargin = (int) (rlp.topMargin * Settings.scaleRatio);
                    rlp.bottomMargin = (int) (rlp.bottomMargin * Settings.scaleRatio);

                } else if (editText.getLayoutParams().getClass().equals(LinearLayout.LayoutParams.class)) {

                    lp = (LinearLayout.LayoutParams) editText.getLayoutParams();
                    lp.width = (int) (view.getMeasuredWidth() * Settings.scaleRatio);
                    lp.height = (int) (view.getMeasuredHeight() * Settings.scaleRatio);


                    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
                    llp.leftMargin = (int) (llp.leftMargin * Settings.scaleRatio);
                    llp.rightMargin = (int) (llp.rightMargin * Settings.scaleRatio);
                    llp.topMargin = (int) (llp.topMargin * Settings.scaleRatio);
                    llp.bottomMargin = (int) (llp.bottomMargin * Settings.scaleRatio);

                } else if (editText.getLayoutParams().getClass().equals(FrameLayout.LayoutParams.class)) {

                    lp = (FrameLayout.LayoutParams) editText.getLayoutParams();
                    lp.width = (int) (view.getMeasuredWidth() * Settings.scaleRatio);
                    lp.height = (int) (view.getMeasuredHeight() * Settings.scaleRatio);


                    FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
                    flp.leftMargin = (int) (flp.leftMargin * Settings.scaleRatio);
                    flp.rightMargin = (int) (flp.rightMargin * Settings.scaleRatio);
                    flp.topMargin = (int) (flp.topMargin * Settings.scaleRatio);
                    flp.bottomMargin = (int) (flp.bottomMargin * Settings.scaleRatio);

                }


                if (lp != null) editText.setLayoutParams(lp);

            } else if (view.getClass().equals(SeekBar.class)) {

                SeekBar seekBar = (SeekBar) view;

                if (seekBar.getLayoutParams().getClass().equals(RelativeLayout.LayoutParams.class)) {
                    lp = (RelativeLayout.LayoutParams) seekBar.getLayoutParams();
                    lp.width = (int) (view.getMeasuredWidth() * Settings.scaleRatio);
                    lp.height = (int) (view.getMeasuredHeight() * Settings.scaleRatio);


                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) lp;
                    rlp.leftMargin = (int) (rlp.leftMargin * Settings.scaleRatio);
                    rlp.rightMargin = (int) (rlp.rightMargin * Settings.scaleRatio);
                    rlp.topMargin = (int) (rlp.topMargin * Settings.scaleRatio);
                    rlp.bottomMargin = (int) (rlp.bottomMargin * Settings.scaleRatio);

                } else if (seekBar.getLayoutParams().getClass().equals(LinearLayout.LayoutParams.class)) {

                    lp = (LinearLayout.LayoutParams) seekBar.getLayoutParams();
                    // In LinearLayout and FrameLayout parents only the seek bar's width is scaled;
                    // its height param keeps its previous value.
                    lp.width = (int) (view.getMeasuredWidth() * Settings.scaleRatio);


                    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
                    llp.leftMargin = (int) (llp.leftMargin * Settings.scaleRatio);
                    llp.rightMargin = (int) (llp.rightMargin * Settings.scaleRatio);
                    llp.topMargin = (int) (llp.topMargin * Settings.scaleRatio);
                    llp.bottomMargin = (int) (llp.bottomMargin * Settings.scaleRatio);

                } else if (seekBar.getLayoutParams().getClass().equals(FrameLayout.LayoutParams.class)) {

                    lp = (FrameLayout.LayoutParams) seekBar.getLayoutParams();
                    lp.width = (int) (view.getMeasuredWidth() * Settings.scaleRatio);


                    FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
                    flp.leftMargin = (int) (flp.leftMargin * Settings.scaleRatio);
                    flp.rightMargin = (int) (flp.rightMargin * Settings.scaleRatio);
                    flp.topMargin = (int) (flp.topMargin * Settings.scaleRatio);
                    flp.bottomMargin = (int) (flp.bottomMargin * Settings.scaleRatio);

                }


                if (lp != null) seekBar.setLayoutParams(lp);

            } else if (view.getClass().equals(GridView.class)) {

                GridView gridView = (GridView) view;

                if (gridView.getLayoutParams().getClass().equals(RelativeLayout.LayoutParams.class)) {
                    lp = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
                    lp.width = (int) (view.getMeasuredWidth() * Settings.scaleRatio);
                    lp.height = (int) (view.getMeasuredHeight() * Settings.scaleRatio);


                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) lp;
                    rlp.leftMargin = (int) (rlp.leftMargin * Settings.scaleRatio);
                    rlp.rightMargin = (int) (rlp.rightMargin * Settings.scaleRatio);
                    rlp.topMargin = (int) (rlp.topMargin * Settings.scaleRatio);
                    rlp.bottomMargin = (int) (rlp.bottomMargin * Settings.scaleRatio);

                } else if (gridView.getLayoutParams().getClass().equals(LinearLayout.LayoutParams.class)) {

                    lp = (LinearLayout.LayoutParams) gridView.getLayoutParams();
                    lp.width = (int) (view.getMeasuredWidth() * Settings.scaleRatio);
                    lp.height = (int) (view.getMeasuredHeight() * Settings.scaleRatio);


                    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
                    llp.leftMargin = (int) (llp.leftMargin * Settings.scaleRatio);
                    llp.rightMargin = (int) (llp.rightMargin * Settings.scaleRatio);
                    llp.topMargin = (int) (llp.topMargin * Settings.scaleRatio);
                    llp.bottomMargin = (int) (llp.bottomMargin * Settings.scaleRatio);

                } else if (gridView.getLayoutParams().getClass().equals(FrameLayout.LayoutParams.class)) {

                    lp = (FrameLayout.LayoutParams) gridView.getLayoutParams();
                    lp.width = (int) (view.getMeasuredWidth() * Settings.scaleRatio);
                    lp.height = (int) (view.getMeasuredHeight() * Settings.scaleRatio);


                    FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
                    flp.leftMargin = (int) (flp.leftMargin * Settings.scaleRatio);
                    flp.rightMargin = (int) (flp.rightMargin * Settings.scaleRatio);
                    flp.topMargin = (int) (flp.topMargin * Settings.scaleRatio);
                    flp.bottomMargin = (int) (flp.bottomMargin * Settings.scaleRatio);

                }


                if (lp != null) gridView.setLayoutParams(lp);


            }

            // This runs for every queued view that no type branch above has resized. It covers
            // only exact RelativeLayout and LinearLayout params.
            if (lp == null && view.getLayoutParams().getClass().equals(RelativeLayout.LayoutParams.class)) {
                lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                lp.width = (int) (view.getMeasuredWidth() * Settings.scaleRatio);
                lp.height = (int) (view.getMeasuredHeight() * Settings.scaleRatio);


                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) lp;
                rlp.leftMargin = (int) (rlp.leftMargin * Settings.scaleRatio);
                rlp.rightMargin = (int) (rlp.rightMargin * Settings.scaleRatio);
                rlp.topMargin = (int) (rlp.topMargin * Settings.scaleRatio);
                rlp.bottomMargin = (int) (rlp.bottomMargin * Settings.scaleRatio);

                view.setLayoutParams(lp);


            }else if (lp == null && view.getLayoutParams().getClass().equals(LinearLayout.LayoutParams.class)) {

                lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                lp.width = (int) (view.getMeasuredWidth() * Settings.scaleRatio);
                lp.height = (int) (view.getMeasuredHeight() * Settings.scaleRatio);


                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
                llp.leftMargin = (int) (llp.leftMargin * Settings.scaleRatio);
                llp.rightMargin = (int) (llp.rightMargin * Settings.scaleRatio);
                llp.topMargin = (int) (llp.topMargin * Settings.scaleRatio);

                llp.bottomMargin = (int) (llp.bottomMargin * Settings.scaleRatio);


                view.setLayoutParams(lp);


            }


            // This second chain runs whether or not a size was set above. Buttons get their text
            // scaled here, and their size scaled only through the generic block, since the first
            // chain has no Button branch.
            if (view.getClass().equals(DimmableButton.class)) {
                DimmableButton button = (DimmableButton) view;

                // Same pixel-to-sp conversion as for EditText: the result is the pixel size times
                // scaleRatio, divided by Settings.density.
                button.setTextSize((button.getTextSize() * Settings.scaleRatio) / Settings.density);

            } else if (view.getClass().equals(Button.class)) {

                Button button = (Button) view;

                button.setTextSize((button.getTextSize() * Settings.scaleRatio) / Settings.density);


            } else if (view.getClass().equals(TextView.class) ||
                    view.getClass().equals(MagicTextView.class)) {

                TextView textView = (TextView) view;

                textView.setTextSize((textView.getTextSize() * Settings.scaleRatio) / Settings.density);

            } else if (view.getClass().equals(GridView.class)) {

                GridView gridView = (GridView) view;

                // Column width is scaled separately from the grid's own size, so a 100 px column
                // at ratio 1.5 becomes 150. invalidate then schedules a redraw.
                gridView.setColumnWidth((int) (gridView.getColumnWidth() * Settings.scaleRatio));

                gridView.invalidate();

            }


        }

        // Clearing prevents the next call from scaling the same views a second time on top of
        // their already scaled values.
        pendingResizeViewList.clear();
    }




    /**
     * Queues a single view for the next resizeAction. A factor of exactly 1 would change nothing,
     * so such views are not queued at all, and null is only logged.
     */
    protected void addViewToAutoResizeMachine(View view){
        if(view!=null){
            if(Settings.scaleRatio==1)
            {
                Log.i("BaseViewFragment","Ignore the view to execute auto scale");
            }else{
                pendingResizeViewList.add(view);
            }

        }else{

            Log.e("BaseViewFragment","Trying to add null object to auto resize machine");
        }


    }


    /**
     * Measures the tree now, queues every eligible descendant and resizes at once, for views added
     * after the fragment's own posted pass has already run. The root passed in is measured but
     * never itself queued.
     */
    public void autoResizeViewAfterFragmentCreate(ViewGroup view){

        int fragmentContentViewWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int fragmentContentViewHeightMeasureSpec =  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);


        // A view that is already laid out is re-measured at its current size, using an EXACTLY
        // spec for each axis. Otherwise an AT_MOST spec is built from the MATCH_PARENT constant.
        if(view.getWidth()>0){

            fragmentContentViewWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY);

        }else{

            fragmentContentViewWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.AT_MOST);

        }

        if(view.getHeight()>0){

            fragmentContentViewHeightMeasureSpec =  View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY);

        }else{

            fragmentContentViewHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.AT_MOST);

        }


        // If measuring throws a NullPointerException, the view is given WRAP_CONTENT params and
        // measured once more. An exception from the second attempt propagates to the caller.
        try {
            view.measure(fragmentContentViewWidthMeasureSpec, fragmentContentViewHeightMeasureSpec);
        }catch (NullPointerException e){
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.measure(fragmentContentViewWidthMeasureSpec, fragmentContentViewHeightMeasureSpec);
        }


        // Queueing must come after measure, because resizeAction multiplies the measured sizes it
        // finds.
        autoResizeToChildView(view);

        resizeAction();



    }



    /**
     * Walks the children depth-first, queueing each child before its own descendants. A child
     * tagged "ignore_scaling" is skipped together with its whole subtree.
     */
    public void autoResizeToChildView(ViewGroup viewGroup) {

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View eachView = viewGroup.getChildAt(i);

            if (eachView.getTag() != null && eachView.getTag().equals("ignore_scaling")) {

            } else {
                addViewToAutoResizeMachine(eachView);

                // Only these exact container classes are descended into. Children of any other
                // ViewGroup are left at their size, though the container itself is queued.
                if (eachView.getClass().equals(LinearLayout.class) ||
                        eachView.getClass().equals(RelativeLayout.class) ||
                        eachView.getClass().equals(FrameLayout.class) ||
                        eachView.getClass().equals(ListView.class) ||
                        eachView.getClass().equals(HorizontalListView.class) ) {

                    autoResizeToChildView((ViewGroup) eachView);


                }


            }


        }
    }


}
