/*
 * Keeps a row of tab buttons and a ViewPager in step. addTab builds a button for each Tab and
 * appends it to tabButtons, which the pager adapter also reads as its tabs, then refreshes the
 * adapter. Clicking a button moves the pager to that button's index, and swiping highlights the
 * button at the new page index. init must have completed, outside edit mode and with a
 * FragmentActivity context, before addTab can work.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sollario.infinity.R;
import com.sollario.infinity.components.adapters.TabContentAdapter;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.objectified.Tab;

import java.util.ArrayList;

public class TabViewWidget extends RelativeLayout {

    protected ViewPager tabContentView;
    protected LinearLayout tabButtonView;
    /**
     * The adapter holds this same list, so a button's index here is both its place in the row and
     * its page index in the pager.
     */
    protected ArrayList<TabViewButton> tabButtons;

    /**
     * Sets the colour of the selected tab
     */
    public int highlightColour = Color.CYAN;

    /**
     * Listener attached to button clicks
     */
    public OnClickListener publicClickListener;

    /**
     * Listener for all children/tabs/buttons
     */
    protected OnClickListener buttonClickListener;

    protected TabContentAdapter tabContentAdapter;

    public TabViewWidget(Context context) {
        super(context);
        init(context);
    }

    public TabViewWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TabViewWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {
        if(!isInEditMode()) {
            try {
                LayoutInflater inflater = LayoutInflater.from(context);
                inflater.inflate(R.layout.view_tabbar, this, true);

                // Create our button list
                tabButtons = new ArrayList<TabViewButton>();

                // Setup the viewPager
                tabContentView = (ViewPager) findViewById(R.id.tabBar_tabContent);

                // Swipes map a page position straight to a button, which holds because buttons and
                // pages come from the same list in the same order.
                tabContentView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        TabViewButton selectedButton = tabButtons.get(position);
                        highlightButton(selectedButton);
                    }

                    // Other catches
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
                    @Override
                    public void onPageScrollStateChanged(int state) { }
                });
                
                tabButtonView = (LinearLayout) findViewById(R.id.tabBar_tabButtons);

                // One listener shared by every button. It forwards the click first, then
                // highlights the button, then moves the pager. When the position changes,
                // setCurrentItem also fires onPageSelected, which highlights the same button a
                // second time.
                buttonClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Pass to public pass through
                        if(publicClickListener != null) {
                            publicClickListener.onClick(v);
                        }
                        highlightButton(v);

                        // Get our position
                        int position = tabButtons.indexOf(v);

                        // Move our viewPager to above position
                        tabContentView.setCurrentItem(position);
                    }
                };

                // Create content adapter
                tabContentAdapter = new TabContentAdapter(((FragmentActivity) context).getSupportFragmentManager());

                // Assign our array to the adapter
                tabContentAdapter.tabs = tabButtons;

                //Assign the adapter
                tabContentView.setAdapter(tabContentAdapter);

            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    public void addTab(Tab tab) {
        try {
            TabViewButton button = new TabViewButton(getContext());
            button.textView.setText(tab.name);
            // The image is fetched through the image loader of the shared request queue.
            button.imageView.setImageUrl(tab.imageUrl, RequestQueueSingleton.getInstance().getImageLoader());
            // The Tab is stored as the tag so highlightButton can match buttons by their Tab.
            button.setTag(tab);
            button.setOnClickListener(buttonClickListener);

            // Add to array
            tabButtons.add(button);

            // Add to view
            tabButtonView.addView(button);

            // Notify adapter
            tabContentAdapter.notifyDataSetChanged();

            // Highlight the button for the current page
            highlightButton(tabButtons.get(tabContentView.getCurrentItem()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Buttons are matched by tag using Tab.equals. Every non-matching button is cleared to
     * transparent, so one button stays coloured when all tags differ. v needs a tag, or the
     * exception is printed and the colours are left partly updated.
     */
    protected void highlightButton(View v) {
        try {
            // Update colours to ensure only our tab is showing
            for(TabViewButton button : tabButtons) {
                if(!v.getTag().equals(button.getTag())) {
                    button.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    button.setBackgroundColor(highlightColour);
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
