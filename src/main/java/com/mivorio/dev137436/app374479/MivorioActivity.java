/*
 * Base of the app's screens. onCreate lays the screen out through the setContentView() hook,
 * wraps a DrawerLayout tree in MainContentBinding, fills its drawer with the sections of
 * activity_000_titles and sets up the toolbar; onStart and onStop report the screen to Analytics;
 * the common options menu items go through AppUtils.onMenuItemSelected; onDelayedAdLoad is called
 * once the screen is up and ads may load.
 */
package com.mivorio.dev137436.app374479;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mivorio.dev137436.app374479.databinding.MainContentBinding;

import java.util.Locale;

/**
 * Subclasses supply setContentView(), which onCreate calls before it probes the content root, so
 * drawer and toolbar set-up depend on the layout they set. mainContent stays null unless that
 * layout's root is a DrawerLayout, and the Up-arrow and home-button logic below keys off that
 * null.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /**
     * Pause between the end of onCreate's posting and the call to onDelayedAdLoad, so ads start
     * loading one second after the screen is built.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    protected MainContentBinding mainContent;
    /**
     * Created with the activity on the main thread, so posted runnables run there; onDestroy
     * clears it so neither the delayed ad load nor the swatch callback reaches a destroyed screen.
     */
    private final Handler handler = new Handler();

    /**
     * Tells whether an activity runs under the named theme, whose screens show their parent as
     * reachable through Up.
     */
    public static class ReachabilityChecker
    {
        /**
         * Looks up the theme declared for this activity in the manifest and checks whether its
         * resource entry name, lowercased with the US locale, contains themeName. themeName must
         * itself be lowercase to match: an entry "AppTheme.Detail" becomes "apptheme.detail",
         * which contains "detail" but not "Detail". A missing activity or a theme id with no
         * resource entry gives false.
         */
        public boolean isParentReachable(Activity activity, String themeName)
        {
            try
            {
                int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                return activity.getResources().getResourceEntryName(theme).toLowerCase(Locale.US).contains(themeName);
            }
            catch (PackageManager.NameNotFoundException | Resources.NotFoundException e)
            {
                return false;
            }
        }
    }

    /** Sets the screen's layout; called by onCreate before the subclass looks up its views. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** True when the screen colours the window itself; otherwise the status bar takes the toolbar colour. */
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected String getActivityTitleForAnalytics()
    {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics()
    {
        return getClass().getSimpleName();
    }

    /** Called after onCreate with the toolbar's background and text colours; -1 means none. */
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
    }

    /** Called once the screen is up and ads may load. */
    public void onDelayedAdLoad()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A caller can pick the theme through the ThemeResourceId extra; it has to be applied
        // before super.onCreate so views inflate with it, and 0 (the extra absent) keeps the
        // manifest theme.
        int theme = getIntent().getIntExtra("ThemeResourceId", 0);
        if (theme != 0)
            setTheme(theme);
        super.onCreate(savedInstanceState);
        // Done before the layout and before onStart, whose trackActivityStart call relies on
        // Analytics being initialized and on the opt-out already synced from the preferences.
        Analytics.initialize(getApplicationContext());
        ConnectivityChecker.init(this);
        Analytics.syncOptOutFromPrefs(this);

        setContentView();
        // The first child of the content frame is the root of whatever layout the subclass set;
        // only a DrawerLayout root gets the binding and the drawer list.
        View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        if (root instanceof DrawerLayout)
        {
            // Wraps the root that is already inflated rather than inflating the layout a second
            // time.
            mainContent = new MainContentBinding(null, root);
            setUpDrawer();
        }
        if (isToolbarEnabled())
            setUpToolbar();

        // Posting defers onDelayedAdLoad by AD_LOAD_DELAY_MILLIS; the isFinishing check skips it
        // for a screen that is closing, and onDestroy removes it if it is still waiting.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        }, AD_LOAD_DELAY_MILLIS);
    }

    private void setUpDrawer()
    {
        // The classes and titles arrays are parallel: drawer position i shows titles[i] and
        // launches classes[i], a simple name joined to the package name. current, from
        // AppUtils.indexOfActivity, is marked checked so this screen's row shows activated.
        final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        final int current = AppUtils.indexOfActivity(this);
        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        drawerList.setItemChecked(current, true);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                mainContent.drawerLayout.closeDrawers();
                // Tapping this screen's own row only closes the drawer. Other rows start with
                // FLAG_ACTIVITY_CLEAR_TOP, so when that screen is already in the task the
                // activities above it are finished instead of a second copy being stacked.
                if (position != current)
                {
                    Intent intent = new Intent().setClassName(MivorioActivity.this, getPackageName() + "." + classes[position]);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });
    }

    private void setUpToolbar()
    {
        View appBar = findViewById(R.id.app_bar);
        // The app bar may be a ViewStub; inflating it first puts the toolbar into the hierarchy
        // for the lookup below. A layout with no toolbar returns here and so gets neither the
        // status bar colour nor onToolbarSwatchReady.
        if (appBar instanceof ViewStub)
            ((ViewStub) appBar).inflate();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar == null)
            return;
        setSupportActionBar(toolbar);
        // Detail screens show Up only when isParentReachable() allows it; other screens show it
        // only when they have a drawer, where the home button opens the drawer instead (see
        // onOptionsItemSelected).
        getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() ? isParentReachable() : mainContent != null);

        // colorPrimary becomes the toolbar background, -1 when the theme lacks it, and
        // colorPrimaryDark falls back to that background. The TypedArray is recycled right after
        // reading; setStatusBarColor needs API 21 (LOLLIPOP), so older devices keep the theme's
        // status bar.
        TypedArray colors = obtainStyledAttributes(new int[]{R.attr.colorPrimary, R.attr.colorPrimaryDark});
        final int bgColor = colors.getColor(0, -1);
        int windowColor = colors.getColor(1, bgColor);
        colors.recycle();
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(windowColor);
        // Posting runs the callback after onCreate has returned, so fields a subclass sets after
        // calling super.onCreate are already in place when it runs.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                onToolbarSwatchReady(bgColor, ContextCompat.getColor(MivorioActivity.this, R.color.toolbar_text));
            }
        });
    }

    protected void setToolbarTitle(int resId)
    {
        setToolbarTitle(getString(resId));
    }

    protected void setToolbarTitle(String title)
    {
        setTitle(title);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The screen is reported as "<type>: <title>"; with the defaults an activity class
        // MainActivity titled Home reports "MainActivity: Home".
        Analytics.trackActivityStart(this, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Analytics.trackActivityStop(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The framework path always adds the common items; a subclass that builds its own menu can
        // call the three-argument form with false.
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    /** Adds the common items (about, preferences) when addCommonItems is set. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems)
    {
        if (addCommonItems)
            inflater.inflate(R.menu.common_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // On a non-detail screen with a drawer, the home button opens the drawer rather than
        // navigating; every other item goes to AppUtils first and falls back to the framework when
        // AppUtils does not handle it.
        if (item.getItemId() == android.R.id.home && mainContent != null && !isDetailActivity())
        {
            mainContent.drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return AppUtils.onMenuItemSelected(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        // The null token removes every pending callback and message, including the delayed ad load
        // if its second has not yet passed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
