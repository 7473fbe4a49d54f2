package com.raldebex.marseille.fragment.content;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.raldebex.marseille.R;
import com.raldebex.marseille.activity.FragmentContentActivity;
import com.raldebex.marseille.activity.NavDrawerActivity;
import com.leo.simplearcloader.ArcConfiguration;
import com.leo.simplearcloader.SimpleArcDialog;
import com.leo.simplearcloader.SimpleArcLoader;

/**
 *
 * @brief Content fragment which supports a refreshable action bar item using a menu item.
 *
 *        Subclasses should provide a menu item with an id attribute of R.id.menu_refresh.
 *
 *        Before the initial call to setRefreshActionItemState, you must call setMenu(Menu),
 *        typically from within your onCreateOptionsMenu.
 */
public abstract class MyContentFragment extends Fragment {

    /** Context **/
    protected Context context;

    /** Menu **/
    protected Menu mOptionsMenu;

    /** SimpleArcLoader Dialog **/
    private SimpleArcDialog mDialog;

    /**
     * The loading dialog is built on the first resume and kept, so a dialog shown before a pause
     * is still the one dismissed later.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mDialog != null) {
            return;
        }

        /** Dialog loading configs **/
        mDialog = new SimpleArcDialog(getActivity());
        mDialog.setConfiguration(new ArcConfiguration(getActivity()));
        // This configuration uses the context field, which is set in onActivityCreated; the
        // lifecycle runs that before onResume, so it is not null here.
        ArcConfiguration configuration = new ArcConfiguration(context);
        configuration.setLoaderStyle(SimpleArcLoader.STYLE.COMPLETE_ARC);
        configuration.setColors(new int[]{getResources().getColor(R.color.colorPrimaryDark),
                getResources().getColor(R.color.colorAccent)});
        // The last configuration set wins, so only the complete-arc style with the two theme
        // colors takes effect.
        mDialog.setConfiguration(configuration);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * A loading dialog still showing goes with the fragment, so its window does not outlive the
     * activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.context = getActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * @brief Set the used menu. This menu is typically inflated within onCreateOptionsMenu.
     *
     * @param menu
     */
    public void setMenu(Menu menu) {
        mOptionsMenu = menu;
    }

    /**
     * @brief Set the state of the refresh menu item if the menu is not null.
     *
     * @param refreshing
     */
    public void setRefreshActionItemState(Boolean refreshing) {

        // Without a menu nothing changes, not even the progress indicator or dialog, so setMenu
        // must be called first.
        if (mOptionsMenu == null) {
            return;
        }

        // Activity-specific feedback errors are logged and swallowed so the refresh item below is
        // still toggled.
        try {
            if (getActivity() instanceof NavDrawerActivity) {
                // progress indicator of the toolbar
                ((NavDrawerActivity) getActivity()).setProgress(refreshing);
            } else if (getActivity() instanceof FragmentContentActivity){
                if (refreshing) {
                    // The isShowing checks make repeated calls with the same state harmless.
                    if (mDialog != null && !mDialog.isShowing()) {
                        mDialog.show();
                    }
                } else {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                }
            }

        } catch (Exception e) {
            Log.e("ContentFragment", e.getMessage(), e);
        }

        // The refresh item is hidden while refreshing and shown again when it ends; a menu without
        // R.id.menu_refresh is ignored.
        MenuItem refreshItem = mOptionsMenu.findItem(R.id.menu_refresh);

        if (refreshItem != null) {
            refreshItem.setVisible(!refreshing);

        }

    }

    /**
     * @brief Handle back navigation
     *
     */
    public abstract void back();

}
