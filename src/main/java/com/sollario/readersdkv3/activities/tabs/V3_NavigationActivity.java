/*
 * Base activity that sets up a navigation drawer: a DrawerLayout whose left ListView is filled
 * from a string array, plus an ActionBarDrawerToggle linked to the action bar home button.
 * onCreate runs doCreate, which sets the layout, enables the home button, finds the views and
 * builds the drawer in that order. Drawer list clicks close the drawer and dispatch by position to
 * empty hook methods. Subclasses can override these hooks, the layout id, the header view and
 * drawerSlide. The toggle is kept in sync through onPostCreate and onConfigurationChanged.
 */
package com.sollario.readersdkv3.activities.tabs;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.sollario.readersdkv3.R;

public class V3_NavigationActivity extends FragmentActivity
{
	protected DrawerLayout drawerLayout;
	protected ListView drawerContent;
	protected ActionBarDrawerToggle drawerToggle;
	/**
	 * True between onDrawerOpened and onDrawerClosed.
	 */
	protected boolean mActionBarOpen;

	protected FrameLayout drawerFrame;

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			doCreate(savedInstanceState);
		}

		protected void doCreate(Bundle savedInstanceState)
		{
			// Views are looked up only after the layout is set, and setupNavigationDrawer needs
			// drawerLayout and drawerContent from setupViews.
			setContentView(getContentView());
			setupActionBar();
			setupViews();
			setupNavigationDrawer();
		}

		protected void setupActionBar()
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		}

		protected int getContentView()
		{
			return R.layout.v3_main_activity;
		}

		protected void setupViews()
		{
			drawerLayout = (DrawerLayout)findViewById(R.id.tabHost_drawerLayout);
			drawerContent = (ListView)findViewById(R.id.left_drawer);
			drawerFrame = (FrameLayout)findViewById(R.id.tab_content_frame);
		}

		protected void setupNavigationDrawer()
		{
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close)
			{
				@Override
				public void onDrawerSlide(View drawerView, float slideOffset)
				{
					super.onDrawerSlide(drawerView, slideOffset);
					/*Check should icon be disabled and if so disabled*/
					if(getResources().getBoolean(R.bool.disable_nav_drawer_icon))
					{
						// When the resource flag is set, a second call with offset 0 returns the
						// toggle icon to its closed state, so it does not animate while sliding.
						super.onDrawerSlide(drawerView, 0);
					}
					// Subclass hook, called after the icon has been handled.
					drawerSlide(drawerView, slideOffset);
				}

				public void onDrawerClosed(View view)
				{
					super.onDrawerClosed(view);
					mActionBarOpen = false;
				}

				public void onDrawerOpened(View view)
				{
					super.onDrawerOpened(view);
					mActionBarOpen = true;
					/*Check should icon be disabled and if so disabled*/
					if(getResources().getBoolean(R.bool.disable_nav_drawer_icon))
					{
						// Keeps the icon in its closed state once the drawer is fully open, when
						// the flag is set.
						super.onDrawerSlide(view, 0);
					}
				}
			};

			// Routes open, close and slide events to the toggle so the icon and mActionBarOpen
			// follow the drawer.
			drawerLayout.setDrawerListener(drawerToggle);

			setupNavList();
		}

		protected void drawerSlide(View drawerView, float slideOffset)
		{
			//Use to override drawer event, or remove sliding menu elements
		}

		 protected void setupNavList()
		 {

			String[] navItems = getResources().getStringArray(R.array.nav_array);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.v3_listitem, navItems);

			    drawerContent.setAdapter(adapter);

			    drawerContent.setOnItemClickListener(new AdapterView.OnItemClickListener()
			    {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
					{
						closeDrawer();
						// Positions 0 to 3 map to archive, latest edition, downloads and settings.
						// Other positions only close the drawer.
						switch(position)
						{
							case 0:
								archiveClicked();
								break;
							case 1:
								latestEditionClicked();
								break;
							case 2:
								downloadsClicked();
								break;
							case 3:
								settingsClicked();
								break;
						}
					}
				});

			    // The header is added before the settings footer; both hooks run after the adapter
			    // is set.
			    addHeaderView();
			    addSettingsFooter();
		}

		protected void openDrawer()
		{
			drawerLayout.openDrawer(drawerContent);
		}

		protected void closeDrawer()
		{
			drawerLayout.closeDrawer(drawerContent);
		}

		protected void addHeaderView()
		{

		}

		/**
		 * Adds settings item as a footer of the navdrawer
		 */
		protected void addSettingsFooter()
		{
			View view = LayoutInflater.from(this).inflate(R.layout.v3_settings_item, null);
			drawerContent.addFooterView(view);
		}

		/**
		 * Empty click hooks, filled in by subclasses.
		 */
		protected void settingsClicked()
		{

		}

		protected void downloadsClicked()
		{

		}

		protected void latestEditionClicked()
		{

		}

	 	 protected void archiveClicked()
		 {

		}

		@Override
		 public boolean onOptionsItemSelected(MenuItem item)
		 {

		  switch (item.getItemId())
		  {
		    case android.R.id.home:
		    	// The home button toggles the drawer open or closed.
		    	if(drawerLayout.isDrawerOpen(drawerContent))
				{
					drawerLayout.closeDrawer(drawerContent);
				}
				else
				{
					drawerLayout.openDrawer(drawerContent);
				}
		    	break;
		    }
		  return super.onOptionsItemSelected(item);
		 }

		@Override
		protected void onPostCreate(Bundle savedInstanceState)
		{
			super.onPostCreate(savedInstanceState);
			// Runs after restoration so the toggle icon matches the drawer's restored open or
			// closed state.
			drawerToggle.syncState();
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig)
		{
			super.onConfigurationChanged(newConfig);
			// Passes configuration changes on so the toggle can update its indicator.
			drawerToggle.onConfigurationChanged(newConfig);
		}

}
