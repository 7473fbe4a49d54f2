// Stand-in for the support library's android.support.v4.app.ListFragment: the platform ListFragment.
package android.support.v4.app;

/**
 * The library's ListFragment extends its own Fragment, not the platform's.
 */
public class ListFragment extends android.app.ListFragment {
}
