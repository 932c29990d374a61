// Stand-in for com.androidkun.xtablayout.XTabLayout, which no registry here serves: a plain row of
// equally weighted icon tabs with only the members DeviceActivity uses.
package com.androidkun.xtablayout;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal LinearLayout whose children are the tabs' ImageViews. A tap selects a tab; the first
 * tab added to an empty layout is selected.
 */
public class XTabLayout extends LinearLayout {
    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private Tab selected;

    public XTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public Tab newTab() {
        return new Tab();
    }

    public void addTab(Tab tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        addView(tab.view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        if (selected == null) {
            selectTab(tab);
        }
    }

    /** Listeners stay registered. */
    public void removeAllTabs() {
        tabs.clear();
        removeAllViews();
        selected = null;
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        listeners.add(listener);
    }

    /** One tab per adapter page; selecting a tab shows its page. */
    public void setupWithViewPager(final ViewPager viewPager) {
        removeAllTabs();
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            addTab(newTab());
        }
        addOnTabSelectedListener(new OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(Tab tab) {
            }

            @Override
            public void onTabReselected(Tab tab) {
            }
        });
    }

    private void selectTab(Tab tab) {
        Tab old = selected;
        if (old == tab) {
            for (OnTabSelectedListener l : listeners) l.onTabReselected(tab);
            return;
        }
        selected = tab;
        if (old != null) {
            for (OnTabSelectedListener l : listeners) l.onTabUnselected(old);
        }
        for (OnTabSelectedListener l : listeners) l.onTabSelected(tab);
    }

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public final class Tab {
        private final ImageView view = new ImageView(getContext());
        private Drawable icon;
        private int position = -1;

        private Tab() {
            view.setOnClickListener(v -> selectTab(this));
        }

        public Tab setIcon(int resId) {
            setIcon(getContext().getDrawable(resId));
            return this;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
            view.setImageDrawable(icon);
        }

        public Drawable getIcon() {
            return icon;
        }

        public int getPosition() {
            return position;
        }
    }

    /** Selects the tab of the page the pager shows. */
    public static class TabLayoutOnPageChangeListener implements ViewPager.OnPageChangeListener {
        private final XTabLayout tabLayout;

        public TabLayoutOnPageChangeListener(XTabLayout tabLayout) {
            this.tabLayout = tabLayout;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /** A tab that is already selected (the tap that moved the pager) is not selected again. */
        @Override
        public void onPageSelected(int position) {
            if (position < tabLayout.tabs.size() && tabLayout.selected != tabLayout.tabs.get(position)) {
                tabLayout.selectTab(tabLayout.tabs.get(position));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
