/*
 * Shows a five-page swipeable help tutorial and records in the session store that it has been
 * seen. The activity builds a ViewPager2 whose adapter creates one TutorialFragment per page. Each
 * page gets its position and the page total as arguments, and the same completion listener and the
 * pager itself through package-visible fields. Those fields are not kept when the activity is
 * recreated, so onCreate sets them again on fragments the fragment manager restored.
 */
package com.taltaro.cityss.actividades.tutorial;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.R;

import base.BaseActivity;

import session.SessionStore;

public class ActivityAyuda extends BaseActivity {

    /**
     * Page count given both to the adapter and to each page's "total" argument. TutorialFragment
     * has its own image only for indexes 0 to 4, and any later page would show the first image.
     */
    private final static int PAGE_COUNT = 5;

    private final TutorialFragment.OnCompleteListener completeListener;
    private ViewPager2 viewPager;

    public ActivityAyuda() {
        super();
        // Finishing the tutorial goes through the back-press dispatcher, so the last page's Done
        // button acts like the back key.
        this.completeListener = new TutorialFragment.OnCompleteListener() {
            @Override
            public void onComplete() {
                ActivityAyuda.super.getOnBackPressedDispatcher().onBackPressed();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ayuda);
        this.viewPager = this.findViewById(R.id.tutorial_pager);

        TutorialPagerAdapter adapter = new TutorialPagerAdapter(this);

        this.setTitle(this.getString(R.string.menu_ayuda));

        this.viewPager.setAdapter(adapter);

        // Pages that the system restores (after a rotation) are not made by createFragment, so
        // they get the listener and the pager here.
        for (Fragment fragment : this.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TutorialFragment) {
                ((TutorialFragment) fragment).completeListener = this.completeListener;
                ((TutorialFragment) fragment).viewPager = this.viewPager;
            }
        }

        // Mark the tutorial as shown the first time it is opened
        SessionStore session = MyApplication.AppState.storage;
        // The flag is written and saved only on the first opening, and later openings leave the
        // store untouched.
        boolean shown = session.isTutorialShown();
        if (!shown) {
            session.setTutorialShown(true);
            session.save();
        }
    }

    private class TutorialPagerAdapter extends FragmentStateAdapter {
        public TutorialPagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @Override
        public int getItemCount() {
            return ActivityAyuda.PAGE_COUNT;
        }

        @Override
        public Fragment createFragment(int pos) {
            TutorialFragment frag = new TutorialFragment();
            Bundle args = new Bundle();
            // These "num" and "total" keys are the ones TutorialFragment reads in onCreateView.
            args.putInt("num", pos);
            args.putInt("total", ActivityAyuda.PAGE_COUNT);
            frag.setArguments(args);

            frag.completeListener = ActivityAyuda.this.completeListener;
            frag.viewPager = ActivityAyuda.this.viewPager;

            return frag;
        }
    }
}
