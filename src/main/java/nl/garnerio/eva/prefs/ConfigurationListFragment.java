package nl.garnerio.eva.prefs;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the panes of the configuration screen and tells its activity which one was touched.
 */
public class ConfigurationListFragment extends ListFragment {
	/** The pane ids, as EVAConfigurationActivity compares them */
	private static final String[] PANES = { "Information", "Preferences" };

	/**
	 * The activity that holds this fragment must implement this interface to learn which pane
	 * was selected.
	 */
	public interface Callbacks {
		public void onItemSelected(String id);
	}

	private Callbacks mCallbacks = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_activated_1, android.R.id.text1, PANES));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException when the holding activity does not implement Callbacks.
		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that a click after detaching does not reach the old activity.
		mCallbacks = null;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		if (mCallbacks != null) {
			// The adapter lists PANES in this order, so position indexes it directly.
			mCallbacks.onItemSelected(PANES[position]);
		}
	}

	/**
	 * Turns on activate-on-click mode: a touched item keeps the 'activated' state.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// SINGLE keeps the touched row activated, which the activated list-item layout shows.
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}
}
