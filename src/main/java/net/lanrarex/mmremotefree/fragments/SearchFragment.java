/*
 * Builds a search form out of ISearchItem rows, persists which fields are shown and the chosen
 * search type, and hands the finished SearchQuery to a registered ISearchListener.
 * onActivityCreated builds the item list and restores settings. It then either reuses the static
 * cache of list names or fetches them from the server, and createListItems turns them into Tempo,
 * Mood, Occasion and Quality items. refreshSearchFields rebuilds the table whenever the type, the
 * item set or an item's visibility changes, and it recomputes availableItems, which the Add popup
 * menu indexes by position. Settings are saved as one JSON string in shared preferences on every
 * search and on destroy.
 */
package net.lanrarex.mmremotefree.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import net.lanrarex.mmremotefree.Log;
import net.lanrarex.mmremotefree.R;
import net.lanrarex.mmremotefree.base.FragmentBase;
import net.lanrarex.mmremotefree.communication.Commands;
import net.lanrarex.mmremotefree.controls.searchItems.DropdownSearchItem;
import net.lanrarex.mmremotefree.controls.searchItems.IntegerSearchItem;
import net.lanrarex.mmremotefree.controls.searchItems.NumericSearchItem;
import net.lanrarex.mmremotefree.controls.searchItems.RatingSearchItem;
import net.lanrarex.mmremotefree.controls.searchItems.TextSearchItem;
import net.lanrarex.mmremotefree.interfaces.ISearchItem;
import net.lanrarex.mmremotefree.listeners.ISearchItemRemovedListener;
import net.lanrarex.mmremotefree.listeners.ISearchListener;
import net.lanrarex.mmremotefree.mediamonkey.MmRemoteController;
import net.lanrarex.mmremotefree.models.SearchQuery;
import net.lanrarex.mmremotefree.models.SearchQueryType;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends FragmentBase implements View.OnClickListener, ISearchItemRemovedListener {
    /**
     * Static, so it is shared by every instance for the life of the process. Each entry starts
     * with a type digit and a "µ" separator. Null means the names were never fetched or the server
     * returned none, and the next onActivityCreated then requests them again.
     */
    private static String[] lists;
    private ISearchListener searchListener;
    public void setSearchListener(ISearchListener searchListener) {
        this.searchListener = searchListener;
    }
	private static final String Label = "Search";
	public static boolean talkToMe = false;

	private Activity _activity;
    Spinner comSearchType;
    ArrayList<ISearchItem> items;
	/**
	 * Holds the items allowed for the current type but not yet shown. Its indices double as the
	 * popup menu ids, so menuItemClicked depends on it not being rebuilt between opening the menu
	 * and the click.
	 */
	private ArrayList<ISearchItem> availableItems;

    private TableLayout tblRows;
    private TableRow rowAdd;
    /**
     * Kept after onActivityCreated so createListItems can restore saved values for list items it
     * creates later, after the asynchronous fetch.
     */
    private JSONObject json;
    ScrollView pnlSearch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        logCreateView();

        comSearchType = view.findViewById(R.id.comSearchType);
        pnlSearch = view.findViewById(R.id.pnlSearch);
        tblRows = view.findViewById(R.id.tblSearchItems);
        rowAdd = view.findViewById(R.id.rowAdd);
        view.findViewById(R.id.btnClear).setOnClickListener(this);
        view.findViewById(R.id.btnSearch).setOnClickListener(this);
        view.findViewById(R.id.btnAdd).setOnClickListener(this);
        comSearchType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		        Log.trackAction("SearchFragment, comSearchType, onItemSelected, " + position);
                refreshSearchFields();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        items = new ArrayList<>();
        // Insertion order sets the row order in the table. The first seven entries, Query through
        // Comment, are also the fallback fields shown when no saved item is visible.
        items.add(new TextSearchItem(getActivity(), this, "query", "Query", new boolean[]{false, false, false, false, true, true}));
        items.add(new TextSearchItem(getActivity(), this, "title", "Title", new boolean[]{true, false, false, false, false, false}));
        items.add(new TextSearchItem(getActivity(), this, "album", "Album", new boolean[]{true, true, false, false, false, false}));
        items.add(new TextSearchItem(getActivity(), this, "artist", "Artist", new boolean[]{true, false, false, false, false, false}));
        items.add(new TextSearchItem(getActivity(), this, "albumartist", "Album artist", new boolean[]{false, true, true, false, false, false}));
        items.add(new TextSearchItem(getActivity(), this, "genreName", "Genre name", new boolean[]{false, false, false, true, false, false}));
        items.add(new TextSearchItem(getActivity(), this, "comment", "Comment", new boolean[]{true, true, true, false, false, false}));
        items.add(new TextSearchItem(getActivity(), this, "genre", "Genre"));
        // These two items wrap rows that already exist in the inflated layout, so this code must
        // run after onCreateView has produced the view.
        items.add(new NumericSearchItem(getActivity(), this, "playcount", "Playcount", getView().findViewById(R.id.rowPlaycount), R.id.comPlaycountType, R.id.txtPlaycount));
        items.add(new RatingSearchItem(getActivity(), this, "rating", getView().findViewById(R.id.rowRating)));
        items.add(new TextSearchItem(getActivity(), this, "filename", "File name"));
        items.add(new IntegerSearchItem(getActivity(), this, "year", "Year", new boolean[]{true, false, false, false, false, false}));
        for(int i = 1; i<=5;i++)
            items.add(new TextSearchItem(getActivity(), this, "custom" + i, "Custom" + i));
        items.add(new TextSearchItem(getActivity(), this, "publisher", "Publisher"));
        items.add(new TextSearchItem(getActivity(), this, "lyricist", "Lyricist"));
        items.add(new TextSearchItem(getActivity(), this, "lyrics", "Lyrics"));
        items.add(new TextSearchItem(getActivity(), this, "conductor", "Conductor"));
        items.add(new TextSearchItem(getActivity(), this, "remixer", "Remixer"));
        items.add(new TextSearchItem(getActivity(), this, "description", "Description",new boolean[]{false, false, false, false, false, false}));

        // Load settings
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        json = null;
        try {
            // A missing preference yields "{}", an empty object. Corrupt JSON is reported to
            // Crashlytics and replaced with an empty object, so loading carries on with defaults.
            json = new JSONObject(sp.getString("search_fragment_queries", "{}"));
        } catch (JSONException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            json = new JSONObject();
        }
        boolean allInvisible = true;
        for(ISearchItem si : items) {
            try {
                si.loadFromSettings(json);
            }
            catch(JSONException e) {
                Log.e(Label, "Failed to load from settings", e);
            }
            if(si.isVisible()) allInvisible = false;
        }
        // If every item loaded as hidden, for example on first run with "{}", the first seven
        // items are made visible so the form is never empty.
        if(allInvisible) {
            for(int i = 0; i<7;i++)
                items.get(i).setVisible(true);
        }
        try {
            // Position 5 is used when no type was saved or it cannot be read. The stored value is
            // the spinner position, not the remapped value from getSearchType.
            comSearchType.setSelection(json.has("search_type") ? json.getInt("search_type") : 5);
        } catch (JSONException e) {
            comSearchType.setSelection(5);
        }

        // The network request happens only once per process. Later instances build the list items
        // straight from the cached names.
        if(lists == null)
        	refreshLists();
        else createListItems();
		
		// Runs here too because, on the refreshLists path, createListItems only runs later, when
		// the response arrives.
		refreshSearchFields();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_activity = activity;
	}

	@Override
	public void onClick(View v) {
        Log.trackAction("SearchFragment, onClick, " + v.getId());
		int id = v.getId();
		if(id == R.id.btnClear) {
			for(ISearchItem si : items) si.clear();
		} else if(id == R.id.btnAdd) {
            PopupMenu popupMenu = new PopupMenu(getActivity(), v);
            popupMenu.getMenuInflater().inflate(R.menu.empty_menu, popupMenu.getMenu());
            // Each menu entry gets its index in availableItems as both its id and its order, and
            // menuItemClicked maps the id back to the item.
            for(int i = 0;i<availableItems.size();i++)
                popupMenu.getMenu().add(0, i, i, availableItems.get(i).getTitle());
            popupMenu.setOnMenuItemClickListener(menuItem -> SearchFragment.this.menuItemClicked(menuItem.getItemId()));
            popupMenu.show();
		} else if(id == R.id.btnSearch) {
            try {
                // Hide the soft keyboard if it's shown
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // A failure to hide the keyboard is only logged, so the search below still runs.
                imm.hideSoftInputFromWindow(getView().findViewById(R.id.btnSearch).getWindowToken(), 0);
            } catch(Exception e) {
                Log.e(Label, "Failed to hide keyboard.", e);
            }
			try {
				// Any exception from doSearch, including a JSONException while saving, is logged
				// and its message is shown to the user.
				doSearch();
			} catch (Exception e) {
                Log.e(Label, "Failed to perform search.", e);
                MmRemoteController.get().showLongMessage("Failed to perform search: " + e.getMessage());
            }
		}
	}

	@Override
	public void onDestroy() {
        try {
            // Saving here means field visibility and the type survive the fragment being
            // recreated; a failure is only logged. The listener is cleared afterwards so no query
            // reaches it once the fragment is gone.
            saveSettings(_activity, comSearchType.getSelectedItemPosition(), items);
        } catch (JSONException e) {
            Log.e(Label, "Failed to save settings", e);
        }
        super.onDestroy();
        searchListener = null;
    }

    public boolean menuItemClicked(int orderId) {
        // Ids outside the current availableItems are ignored. The method returns true either way,
        // so the menu click counts as handled.
        if(orderId >= 0 && orderId < availableItems.size()) {
            availableItems.get(orderId).setVisible(true);
            refreshSearchFields();
        }
        return true;
    }

    /**
     * Can be called more than once, from the cache or from the fetch callback. It first removes
     * earlier list items by title, from both the table and items, so repeated calls do not stack
     * duplicates. Index 0 of listNames is an empty placeholder, so indices 1 to 4 match the
     * numeric prefix of the server names; the empty check skips it.
     */
    private void createListItems() {
		// First, remove all custom list search items
        String[] listNames = new String[]{"", "Tempo", "Mood", "Occasion", "Quality"};
        ArrayList<ISearchItem> toRemove = new ArrayList<>();
        for(ISearchItem si : items)
        	for(String s: listNames)
        		if(!s.equals(""))
		        if(si.getTitle().equals(s))
		        		toRemove.add(si);
        
        for(ISearchItem si : toRemove) {
            if(si.getRow().getParent() != null)
                tblRows.removeView(si.getRow());
        	items.remove(si);
        }
        
        // The four list items all share this one flag array, with only its first flag set.
        boolean[] searchTypes = new boolean[]{true, false, false, false, false};
        
        // Then, add new ones
        if(lists != null)
	        try {
				for(int i = 1;i<5;i++) {
					String s = listNames[i];
					ArrayList<String> listsOfThisType = new ArrayList<String>();
					// Example: "2µHappy" starts with "2µ", so it goes into the Mood dropdown as
					// "Happy". substring(2) drops exactly one digit and the separator.
					for(String list: lists) if(list.startsWith(i + "\u00B5")) listsOfThisType.add(list.substring(2));
					ISearchItem si = new DropdownSearchItem(getActivity(), this, s.toLowerCase(), s, searchTypes, listsOfThisType.toArray(new String[listsOfThisType.size()]));
					try {si.loadFromSettings(json);} catch (JSONException e) {Log.e(Label, "Failed to load from settings", e);}
					items.add(si);
				}
				refreshSearchFields();
				// The early return skips the text fallback. Reaching the fallback requires that
				// lists is null or that the loop threw.
				return;
			} catch (Exception e) {
                Log.e(Label, "Failed to create lists.", e);
			}

        // The fallback uses the same keys and titles as the dropdowns, so the same saved settings
        // load into plain text fields.
        for(int i = 1; i<5;i++)
        {
        	String s = listNames[i];
			ISearchItem si = new TextSearchItem(getActivity(), this, s.toLowerCase(), s, searchTypes);
	        try {si.loadFromSettings(json);} catch (JSONException e) {Log.e(Label, "Failed to load from settings", e);}
            items.add(si);
        }
        
        refreshSearchFields();
    }
    
    private void refreshLists() {
    	// The response can arrive after the fragment has detached. getActivity() then returns null
    	// and only a message is shown.
    	MmRemoteController.sendRequestAsyncOrShowMessage(Commands.GetListsFromDB, response -> {
			Activity activity = getActivity();
			if(activity == null) {
				MmRemoteController.get().showLongMessage("Oops, something weird happened while searching. If this happens a lot, please tell Sam.");
				return;
			}
			// Posted to the UI thread because createListItems changes views. A failed response
			// leaves lists unchanged, and createListItems still runs and falls back to text fields
			// if lists is null.
			activity.runOnUiThread(() -> {
                if (response.Success()) {
                    // Reset to empty before parsing so a parse failure leaves an empty array,
                    // which the next check turns into null.
                    lists = new String[0];
                    try {
                        lists = response.getStringArray("d");
                    } catch (JSONException e) {
                        Log.e(Label, "Failed to parse lists from JSON.", e);
                    }
                    if (lists.length == 0) lists = null;
                }
                createListItems();
            });
    	});
	}
	
	public void refreshSearchFields() {
		// rowAdd is taken out first and put back last, so it always stays at the bottom of the
		// table.
		tblRows.removeView(rowAdd);
		int type = comSearchType.getSelectedItemPosition();

		// Every attached item row is detached, then the rows that are both visible and allowed for
		// the type are re-added in items order.
		for(ISearchItem si : items)
			if (si.getRow().getParent() != null)
                tblRows.removeView(si.getRow());

		for(ISearchItem si : items)
			if(si.isVisible() && si.isAvailable(type))
				tblRows.addView(si.getRow());
		
		availableItems = new ArrayList<>();
		for(ISearchItem si : items)
			if(si.isAvailable(type) && !si.isVisible()) availableItems.add(si);
		
		// The Add row only appears when at least one hidden item could still be added.
		if(availableItems.size() > 0) {
			tblRows.addView(rowAdd);
		}
	}
	
	private void doSearch() throws JSONException {
	    // Settings are saved before the query is built, so they persist even if an item's addQuery
	    // throws.
	    saveSettings(_activity, comSearchType.getSelectedItemPosition(), items);
		SearchQuery q = new SearchQuery();
		q.setType(SearchQueryType.values()[getSearchType()]);
		for(ISearchItem si : items) {
			if(si.isVisible()) {
				// Only rows currently in the table contribute. A visible item that is not allowed
				// for the selected type is skipped.
				if(si.getRow().getParent() != null)
					si.addQuery(q);
			}
		}

        onSearchRequested(q);
	}

    private void onSearchRequested(SearchQuery searchQuery) {
	    if(searchListener != null) {
            searchListener.onSearchRequested(searchQuery);
        }
    }

	/**
	 * Only visible items are written, so on the next load hidden items have no saved values.
	 * apply() writes in the background without blocking the caller.
	 */
	private static void saveSettings(Activity activity, int searchType, ArrayList<ISearchItem> items) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("search_type", searchType);
		for(ISearchItem si : items)
			if(si.isVisible())
				si.saveToSettings(json);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = sp.edit();
        editor.putString("search_fragment_queries", json.toString(0));
        editor.apply();
	}
	
	private int getSearchType() {
		int i = comSearchType.getSelectedItemPosition();
		// Spinner positions 4 and 5 are swapped before indexing SearchQueryType.values(): position
		// 4 yields 5, position 5 yields 4, and other positions pass through unchanged.
		if(i == 4) i = 5;
		else if(i == 5) i = 4;
		return i;
	}

    @Override
    public void onSearchItemRemoved(ISearchItem searchItem) {
        refreshSearchFields();
    }

    @Override
    protected String getFragmentId() {
        return "SearchFragment";
    }
}
