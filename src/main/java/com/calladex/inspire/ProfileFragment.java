/*
 * Builds the list of day rows for the profile named by the selected page in Globals, and opens
 * that day's settings when a row is tapped. onActivityCreated reads the selected unit's device
 * data and sets the activity title. Based on the profile's type string, it adds rows numbered 600
 * and up, and those numbers match the case labels in onListItemClick. onListItemClick turns the
 * tapped id back into a day name, stores it on the shared Globals as the selected profile page,
 * then swaps ProfileSettingsFragment into frame_container. The two methods stay in step only
 * through these shared numbers, so a change to one range needs the same change to the other.
 */
package com.calladex.inspire;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.calladex.inspire.adapter.NavDrawerListAdapter;
import com.calladex.inspire.model.NavDrawerItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ProfileFragment  extends ListFragment {
	private NavDrawerListAdapter adapter;
	private ArrayList<NavDrawerItem> pageItems;
	Globals globs;
	LinearLayout mLinearLayout;
	String prog1_on = "";
	String prog1_off = "";
	String prog1_temp = "";
	String prog2_on = "";
	String prog2_off = "";
	String prog2_temp = "";
	String progVal = "";
	int day = 0;
	

	 static final int TIME_DIALOG_ID = 0;
	 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.fragment_list, container, false);

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    	pageItems = new ArrayList<NavDrawerItem>();
    	globs = (Globals) getActivity().getApplication();
        globs.createCopyDeviceData();
    	

    	HashMap<String,String> units = globs.getDeviceData(); //data of the selected unit

    	// Each of the four blocks below runs only when the selected page is exactly Profile_One,
    	// Profile_Two, Profile_Three or Profile_Four; any other page name leaves the list empty.
    	// Inside a block, a profile type other than exactly "5/2", "7 Day" or "1 Day" also adds no
    	// rows.
    	if (globs.getSelectedPage().equals("Profile_One")) {
    		getActivity().setTitle("Profile 1");
    		// A device reporting version 4.019 or above has the fixed "Profile 1" title replaced
    		// by the profile's stored name. The version string must parse as a float, and a
    		// missing or non-numeric value throws before any row is added.
    		if (Float.parseFloat(units.get("Versions-Device")) >= 4.019) {
    			getActivity().setTitle(units.get("Profiles-Profile_Management-Profile_1-Name"));
    		}
    		if (units.get("Profile_Type-Profile_Type_1").equals("5/2")) {
    			String[] programsList = getResources().getStringArray(R.array.Programs5);
    			// Arrays.copyOfRange from index 1 drops the first entry of the resource array, so
    			// a four-entry array gives three rows, numbered 600, 601 and 602 in order.
    			String[] Programs = Arrays.copyOfRange(programsList, 1, programsList.length);
    			int cntr=0;
    			for (String PName : Programs) {
    				pageItems.add(new NavDrawerItem(PName, false, 2, cntr+600));
    				cntr++;
    			}
    		}
    		if (units.get("Profile_Type-Profile_Type_1").equals("7 Day")) {
    			String[] programsList = getResources().getStringArray(R.array.Programs7);
    			String[] Programs = Arrays.copyOfRange(programsList, 1, programsList.length);
    			// Starting at 2 puts the first 7 Day row at 602, which the click handler maps to
    			// Sunday, and the next at 603, which maps to Monday, and so on down the case list.
    			int cntr=2;
    			for (String PName : Programs) {
    				pageItems.add(new NavDrawerItem(PName, false, 2, cntr+600));
    				cntr++;
    			}
    		}
    		if (units.get("Profile_Type-Profile_Type_1").equals("1 Day")) {
    			// A 1 Day profile has a single row, and 609 is the id the click handler maps to
    			// Every_Day.
    			pageItems.add(new NavDrawerItem(getResources().getString(R.string.Everyday), false, 2, 609));
    		}
		}

    	if (globs.getSelectedPage().equals("Profile_Two")) {
    		getActivity().setTitle("Profile 2");
	    	    
	    	if (Float.parseFloat(units.get("Versions-Device")) >= 4.019) {
	    		getActivity().setTitle(units.get("Profiles-Profile_Management-Profile_2-Name"));
	    	}
    		if (units.get("Profile_Type-Profile_Type_2").equals("5/2")) {
    			
    			String[] programsList = getResources().getStringArray(R.array.Programs5);
    			String[] Programs = Arrays.copyOfRange(programsList, 1, programsList.length);
    			int cntr=0;
    			for (String PName : Programs) {
    				pageItems.add(new NavDrawerItem(PName, false, 2, cntr+600));
    				cntr++;
    			}
    		}
    		if (units.get("Profile_Type-Profile_Type_2").equals("7 Day")) {
    			
    			String[] programsList = getResources().getStringArray(R.array.Programs7);
    			String[] Programs = Arrays.copyOfRange(programsList, 1, programsList.length);
    			// Profiles two to four share the range from 612 up for their 7 Day rows, so the
    			// first row of each, 612, also opens Sunday. The 5/2 rows of every profile use 600
    			// and up.
    			int cntr=12;
    			for (String PName : Programs) {
    				pageItems.add(new NavDrawerItem(PName, false, 2, cntr+600));
    				cntr++;
    			}
    		}
    		if (units.get("Profile_Type-Profile_Type_2").equals("1 Day")) {
    			pageItems.add(new NavDrawerItem(getResources().getString(R.string.Everyday), false, 2, 619));
    		}
		}

    	if (globs.getSelectedPage().equals("Profile_Three")) {
    		// Profiles three and four take their title straight from the stored name, with no
    		// version check and no fixed fallback title.
    		getActivity().setTitle(units.get("Profiles-Profile_Management-Profile_3-Name"));
    		if (units.get("Profile_Type-Profile_Type_3").equals("5/2")) {
    			
    			String[] programsList = getResources().getStringArray(R.array.Programs5);
    			String[] Programs = Arrays.copyOfRange(programsList, 1, programsList.length);
    			int cntr=0;
    			for (String PName : Programs) {
    				pageItems.add(new NavDrawerItem(PName, false, 2, cntr+600));
    				cntr++;
    			}
    		}
    		if (units.get("Profile_Type-Profile_Type_3").equals("7 Day")) {
    			
    			String[] programsList = getResources().getStringArray(R.array.Programs7);
    			String[] Programs = Arrays.copyOfRange(programsList, 1, programsList.length);
    			int cntr=12;
    			for (String PName : Programs) {
    				pageItems.add(new NavDrawerItem(PName, false, 2, cntr+600));
    				cntr++;
    			}
    		}
    		if (units.get("Profile_Type-Profile_Type_3").equals("1 Day")) {
    			pageItems.add(new NavDrawerItem(getResources().getString(R.string.Everyday), false, 2, 619));
    		}
		}
    	if (globs.getSelectedPage().equals("Profile_Four")) {
    		getActivity().setTitle(units.get("Profiles-Profile_Management-Profile_4-Name"));
    		if (units.get("Profile_Type-Profile_Type_4").equals("5/2")) {
    			
    			String[] programsList = getResources().getStringArray(R.array.Programs5);
    			String[] Programs = Arrays.copyOfRange(programsList, 1, programsList.length);
    			int cntr=0;
    			for (String PName : Programs) {
    				pageItems.add(new NavDrawerItem(PName, false, 2, cntr+600));
    				cntr++;
    			}
    		}
    		if (units.get("Profile_Type-Profile_Type_4").equals("7 Day")) {
    			
    			String[] programsList = getResources().getStringArray(R.array.Programs7);
    			String[] Programs = Arrays.copyOfRange(programsList, 1, programsList.length);
    			int cntr=12;
    			for (String PName : Programs) {
    				pageItems.add(new NavDrawerItem(PName, false, 2, cntr+600));
    				cntr++;
    			}
    		}
    		if (units.get("Profile_Type-Profile_Type_4").equals("1 Day")) {
    			pageItems.add(new NavDrawerItem(getResources().getString(R.string.Everyday), false, 2, 619));
    		}
		}
		// The adapter is built once, after whichever block matched, so the list shows exactly the
		// rows added above.
		adapter = new NavDrawerListAdapter(getActivity(), pageItems);
		setListAdapter(adapter);
	}

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {

		// The item id, not the position, selects the page; each day maps to both a 60x and a 61x
		// id so either id range opens the same settings page. The 5/2 rows follow Programs5: 600
		// is Weekday and opens "Weekdays", 601 is Weekend and opens "Weekend".
		switch((int) id) {
			case 600:
			case 610:
				globs.setSelectedProfilePage("Weekdays");
				break;
			case 601:
			case 611:
				globs.setSelectedProfilePage("Weekend");
				break;

			case 602:
			case 612:
				globs.setSelectedProfilePage("Sunday");
				break;
			case 603:
			case 613:
				globs.setSelectedProfilePage("Monday");
				break;
			case 604:
			case 614:
				globs.setSelectedProfilePage("Tuesday");
				break;
			case 605:
			case 615:
				globs.setSelectedProfilePage("Wednesday");
				break;
			case 606:
			case 616:
				globs.setSelectedProfilePage("Thursday");
				break;
			case 607:
			case 617:
				globs.setSelectedProfilePage("Friday");
				break;
			case 608:
			case 618:
				globs.setSelectedProfilePage("Saturday");
				break;
			case 609:
			case 619:
				globs.setSelectedProfilePage("Every_Day");
				break;
		}
        // An id with no case leaves the profile page already stored in Globals unchanged, and the
        // settings screen still opens. The choice is stored before the transaction is built, so it
        // is already set when the new fragment is created. The replacement is not added to the
        // back stack, so Back does not return to this list through the fragment manager.
        FragmentManager fragmentManager = getFragmentManager();
    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    	fragmentTransaction.replace(R.id.frame_container, new ProfileSettingsFragment());
    	fragmentTransaction.commit();
    }



}
