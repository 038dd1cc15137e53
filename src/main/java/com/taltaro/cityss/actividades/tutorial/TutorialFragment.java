/*
 * Renders one tutorial page: its image, previous and next buttons that move the shared ViewPager2,
 * and a Done button that works only on the last page. The page position and total come from the
 * arguments bundle in onCreateView, and onViewCreated then uses them to pick the image and wire
 * the buttons. The host must set completeListener and viewPager before the user taps, because the
 * click handlers read those fields directly.
 */
package com.taltaro.cityss.actividades.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.taltaro.cityss.R;

public class TutorialFragment extends Fragment {

    interface OnCompleteListener {
        void onComplete();
    }

    /**
     * Both fields are assigned by the hosting activity rather than passed as arguments. They are
     * lost when the fragment is recreated, so the host must set them again.
     */
    OnCompleteListener completeListener;
    ViewPager2 viewPager;
    private int pageIndex;
    private int pageCount;

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup viewGroup, Bundle savedInstanceState) {
        Bundle args = this.getArguments();
        if (args != null) {
            this.pageIndex = args.getInt("num");
            this.pageCount = args.getInt("total");
        } else {
            // Without arguments the page acts as index 0 of 0, so it never counts as the last page
            // and Done stays hidden.
            this.pageCount = this.pageIndex = 0;
        }
        return inflator.inflate(R.layout.fragment_tutorial, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        View fragView = this.getView();

        if (fragView != null) {
            ImageView iv = fragView.findViewById(R.id.tutorial_image);
            // Indexes 0 to 4 map to their own drawable, and any other index falls back to the
            // first image.
            switch (this.pageIndex) {
                case 0:
                    iv.setImageResource(R.drawable.tutorial00);
                    break;
                case 1:
                    iv.setImageResource(R.drawable.tutorial01);
                    break;
                case 2:
                    iv.setImageResource(R.drawable.tutorial02);
                    break;
                case 3:
                    iv.setImageResource(R.drawable.tutorial03);
                    break;
                case 4:
                    iv.setImageResource(R.drawable.tutorial04);
                    break;
                default:
                    iv.setImageResource(R.drawable.tutorial00);
            }

            iv = fragView.findViewById(R.id.tutorial_swipe_icon);
            // The swipe hint shows only on index 4, whatever the total is. INVISIBLE rather than
            // GONE keeps its space, so the layout matches on every page.
            iv.setVisibility(this.pageIndex == 4 ? View.VISIBLE : View.INVISIBLE);

            fragView.findViewById(R.id.tutorial_next)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Next does nothing on the last page. With five pages, index 4 stops
                            // here while index 2 moves the pager to 3.
                            if (pageIndex == pageCount-1) return;

                            viewPager.setCurrentItem(pageIndex+1);
                        }
                    });

            fragView.findViewById(R.id.tutorial_prev)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (pageIndex == 0) return;

                            viewPager.setCurrentItem(pageIndex-1);
                        }
                    });

            Button button = fragView.findViewById(R.id.tutorial_done);
            // With the five pages the activity creates, only index 4 gets a visible Done button
            // wired to the listener. A null listener makes the tap do nothing.
            if (this.pageIndex == this.pageCount - 1) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OnCompleteListener listener = TutorialFragment.this.completeListener;
                        if (listener != null) {
                            listener.onComplete();
                        }
                    }
                });
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.INVISIBLE);
            }
        }

        super.onViewCreated(view, savedInstanceState);
    }
}
