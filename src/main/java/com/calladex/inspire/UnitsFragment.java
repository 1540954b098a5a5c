/*
 * Builds a "Switch Unit" list from the device map held in the application-wide Globals object,
 * sorted by name, and opens a loading screen when a device is picked. onActivityCreated reads the
 * map, orders it with sortByComparator, puts a search row first, picks an icon for each device by
 * its type, and gives the same item list to both the adapter and Globals. onListItemClick checks
 * the clicked row id against the device keys, stores the match in Globals as the selected device
 * and replaces the frame container with LoadingFragment. The click handler reads allDevices, which
 * is only set in onActivityCreated, so that setup must run first.
 */
package com.calladex.inspire;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.calladex.inspire.adapter.NavDrawerListAdapter;
import com.calladex.inspire.model.NavDrawerItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class UnitsFragment extends ListFragment {

	private NavDrawerListAdapter adapter;
	private ArrayList<NavDrawerItem> pageItems;
	Globals globs;
	/**
	 * Maps device id to display name; kept as a field so onListItemClick can look up the clicked
	 * id.
	 */
	Map<Long, String> allDevices;
	LinearLayout mLinearLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list, container, false);
		// Inflated with attachToRoot false, so it is not added to the container; only the
		// fragment_list view is returned.
		mLinearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_login, container, false);
		return rootView;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		pageItems = new ArrayList<NavDrawerItem>();
		globs = (Globals) getActivity().getApplication();
		getActivity().setTitle("Switch Unit");

		allDevices = globs.getAllDevices();
		
		// Sorted ascending and ignoring case, so names "boiler" and "Attic" come out as "Attic",
		// "boiler".
		Map<Long, String> sortedDevices = sortByComparator(allDevices, true);
		TypedArray navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

		// Added before the loop, so the search row always sits at position 0; 11800 sits where the
		// device rows pass their key.
		pageItems.add(new NavDrawerItem("Search", "", true, 4, 11800));

		for (Entry<Long, String> entry : sortedDevices.entrySet()) {
			// Branch order matters: the 4ch type with sensors "0" must be tested before the
			// general 4ch branch, or it would get icon 8 instead of 9. Icons are indexes 10, 9 and
			// 8 of nav_drawer_icons, with -1 if no resource is found.
			if (globs.getDeviceType(entry.getKey()).equals("Electric") || globs.getDeviceType(entry.getKey()).equals("Electric_With_Thermostat")) {
				pageItems.add(new NavDrawerItem(entry.getValue(), navMenuIcons.getResourceId(10, -1), false, 8, entry.getKey()));
			} else if (globs.getDeviceType(entry.getKey()).equals("Wireless")) {
				pageItems.add(new NavDrawerItem(entry.getValue(), navMenuIcons.getResourceId(9, -1), false, 8, entry.getKey()));
			} else if (globs.getDeviceType(entry.getKey()).equals("WiFiSensorSystem-4ch") && globs.getDeviceSensors(entry.getKey()).equals("0")) {
				// Sensor-system units show the device name and zone together, as "Name - Zone".
				pageItems.add(new NavDrawerItem(entry.getValue() + " - " + globs.getZoneName(entry.getKey()), navMenuIcons.getResourceId(9, -1), false, 8, entry.getKey()));
			} else if (globs.getDeviceType(entry.getKey()).equals("WiFiSensorSystem-4ch")) {
				pageItems.add(new NavDrawerItem(entry.getValue() + " - " + globs.getZoneName(entry.getKey()), navMenuIcons.getResourceId(8, -1), false, 8, entry.getKey()));
			} else {
				// Any type not matched above falls back to icon index 8.
				pageItems.add(new NavDrawerItem(entry.getValue(), navMenuIcons.getResourceId(8, -1), false, 8, entry.getKey()));
			}

		}

		// Must come after the loop, since every getResourceId call needs the TypedArray still
		// open.
		navMenuIcons.recycle();

		// setting the nav drawer list adapter
		adapter = new NavDrawerListAdapter(getActivity(), pageItems);

		// The same list object is shared with Globals, not a copy.
		globs.setNavDrawerItems(pageItems);

		setListAdapter(adapter);
	}

	public static void hideSoftKeyboard(Activity activity, View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}

	// Select the clicked device and show the loading screen
	@SuppressWarnings("deprecation")
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// Keys are unique, so at most one entry matches and the loop breaks on it; a click whose
		// id matches no device key does nothing.
		for (Entry<Long, String> entry : allDevices.entrySet()) {
			if (id == entry.getKey()) {
				hideSoftKeyboard(getActivity(), v);
				// The choice is stored in Globals before the fragment swap is committed.
				globs.setSelectedDevice(entry.getKey());
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.frame_container, new LoadingFragment());
				// Adding to the back stack lets Back return to this list.
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
				break;
			}
		}
	}

	/**
	 * Copies the map's entries into a LinkedHashMap ordered by value; ascending true sorts A to Z and
	 * false sorts Z to A. Entries with equal names keep their original relative order, because
	 * Collections.sort is stable.
	 */
	private static Map<Long, String> sortByComparator(Map<Long, String> unsortedMap, final boolean ascending) {

		// Copying into a new list lets the sort run without touching the source map.
		List<Entry<Long, String>> list = new LinkedList<Entry<Long, String>>(unsortedMap.entrySet());

		// Sorting the list based on values
		Collections.sort(list, new Comparator<Entry<Long, String>>() {
			public int compare(Entry<Long, String> o1, Entry<Long, String> o2) {
				if (ascending) {
					// Descending order swaps the operands instead of negating, so "lounge" vs
					// "Kitchen" is positive and Kitchen comes first when ascending.
					return o1.getValue().compareToIgnoreCase(o2.getValue());
				} else {
					return o2.getValue().compareToIgnoreCase(o1.getValue());

				}
			}
		});

		// Maintaining insertion order with the help of LinkedHashMap
		Map<Long, String> sortedMap = new LinkedHashMap<Long, String>();
		for (Entry<Long, String> entry : list) {
			// LinkedHashMap keeps insertion order, so iterating the result gives the sorted order.
			sortedMap.put(entry.getKey(), entry.getValue());
		}

		return sortedMap;
	}

	/**
	 * Prints each entry to standard output as "Key : k Value : v".
	 */
	public static void printMap(Map<String, Integer> map) {
		for (Entry<String, Integer> entry : map.entrySet()) {
			System.out.println("Key : " + entry.getKey() + " Value : " + entry.getValue());
		}
	}

}
