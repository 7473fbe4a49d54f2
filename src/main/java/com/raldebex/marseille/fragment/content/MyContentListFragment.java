package com.raldebex.marseille.fragment.content;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.raldebex.marseille.R;
import com.raldebex.marseille.activity.FragmentContentActivity;
import com.raldebex.marseille.activity.NavDrawerActivity;
import com.leo.simplearcloader.ArcConfiguration;
import com.leo.simplearcloader.SimpleArcDialog;
import com.leo.simplearcloader.SimpleArcLoader;

/**
 *
 * @brief List content fragment which supports a refreshable action bar item using a menu item.
 *
 *        Subclasses should provide a menu item with an id attribute of R.id.menu_refresh.
 *
 *        Before the initial call to setRefreshActionItemState, you must call setMenu(Menu),
 *        typically from within your fragment's onCreateOptionsMenu method.
 */
public abstract class MyContentListFragment extends ListFragment {

    /** Context **/
    protected Context context;

    /** Menu **/
    protected Menu mOptionsMenu;

    /** SimpleArcLoader Dialog **/
    private SimpleArcDialog mDialog;

    /** Whether a synchronization is running **/
    protected boolean isSynchronizing = false;

    /** Views **/
    protected ListView lv;

    @Override
    public void onResume() {
        super.onResume();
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
        // The dialog is built once here rather than on each resume, so it keeps its state across
        // pause and resume.
        super.onActivityCreated(savedInstanceState);

        this.context = getActivity();
        // The list view only exists after the content view is created, which is why lv is taken
        // here and not in onCreate.
        lv = getListView();

        /** Dialog loading configs **/
        mDialog = new SimpleArcDialog(getActivity());
        mDialog.setConfiguration(new ArcConfiguration(getActivity()));
        // The context field was assigned just above, so this configuration gets a non-null
        // context.
        ArcConfiguration configuration = new ArcConfiguration(context);
        configuration.setLoaderStyle(SimpleArcLoader.STYLE.COMPLETE_ARC);
        configuration.setColors(new int[]{getResources().getColor(R.color.colorPrimaryDark),
                getResources().getColor(R.color.colorAccent)});
        // This second configuration replaces the default one set before it.
        mDialog.setConfiguration(configuration);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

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

        // Without a menu the call does nothing, including the toolbar progress and dialog, so
        // setMenu must come before it.
        if (mOptionsMenu == null) {
            return;
        }

        // Feedback errors are only logged, so the refresh item is still toggled even when the
        // activity-specific part fails.
        try {
            if (getActivity() instanceof NavDrawerActivity) {
               // progress indicator of the toolbar
                ((NavDrawerActivity) getActivity()).setProgress(refreshing);
            } else if (getActivity() instanceof FragmentContentActivity){
                if (refreshing) {
                    // The isShowing checks keep a second show or dismiss from acting on the dialog
                    // twice.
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

        // Hiding the item while refreshing keeps the user from starting another refresh; a menu
        // lacking the item is skipped.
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
