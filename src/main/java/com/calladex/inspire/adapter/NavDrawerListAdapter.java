/*
 * Builds every row of the drawer and settings lists from NavDrawerItem entries, picking a layout
 * by each item's type and wiring up its switches, text fields, spinners and buttons. A user change
 * is written into the device or phone data held by Globals and saved back through its setters, and
 * many changes also send a command to the selected device with globs.sendMessage. Spinner rows
 * share one listener, the adapter itself. It reads the row ID and list position stored in each
 * spinner's tag, and it uses the spinnerPositions array to tell a real pick from the callback that
 * binding fires. filter narrows the rows shown, and resetProfile rewrites a profile's schedule
 * with defaults after its type is changed.
 */
package com.calladex.inspire.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.calladex.inspire.AdvancedFragment;
import com.calladex.inspire.DevicesFragment;
import com.calladex.inspire.GeoFencesSetupFragment;
import com.calladex.inspire.Globals;
import com.calladex.inspire.LocksFragment;
import com.calladex.inspire.MainActivity;
import com.calladex.inspire.R;
import com.calladex.inspire.SetupFragment;
import com.calladex.inspire.model.NavDrawerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Serves both as the list adapter and as the OnItemSelectedListener for every spinner that
 * setSpinner binds. As a result, one onItemSelected handles all dropdown rows and dispatches on
 * the row ID stored in the spinner's tag.
 */
public class NavDrawerListAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
	 
    private Context context;
    /**
     * The rows shown. It starts as the constructor's list and filter replaces it, so any listener
     * that looks an item up by a stored position indexes into whichever list is current when it
     * fires.
     */
    private ArrayList<NavDrawerItem> navDrawerItems;
    /**
     * Scratch references that each getView call overwrites. The listeners never read them; they
     * get their view from the callback argument and its tag, because by the time a listener fires
     * these fields point at whichever row was built last.
     */
    private Switch theSwitch;
    private ImageButton theButton;
    private TextView txtTitle;
    /**
     * Shared application state that holds deviceData, phoneData, the selected device, the key and
     * the send methods; every read and write of settings goes through it.
     */
    Globals globs;
    int check = 0;
    /**
     * Last known selection per spinner, indexed by row ID, so every ID passed to setSpinner must
     * be between 0 and 999. It lets onItemSelected ignore the callback a spinner fires for the
     * selection that binding itself set.
     */
    private int spinnerPositions[] = new int[1000];
 
    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems){
        this.context = context;
        this.navDrawerItems = navDrawerItems;
        // Globals is reached through MainActivity's running instance, so that instance must exist
        // when the adapter is built.
        globs = ((Globals) MainActivity.getInstance().getApplication());
    }
    
    /**
     * Reports one view type per row, with a floor of one because a list adapter must report at
     * least one type. getItemViewType is not overridden, so every row still gets the default type.
     */
    public int getViewTypeCount() {
        if (getCount() != 0)
        	return getCount();
        else
        	return 1;
    }
    
    @Override
    public int getCount() {
        return navDrawerItems.size();
    }
 
    @Override
    public Object getItem(int position) {          
        return navDrawerItems.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        // Returns the item's own ID rather than its position, so the ID stays tied to the item
        // when filter changes positions.
        return navDrawerItems.get(position).getID();
    }
    
    public boolean isEnabled(int position)
    {
		// Section header rows cannot be clicked or selected; every other row can.
		return !navDrawerItems.get(position).getSection();
    }
    
    /**
     * Saves a text field into deviceData under the given key as soon as it loses focus, so an
     * entry is kept even if the user never presses the keyboard's action button.
     */
    private void setOnFocusChangeListener(final TextView textView, final String name) {
		textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {
	            if(!hasFocus) {
	            	// Fetches deviceData again at focus-loss time rather than capturing it at bind
	            	// time, so edits made since the row was built are not lost.
	            	HashMap <String, String> deviceData = globs.getDeviceData();
	            	deviceData.put(name, textView.getText().toString());
	    			globs.setDeviceData(deviceData);
	            }
	        }
	    });
    }
    
	/**
	 * Narrows the list to rows whose title contains the search text. It always starts again from
	 * the full list in globs, so deleting characters widens the result again. The caller must pass
	 * lower-case text, because only the titles are lower-cased here.
	 */
	public void filter(String charText) {
		
		// Reloads the unfiltered list each time. Filtering the already filtered list would make
		// results only ever shrink.
		navDrawerItems = globs.getNavDrawerItems();

		ArrayList<NavDrawerItem> temp = new ArrayList<NavDrawerItem>();
		
		// The first row is kept whatever the search text is, so the full list must hold at least
		// one row. An empty search text matches every title, because contains("") is true, which
		// restores the whole list.
		temp.add(navDrawerItems.get(0));
		
		for (int i=1; i < navDrawerItems.size(); i++) {
			  
			// Titles are lower-cased with the default locale, the same locale the search watcher
			// uses on the typed text, so the two sides compare alike. For example, typing "Boo" is
			// sent as "boo" and matches a title "Boost".
			if (navDrawerItems.get(i).getTitle().toLowerCase(Locale.getDefault()).contains(charText)) {
				temp.add(navDrawerItems.get(i));
			}
		}
		
		navDrawerItems = temp;
		
		// Causes the list to call getView again for the visible rows. Since getView inflates a new
		// view each time, the search field is rebuilt from its item's info, which is why the
		// watcher saves the typed text there.
		notifyDataSetChanged();
	}
    
    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
        final Resources resources = context.getResources();
		// Read at bind time and used only for read-only choices in this method, such as the
		// displayed info and which spinner entries to load. Every listener fetches deviceData
		// again when it fires.
		final HashMap <String, String> deviceData = globs.getDeviceData();
        View viewSwitch;
        
        // Types seen here: 0 drawer entry, 1 switch, 2 and 9 plain item, 3 title with info, 4
        // editable text, 5 and 7 spinner, 6 item showing a deviceData value, 8 image item, 10
        // phone, 11 checkbox with image, 12 geofence, 13 profile. Any other type falls to default.
        int viewType = navDrawerItems.get(position).getType();
        
        switch (viewType){
			// A type 1 item flagged as a section becomes a header. Any other type 1 item becomes a
			// switch row whose toggles send commands chosen by the item's ID.
			case 1:
	        	// Listener for any changes that are made to the switches
				if(navDrawerItems.get(position).getSection())
	        	    viewSwitch = mInflater.inflate(R.layout.drawer_list_section, parent,false);
				else
			        viewSwitch = mInflater.inflate(R.layout.list_switch, parent,false);
		        if(!navDrawerItems.get(position).getSection()){
		        	theSwitch = (Switch) viewSwitch.findViewById(R.id.switchList);
	        		theSwitch.setText(navDrawerItems.get(position).getTitle());
	        		// The switch state is set before the listener is attached at the next step, so
	        		// binding a row never fires onCheckedChanged and never resends the stored
	        		// setting.
	        		theSwitch.setChecked(navDrawerItems.get(position).getSwitchStatus());
	        		theSwitch.setTextOn(navDrawerItems.get(position).getOnText());
	        		theSwitch.setTextOff(navDrawerItems.get(position).getOffText());
	        		// Holds {item ID, list position}. The position lets the listener write the new
	        		// state back into the right item, so the switch shows it when the list is
	        		// rebuilt.
	        		int tag[] = new int[]{(int) navDrawerItems.get(position).getID(),position}; 
	        		theSwitch.setTag(tag);
	        		theSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        		    @Override
	        		    public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
	        		    	
	        		    	// Fetched again at toggle time; this local hides the deviceData read
	        		    	// when the row was bound.
	        		    	HashMap <String, String> deviceData = globs.getDeviceData();
	        		        int tag[] = (int[]) buttonView.getTag();
	        		    	
	        		     // Each ID gets its own if block. The IDs are distinct, so at most one of
	        		     // these blocks runs, and then the shared lock message and the save after
	        		     // them follow.
	        		     if(tag[0]==104)
	        		     {
	        		    	// For IDs 104, 109, 302, 112 and 142, on sends 2 and off sends 1, next
	        		    	// to the text value stored for the same state.
	        		    	if(isChecked)
	        		    	{
	        		    		deviceData.put("Program_Advance","On");
	           		    		globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendProgramAdvance,2);
	        		    	} else {
	        		    		deviceData.put("Program_Advance","Disabled");
	           		    		globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendProgramAdvance,1);
	        		    	}
	        		     }

	        		     if(tag[0]==109)
	        		     {
	        		    	if(isChecked)
	        		    	{
	        		    		deviceData.put("Geofences_Active","Yes");
	           		    		// Geofence activity uses sendInstantMessage rather than
	           		    		// sendMessage, and the geofences are rebuilt right after so the
	           		    		// app's tracking follows the new state.
	           		    		globs.sendInstantMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.setGeoActive,2);
	        		    	} else {
	        		    		deviceData.put("Geofences_Active","No");
	           		    		globs.sendInstantMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.setGeoActive,1);
	        		    	}
	        		    	MainActivity.getInstance().buildGeoFences();
	        		     }
	        		     
	        		     if(tag[0]==302)
	        		     {
	        		    	if(isChecked)
	        		    	{
	        		    		deviceData.put("ihop-Opt_Temp","On");
	           		    		globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendOptTemp,2);
	        		    	} else {
	        		    		deviceData.put("ihop-Opt_Temp","Off");
	           		    		globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendOptTemp,1);
	        		    	}
	           		    	// Lets the advanced screen redraw the rows that depend on the optimum
	           		    	// temperature setting.
	           		    	AdvancedFragment.getInstance().switchOptTemp();
	        		    }
	        		     
	        		     if(tag[0]==112) {
	        		    	 
	        		    	if(isChecked)
	        		    	{
	        		    		deviceData.put("Auto_Time","Yes");
	           		    		globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendAutoTime,2);
	        		    	} else {
	        		    		deviceData.put("Auto_Time","No");
	           		    		globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendAutoTime,1);
	        		    	}

	        		     }
	        		     
	        		     if(tag[0]==142)
	        		     {
	        		    	 
	        		    	if(isChecked)
	        		    	{
	        		    		deviceData.put("Hide_Lights","Yes");
	           		    		globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendHideLights,2);
	        		    	} else {
	        		    		deviceData.put("Hide_Lights","No");
	           		    		globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendHideLights,1);
	        		    	}
	        		     }
	        		     
	        		     if(tag[0]==265)
	        		     {
	        		    	 
	        		    	if(isChecked)
	        		    	{
	        		    		// For 265, 252 and 266, on sends 1 and off sends 0, unlike the 2
	        		    		// and 1 pairs above.
	        		    		deviceData.put("Locks-Thermostatic_Control","Enabled");
	           		    		globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendLockThermostaticControl,1);
	        		    	} else {
	        		    		deviceData.put("Locks-Thermostatic_Control","Disabled");
	           		    		globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendLockThermostaticControl,0);
	        		    	}
	        		     }
	        		     
	        		     if(tag[0]==252)
	        		     {
	        		     
	        		    	if(isChecked)
	        		    	{
	        		    		deviceData.put("Locks-Block_Registration","Enabled");
	           		    		globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendBlockRegistration, 1);
	        		    	} else {
	        		    		deviceData.put("Locks-Block_Registration","Disabled");
	           		    		globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendBlockRegistration, 0);
	        		    	}
	        		     }
	        		     
	        		     if(tag[0]==266)
	        		     {
	        		     
	        		    	if(isChecked)
	        		    	{
	        		    		deviceData.put("Restrict_Set_Points-OverrideTimer","Enabled");
	           		    		globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendLocksOverride,1);
	        		    	} else {
	        		    		deviceData.put("Restrict_Set_Points-OverrideTimer","Disabled");
	           		    		globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendLocksOverride,0);
	        		    	}
	        		     }
	        		     
	        		   	 // Lock switches 257 to 263 are inverted: checked means the function is
	        		   	 // locked, so the key is stored as Disabled, and unchecked stores Enabled.
	        		   	 if(tag[0]==257)
	        		   	 {
	        		    	if(isChecked)
	        		    	{
	        		    		// Warns when the user locks the function the unit is running now.
	        		    		// The lock is still stored and sent; the dialog only informs.
	        		    		if(deviceData.get("Current_Function").equals("Off")) {
					    	    	AlertDialog.Builder b = new AlertDialog.Builder(context);
					    	    	   b.setTitle(R.string.locked_alert)
					    	    	    .setMessage(R.string.locked_alert_desc)
					    	    	    .setIcon(android.R.drawable.ic_dialog_alert)
					    	    	    .setNegativeButton(android.R.string.ok, null)
					    	    	    .show();
	        		    		}
	        		            deviceData.put("Locks-Function-Off","Disabled");
	        		    	} else {
	        		    		deviceData.put("Locks-Function-Off","Enabled");
	        		    	}
	        		     }
	        		     
	        		     if(tag[0]==258)
	        		     {
	        		       // Wireless, electric and round-thermostat units keep this lock under a
	        		       // Profile key, and other units keep it under Program_1. The same switch
	        		       // ID therefore writes a different key depending on the unit.
	        		       if(deviceData.get("Unit_Type").equals("Wireless") || deviceData.get("Unit_Type").equals("Electric") || deviceData.get("Unit_Type").equals("Electric_With_Thermostat") ||
	        		    		deviceData.get("Unit_Model").equals("WiredRoundThermostatCH") || deviceData.get("Unit_Model").equals("WiredRoundThermostat") || deviceData.get("Unit_Model").equals("WirelessRoundThermostat"))
	        		       {
	  		    	           if(isChecked)
	        		    	    {
						    	   if(deviceData.get("Current_Function").equals("Program 1")) {
						    	    	AlertDialog.Builder b = new AlertDialog.Builder(context);
						    	    	   b.setTitle(R.string.locked_alert)
						    	    	    .setMessage(R.string.locked_alert_desc)
						    	    	    .setIcon(android.R.drawable.ic_dialog_alert)
						    	    	    .setNegativeButton(android.R.string.ok, null)
						    	    	    .show();
	        		    		    }
	        		            deviceData.put("Locks-Function-Profile","Disabled");
	        		    	    } else {
	        		    		 deviceData.put("Locks-Function-Profile","Enabled");
	        		    	    }
	        		       } else {
	        		    	   if(isChecked)
	        		    	    {
							    	   if(deviceData.get("Current_Function").equals("Program 1")) {
							    	    	AlertDialog.Builder b = new AlertDialog.Builder(context);
							    	    	   b.setTitle(R.string.locked_alert)
							    	    	    .setMessage(R.string.locked_alert_desc)
							    	    	    .setIcon(android.R.drawable.ic_dialog_alert)
							    	    	    .setNegativeButton(android.R.string.ok, null)
							    	    	    .show();
	        		    		    	}
	        		           		deviceData.put("Locks-Function-Program_1","Disabled");
	        		    	    } else {
	        		    		   deviceData.put("Locks-Function-Program_1","Enabled");
	        		    	    }
	        		       }
	        		    }
	        		     
	        		    if(tag[0]==259)
	     		    	{
	     		    		if(isChecked)
	     		    		{
	     		    			if(deviceData.get("Current_Function").equals("Program 2")) {
					    	    	AlertDialog.Builder b = new AlertDialog.Builder(context);
					    	    	   b.setTitle(R.string.locked_alert)
					    	    	    .setMessage(R.string.locked_alert_desc)
					    	    	    .setIcon(android.R.drawable.ic_dialog_alert)
					    	    	    .setNegativeButton(android.R.string.ok, null)
					    	    	    .show();
	        		    		}
	     		        		deviceData.put("Locks-Function-Program_2","Disabled");
	     		    		} else {
	     		    			deviceData.put("Locks-Function-Program_2","Enabled");
	     		    		}
	     		        }
	        		    
	        		    if(tag[0]==260)
	     		    	{
	     		    		if(isChecked)
	     		    		{
	     		    			if(deviceData.get("Current_Function").equals("Both")) {
					    	    	AlertDialog.Builder b = new AlertDialog.Builder(context);
					    	    	   b.setTitle(R.string.locked_alert)
					    	    	    .setMessage(R.string.locked_alert_desc)
					    	    	    .setIcon(android.R.drawable.ic_dialog_alert)
					    	    	    .setNegativeButton(android.R.string.ok, null)
					    	    	    .show();
	        		    		}
	     		        		deviceData.put("Locks-Function-Both","Disabled");
	     		    		} else {
	     		    			deviceData.put("Locks-Function-Both","Enabled");
	     		    		}
	     		        }
	        		    
	        		    if(tag[0]==261)
	     		    	{
	     		    		if(isChecked)
	     		    		{
	     		    			if(deviceData.get("Current_Function").equals("On")) {
					    	    	AlertDialog.Builder b = new AlertDialog.Builder(context);
					    	    	   b.setTitle(R.string.locked_alert)
					    	    	    .setMessage(R.string.locked_alert_desc)
					    	    	    .setIcon(android.R.drawable.ic_dialog_alert)
					    	    	    .setNegativeButton(android.R.string.ok, null)
					    	    	    .show();
	        		    		}
	     		        		deviceData.put("Locks-Function-On","Disabled");
	     		    		} else {
	     		    			deviceData.put("Locks-Function-On","Enabled");
	     		    		}
	     		        }
	        		    
	        		    if(tag[0]==262)
	        		    {
		    			    if(isChecked)
		    		    	{
		    		    		deviceData.put("Locks-Menu","Disabled");
		    		    	} else {
		    		    		deviceData.put("Locks-Menu","Enabled");
		    		    	}
		        		 }
	        		     
	        		    if(tag[0]==263)
	        		    {
		    			    if(isChecked)
		    		    	{
		    		    		deviceData.put("Locks-Set_Point","Disabled");
		    		    	} else {
		    		    		deviceData.put("Locks-Set_Point","Enabled");
		    		    	}
		    			    // The locks screen is told to redraw the rows that depend on the
		    			    // set-point lock.
		    			    LocksFragment.getInstance().switchSetpoint();
		        		 }
	        		    
	        		    // Every lock switch from 257 to 263 resends the whole lock set in one
	        		    // message, built from the stored keys, where Enabled maps to 0 and
	        		    // anything else to 1. Every key read for the unit's family must already
	        		    // exist in deviceData.
	        		    switch(tag[0]) {
     		    		case 257:
     		    		case 258:
     		    		case 259:
     		    		case 260:
     		    		case 261:
     		    		case 262:
     		    		case 263:
     		    			// Wireless and electric units send Off, Profile and On, with 0 in the
     		    			// other slots. For example, with Off Enabled, Profile Disabled and On
     		    			// Enabled, the values are 0,1,0,0,0,0,0.
     		    			if(deviceData.get("Unit_Type").equals("Wireless") || deviceData.get("Unit_Type").equals("Electric") || deviceData.get("Unit_Type").equals("Electric_With_Thermostat")) {
	   		               globs.sendMessage(globs.getKey(),
	   		            		Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendLocks,
		  				    	deviceData.get("Locks-Function-Off").equals("Enabled") ? 0:1,
		  				    	deviceData.get("Locks-Function-Profile").equals("Enabled") ? 0:1,
		  				    	0,  				    	
		  				    	0,  				    	
		  				    	deviceData.get("Locks-Function-On").equals("Enabled") ? 0:1,  				    	
		  				    	0,
		  				    	0);	 
     		    			} else if (deviceData.get("Unit_Model").equals("WiredRoundThermostatCH") || deviceData.get("Unit_Model").equals("WiredRoundThermostat") ||
     		    					deviceData.get("Unit_Model").equals("WirelessRoundThermostat")) {
	   		               // Round thermostats send the same values as above plus the set-point
	   		               // lock in the last slot.
	   		               globs.sendMessage(globs.getKey(),
	   		            		Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendLocks,
		  				    	deviceData.get("Locks-Function-Off").equals("Enabled") ? 0:1,
		  				    	deviceData.get("Locks-Function-Profile").equals("Enabled") ? 0:1,
		  				    	0,  				    	
		  				    	0,  				    	
		  				    	deviceData.get("Locks-Function-On").equals("Enabled") ? 0:1,  				    	
		  				    	0,
		  				    	deviceData.get("Locks-Set_Point").equals("Enabled") ? 0:1);		
     		    			} else {
     		    			      	// All other units fill all seven slots from their own keys:
     		    			      	// Off, Program_1, Program_2, Both, On, Menu and Set_Point.
     		    			      	globs.sendMessage(globs.getKey(),
	     		    		       Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendLocks,
		  				    	   deviceData.get("Locks-Function-Off").equals("Enabled") ? 0:1,
		  				    	   deviceData.get("Locks-Function-Program_1").equals("Enabled") ? 0:1,
		  				    	   deviceData.get("Locks-Function-Program_2").equals("Enabled") ? 0:1,		  				    	
		  				    	   deviceData.get("Locks-Function-Both").equals("Enabled") ? 0:1,		  				    	
		  				    	   deviceData.get("Locks-Function-On").equals("Enabled") ? 0:1,
		  				    	   deviceData.get("Locks-Menu").equals("Enabled") ? 0:1,
		  				    	   deviceData.get("Locks-Set_Point").equals("Enabled") ? 0:1);
     		    			}
	   		               // This break leaves only the inner switch, so the 1005 check and the
	   		               // save below still run for lock switches.
	   		               break;
	     		    		}
	     		    	   
	     		    	   if(tag[0]==1005) {
	     		    		   
						    	if(isChecked)
						    	{
						    		// The stored value is "1" for checked and "2" for unchecked,
						    		// while the message sends 1 or 0. For example, unchecking
						    		// stores "2" and sends 0.
						    		deviceData.put("Geofences-same_home_location","1");
						    	} else {
						    		deviceData.put("Geofences-same_home_location","2");
						    	}
		           		    	globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.setSameHomeLocation,deviceData.get("Geofences-same_home_location").equals("1")?1:0);
	     		    	   }
	     		    	   
	    				    // Saves the updated map and records the new state on the item at the
	    				    // tagged position, so a rebuilt row shows what the user chose.
	    				    globs.setDeviceData(deviceData);
						    navDrawerItems.get(tag[1]).setSwitchStatus(isChecked);
	        		}
	             });
	             break;
	        	} else {
					// The section branch of a type 1 item: it shows only the title in the header
					// layout.
					viewSwitch = mInflater.inflate(R.layout.drawer_list_section, parent,false);
		    		txtTitle = (TextView) viewSwitch.findViewById(R.id.title);
		    	    txtTitle.setText(navDrawerItems.get(position).getTitle());	    	 
		    	    break;
				}
			case 2:
				// A plain row that shows only the title.
				viewSwitch = mInflater.inflate(R.layout.list_item, parent,false);
	    		txtTitle = (TextView) viewSwitch.findViewById(R.id.title);
	    	    txtTitle.setText(navDrawerItems.get(position).getTitle());	    	 
	    	    break;
			case 3:
				// The title view is looked up again with the info id, so txtTitle ends up holding
				// the info view of this row.
				viewSwitch = mInflater.inflate(R.layout.list_info, parent,false);
	    		txtTitle = (TextView) viewSwitch.findViewById(R.id.title);
	    	    txtTitle.setText(navDrawerItems.get(position).getTitle());
	    		txtTitle = (TextView) viewSwitch.findViewById(R.id.info);
	    		txtTitle.setText(navDrawerItems.get(position).getInfo());	    		
	    	    break;
			// A drawer entry: section headers get the header layout and other entries get the
			// drawer item layout with an icon and a counter.
			case 0:
			    	if(navDrawerItems.get(position).getSection())
		        	    viewSwitch = mInflater.inflate(R.layout.drawer_list_section, parent,false);
					else
						viewSwitch = mInflater.inflate(R.layout.drawer_list_item, parent,false);

					if(!navDrawerItems.get(position).getSection()){
			    		ImageView imgIcon = (ImageView) viewSwitch.findViewById(R.id.icon);
			    		imgIcon.setImageResource(navDrawerItems.get(position).getIcon());  
			    		// The icon is loaded and then made invisible. Unlike GONE, it still takes
			    		// its space, so titles stay lined up.
			    		imgIcon.setVisibility(View.INVISIBLE);
					}
	    		
		    		txtTitle = (TextView) viewSwitch.findViewById(R.id.title);
		    	    if(!navDrawerItems.get(position).getSection()){
		    			TextView txtCount = (TextView) viewSwitch.findViewById(R.id.counter);
			            // The counter shows the item's count text only when the item asks for it;
			            // otherwise the counter view is removed from the layout.
			            if(navDrawerItems.get(position).getCounterVisibility()){
			            	txtCount.setText(navDrawerItems.get(position).getCount());
			            	} else{
			            	txtCount.setVisibility(View.GONE);
			            	}
		    	    }
	    	    
		    	    txtTitle.setText(navDrawerItems.get(position).getTitle());
	    	    
				    break;
			case 8:
				// Shows an image with a title.
				viewSwitch = mInflater.inflate(R.layout.list_item_image, parent,false);
	    		ImageView imgIcon = (ImageView) viewSwitch.findViewById(R.id.icon);
	    		imgIcon.setImageResource(navDrawerItems.get(position).getIcon());        
	    		txtTitle = (TextView) viewSwitch.findViewById(R.id.title);
    	    
	    	    txtTitle.setText(navDrawerItems.get(position).getTitle());
	    	    break;
			case 6:
				// The item's info names a deviceData key, and the value under it is shown after
				// the title. A missing key shows "--:--", so for example "Next " plus a missing
				// value gives "Next --:--".
				viewSwitch = mInflater.inflate(R.layout.list_item, parent,false);
				
				String info = deviceData.get(navDrawerItems.get(position).getInfo());
				if(info==null)
				info = "--:--";
				
	    		txtTitle = (TextView) viewSwitch.findViewById(R.id.title);
	    	    txtTitle.setText(navDrawerItems.get(position).getTitle() + " " + info);
	    	    break;
			case 9:
				viewSwitch = mInflater.inflate(R.layout.list_item, parent,false);
	    		txtTitle = (TextView) viewSwitch.findViewById(R.id.title);
	    	    txtTitle.setText(navDrawerItems.get(position).getTitle());
	    	    
	    	    break;
			case 11:
				// A row with an image, a title and a checkbox that adds this row's ID to, or
				// removes it from, the geo list held by globs.
				viewSwitch = mInflater.inflate(R.layout.list_item_image_check, parent,false);
		        imgIcon = (ImageView) viewSwitch.findViewById(R.id.icon);
		        imgIcon.setImageResource(navDrawerItems.get(position).getIcon());
	    		txtTitle = (TextView) viewSwitch.findViewById(R.id.title);
	    	    txtTitle.setText(navDrawerItems.get(position).getTitle());
	    	    
	    	    final CheckBox checkBox = (CheckBox) viewSwitch.findViewById(R.id.checkBox1);

	    	    checkBox.setTag(new int[]{(int) navDrawerItems.get(position).getID(),position + 1});
	    		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        		    @Override
        		    public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
        		    	
					        int tag[] = (int[]) buttonView.getTag();
					        
					        // Checking adds the ID and unchecking removes it. Binding calls no
					        // setChecked, so building the row sends no change.
					        if(isChecked)
						    	globs.addGeoList(tag[0]);
					        else
						    	globs.removeGeoList(tag[0]);
        		     }
	    		});
	    	    break;
			case 7:
				// A spinner row whose value is a temperature: setSpinner is called with type 2, so
				// the item's info is read as a deviceData key and the stored number is shown in
				// the entries' degree format.
				viewSwitch = mInflater.inflate(R.layout.list_stepper, parent,false);
	    		txtTitle = (TextView) viewSwitch.findViewById(R.id.title);
	    	    txtTitle.setText(navDrawerItems.get(position).getTitle());
	    	    
	    	    if(navDrawerItems.get(position).getID()==604)
		        	setSpinner(viewSwitch,position,context.getString(R.string.set_points_prompt),resources.getStringArray(R.array.set_points_arrays),(int) navDrawerItems.get(position).getID(), 2);
		        if(navDrawerItems.get(position).getID()==704)
		        	setSpinner(viewSwitch,position,context.getString(R.string.set_points_prompt),resources.getStringArray(R.array.set_points_arrays),(int) navDrawerItems.get(position).getID(), 2);
		        if(navDrawerItems.get(position).getID()==624)
		        	setSpinner(viewSwitch,position,context.getString(R.string.set_points_prompt),resources.getStringArray(R.array.set_points_arrays),(int) navDrawerItems.get(position).getID(), 2);
	    	    break;
			case 12:
				// A geofence row with a name, an active switch and a delete button.
				viewSwitch = mInflater.inflate(R.layout.list_info_geo, parent,false);
				theButton = (ImageButton) viewSwitch.findViewById(R.id.delete);
	    	    txtTitle = (TextView) viewSwitch.findViewById(R.id.textView1);
    	    
		    	txtTitle.setText(navDrawerItems.get(position).getTitle());
		    	theSwitch = (Switch) viewSwitch.findViewById(R.id.switch1);
		    	// The switch is checked only for an active fence before its listener is attached.
		    	// A new view is inflated for every row, so an inactive fence keeps the layout's
		    	// default state.
		    	if(navDrawerItems.get(position).getActive()==1)
		        {
		    		theSwitch.setChecked(true);
	        	}

		        // The second value is the geofence index used in the Geofences-geofenceN keys,
		        // taken as the list position minus one.
		        int[] geoTag = new int[]{(int) navDrawerItems.get(position).getID(), position - 1};
		        theButton.setTag(geoTag);
		        theSwitch.setTag(geoTag);
		        txtTitle.setTag(geoTag);
		        
		        txtTitle.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	int tag[] = (int[]) v.getTag();
			        	// Tapping the name opens the setup screen for that geofence index.
			        	GeoFencesSetupFragment.getInstance().loadGeo(tag[1]);
		    		  	}
  		    	});
		        
	            // Deletes fence N by sending its ID, moving every later fence down one index in
	            // deviceData, and removing the slot left empty at the end. The indices then stay
	            // consecutive.
	            theButton.setOnClickListener(new View.OnClickListener() {
				      public void onClick(View v) {
					        HashMap <String, String> deviceData = globs.getDeviceData();
				    		
				    		int tag[] = (int[]) v.getTag();
				    		int lastGeo = tag[1];
	            		
			    		  	// The delete command goes out before any shifting, so it uses the ID
			    		  	// still stored for the fence that was tapped. The -id value must be an
			    		  	// integer string or parseInt throws.
			    		  	globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.deleteGeoFence,Integer.parseInt(deviceData.get("Geofences-geofence"+ lastGeo +"-id")));

				    		// Worked example with fences 1 to 3, deleting 1: lastGeo 2 exists, so
				    		// 2 is copied to 1; lastGeo 3 is copied to 2; lastGeo 4 has no -id
				    		// key, so the loop stops and steps back to 3, and slot 3 is removed.
				    		boolean keepShifting = true;
				    		while (keepShifting){
	            			   lastGeo++;
	            		
	            			   if(deviceData.containsKey("Geofences-geofence"+ lastGeo +"-id"))
	            			   {
	            			   deviceData.put("Geofences-geofence"+ (lastGeo-1) + "-id",deviceData.get("Geofences-geofence"+ lastGeo +"-id"));
	            			   deviceData.put("Geofences-geofence"+ (lastGeo-1) + "-name",deviceData.get("Geofences-geofence"+ lastGeo +"-name"));
	            			   deviceData.put("Geofences-geofence"+ (lastGeo-1) + "-start_time",deviceData.get("Geofences-geofence"+ lastGeo +"-start_time"));
	            			   deviceData.put("Geofences-geofence"+ (lastGeo-1) + "-stop_time",deviceData.get("Geofences-geofence"+ lastGeo +"-stop_time"));
	            			   deviceData.put("Geofences-geofence"+ (lastGeo-1) + "-distance",deviceData.get("Geofences-geofence"+ lastGeo +"-distance"));
		            		   deviceData.put("Geofences-geofence"+ (lastGeo-1) + "-enter_fence_action",deviceData.get("Geofences-geofence"+ lastGeo +"-enter_fence_action"));
		            		   deviceData.put("Geofences-geofence"+ (lastGeo-1) + "-enter_fence_temperature",deviceData.get("Geofences-geofence"+ lastGeo +"-enter_fence_temperature"));
		            		   deviceData.put("Geofences-geofence"+ (lastGeo-1) + "-exit_fence_action",deviceData.get("Geofences-geofence"+ lastGeo +"-exit_fence_action"));
		            		   deviceData.put("Geofences-geofence"+ (lastGeo-1) + "-exit_fence_temperature",deviceData.get("Geofences-geofence"+ lastGeo +"-exit_fence_temperature"));
	            			   deviceData.put("Geofences-geofence"+ (lastGeo-1) + "-active",deviceData.get("Geofences-geofence"+ lastGeo +"-active"));
		            		   // The loop goes on only if the copied slot also has a name; a slot
		            		   // with an ID but no name ends the shift there, and that slot is the
		            		   // one removed.
		            		   if(deviceData.containsKey("Geofences-geofence"+ lastGeo +"-name"))
		            			   keepShifting = true;
		            		   else
		            			   keepShifting = false;
	            			  } else {
	            				  // Stepping back makes lastGeo the last slot that existed, which
	            				  // is now a copy of the slot before it.
	            				  keepShifting = false;
	            				  lastGeo--;
	            			  }
	            		   
	                        }
				    		// Removes all ten fields of the emptied slot, so a fence count taken
				    		// from the keys drops by one.
				    		deviceData.remove("Geofences-geofence"+ lastGeo + "-id");
				    		deviceData.remove("Geofences-geofence"+ lastGeo + "-name");
				    		deviceData.remove("Geofences-geofence"+ lastGeo + "-start_time");
				    		deviceData.remove("Geofences-geofence"+ lastGeo + "-stop_time");
				    		deviceData.remove("Geofences-geofence"+ lastGeo + "-distance");
				    		deviceData.remove("Geofences-geofence"+ lastGeo + "-enter_fence_action");
				    		deviceData.remove("Geofences-geofence"+ lastGeo + "-enter_fence_temperature");
				    		deviceData.remove("Geofences-geofence"+ lastGeo + "-exit_fence_action"); 
				    		deviceData.remove("Geofences-geofence"+ lastGeo + "-exit_fence_temperature");
				    		deviceData.remove("Geofences-geofence"+ lastGeo + "-active");
				    		
						    globs.setDeviceData(deviceData);					    	
						    // The setup screen reloads the fence list from the updated data.
						    GeoFencesSetupFragment.getInstance().reloadGeo();
	            		
		    		  	}
	            	});
	            
	            // Turning a fence on stores Yes and sends "2"; turning it off stores No and sends
	            // "1". Both send the fence's numeric ID, then the geofences are rebuilt.
	            theSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        		    @Override
        		    public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
        		    	
					        HashMap <String, String> deviceData = globs.getDeviceData();
					    	int tag[] = (int[]) buttonView.getTag();
					    	if(isChecked)
					    	{
					            deviceData.put("Geofences-geofence"+ tag[1] +"-active","Yes");
			           		    globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.setIndividualGeoActive,Integer.parseInt(deviceData.get("Geofences-geofence"+ tag[1] +"-id")),"2","","");	        		    	
					    	} else {
					            deviceData.put("Geofences-geofence"+ tag[1] +"-active","No");
			           		    globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.setIndividualGeoActive,Integer.parseInt(deviceData.get("Geofences-geofence"+ tag[1] +"-id")),"1","","");	        		    	
					    	}
					        MainActivity.getInstance().buildGeoFences();
					        globs.setDeviceData(deviceData);
        		     }
	    		});
	    	    
	    	    break;
			case 13:
				// A profile row whose editable name and active switch both write
				// Profiles-Profile_Management keys for the profile number held in the item's ID.
				HashMap <String, String> deviceDataTheme = globs.getDeviceData();
				
				viewSwitch = mInflater.inflate(R.layout.list_info_edit_switch, parent,false);
				// The title in this layout must be an EditText, because the focus listener below
				// reads the edited name from it.
				txtTitle = (EditText) viewSwitch.findViewById(R.id.title);
	    	    txtTitle.setText(navDrawerItems.get(position).getTitle());
		    	theSwitch = (Switch) viewSwitch.findViewById(R.id.switch1);
		    	
		    	// The profile that is selected now cannot be toggled here; its switch is disabled
		    	// when Profiles-Selected_Profile equals this item's ID as a string.
		    	if(deviceDataTheme.get("Profiles-Selected_Profile").equals(String.valueOf(navDrawerItems.get(position).getID())))
		    		theSwitch.setEnabled(false);
		    	
		    	if(navDrawerItems.get(position).getActive()==1)
		        	theSwitch.setChecked(true);
		    	
	        	// tag[0] is the profile number used in keys and messages; the listeners below do
	        	// not read the second value.
	        	int tag[] = new int[]{(int) navDrawerItems.get(position).getID(),position + 1};
	    		theSwitch.setTag(tag);
	    		txtTitle.setTag(tag);
	    		
	    		theSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    		    @Override
	    		    public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
	    		    	
				        HashMap <String, String> deviceData = globs.getDeviceData();
				    	int tag[] = (int[]) buttonView.getTag();
				    	if(isChecked)
				    	{
				            // Active is stored as Yes or No and sent as "1" or "0", and then the
				            // menu is rebuilt so it reflects the change.
				            deviceData.put("Profiles-Profile_Management-Profile_"+ tag[0] +"-Active","Yes");
		           		    globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendProfileManagerActive,tag[0],"1","","");	        		    	
				    	} else {
				            deviceData.put("Profiles-Profile_Management-Profile_"+ tag[0] +"-Active","No");
		           		    globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendProfileManagerActive,tag[0],"0","","");	        		    	
				    	}
					    globs.setDeviceData(deviceData);
		       		    MainActivity.getInstance().loadMenu();
	    		     }
	    		 });
	    		
	    		// A renamed profile is saved and sent only when the field loses focus, not on
	    		// every keystroke.
	    		txtTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				      
					  @Override
				      public void onFocusChange(View v, boolean hasFocus) {
				        if(!hasFocus) {
				        	 int tag[] = (int[]) v.getTag();
				        	 
				             // Guards the cast, because this listener reads the name through
				             // EditText.
				             if (v instanceof EditText) {
				            
				              EditText ed=(EditText)v;
				     	      HashMap <String, String> deviceData = globs.getDeviceData();
						      deviceData.put("Profiles-Profile_Management-Profile_"+ tag[0] +"-Name",ed.getText().toString());
							  globs.setDeviceData(deviceData);
       		    		      // The menu is rebuilt before the name is sent to the unit, so the
       		    		      // local list shows the new name at once.
       		    		      MainActivity.getInstance().loadMenu();
	    		    		  globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendProfileManagerName,tag[0],ed.getText().toString(),"","");

				              }
				            }
				      	}
		        });
	    		
			    break;
			case 10:
				// A phone row with an editable name, an active switch and a delete button, all
				// keyed by the phone's deviceN slot in phoneData.
				viewSwitch = mInflater.inflate(R.layout.list_info_device, parent,false);
				theButton = (ImageButton) viewSwitch.findViewById(R.id.delete);
	    	    txtTitle = (TextView) viewSwitch.findViewById(R.id.title);
    	    
		    	txtTitle.setText(navDrawerItems.get(position).getTitle());
		    	theSwitch = (Switch) viewSwitch.findViewById(R.id.switch1);
		    	if(navDrawerItems.get(position).getActive()==1)
		        {
		    		theSwitch.setChecked(true);
	        	}

	    		// The phone index is the list position minus 1 (a help row and a header come
	    		// first), and it names the deviceN keys.
	    		int[] phoneTag = new int[]{(int) navDrawerItems.get(position).getID(), position - 1};
		        theButton.setTag(phoneTag);
		        theSwitch.setTag(phoneTag);
		        txtTitle.setTag(phoneTag);
		        
	            // Deletes slot N by moving every later phone down one slot and then removing the
	            // emptied last slot, the same shift the geofence delete uses.
	            theButton.setOnClickListener(new View.OnClickListener() {
				      public void onClick(View v) {
					        HashMap <String, String> phoneData = globs.getPhoneData();
				    		
				    		int tag[] = (int[]) v.getTag();
				    		
				    		int lastPhone = tag[1];
	            	
				    		boolean runPhone = true;
				    		
				    		// Worked example with phones 1 to 3, deleting 2: lastPhone 3 exists,
				    		// so 3 is copied to 2; lastPhone 4 has no phone_name key, so the loop
				    		// stops, steps back to 3, and slot 3 is removed.
				    		while (runPhone){
					    		

	            			   lastPhone++;
	            		
	            			   if(phoneData.containsKey("device"+ lastPhone +"-phone_name"))
	            			   {
	            				phoneData.put("device"+ (lastPhone-1) +"-phone_active",phoneData.get("device"+ lastPhone +"-phone_active"));
	            			   	phoneData.put("device"+ (lastPhone-1) +"-phone_id",phoneData.get("device"+ lastPhone +"-phone_id"));
			            		   
	            			   	phoneData.put("device"+ (lastPhone-1) +"-phone_name",phoneData.get("device"+ lastPhone +"-phone_name"));
	            			   	phoneData.put("device"+ (lastPhone-1) +"-phone_unique_id",phoneData.get("device"+ lastPhone +"-phone_unique_id"));
	            			   	
		            		   // The key checked here is the one the outer if has just confirmed,
		            		   // so the loop carries on until a missing slot ends it through the
		            		   // else branch.
		            		   if(phoneData.containsKey("device"+ lastPhone +"-phone_name"))
		            			   runPhone = true;
		            		   else
		            			   runPhone = false;
	            			  } else {
	            				  runPhone = false;
	            				  lastPhone--;
	            			  }
				    		}
				    		
				    		phoneData.remove("device"+ lastPhone +"-phone_active");
				    		phoneData.remove("device"+ lastPhone +"-phone_id");
				    		phoneData.remove("device"+ lastPhone +"-phone_name");
				    		phoneData.remove("device"+ lastPhone +"-phone_unique_id");
			    
		                    // The delete command sends the row's item ID (tag[0]), not a value
		                    // from phoneData, and is sent after the shift.
		                    globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendPhoneDelete,tag[0],"","","");
		                    
						    globs.setPhoneData(phoneData);					    	
						    // The devices screen reloads its list from the saved phone data.
						    DevicesFragment.getInstance().reloadDevices();
	            		   
	                    
		    		  	}
	            	});
	            
	            // The active state is stored as "1" or "0" in the phone's slot and sent as the
	            // same string, together with the row's item ID.
	            theSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        		    @Override
        		    public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
        		    	
					        HashMap <String, String> phoneData = globs.getPhoneData();
					    	int tag[] = (int[]) buttonView.getTag();
					    	if(isChecked)
					    	{
					            phoneData.put("device"+ tag[1] +"-phone_active","1");
			           		    globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendPhoneActive,tag[0],"1","","");	        		    	
					    	} else {
					            phoneData.put("device"+ tag[1] +"-phone_active","0");
			           		    globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendPhoneActive,tag[0],"0","","");	        		    	
					    	}
					    	globs.setPhoneData(phoneData);
        		     }
	    		});
	    	    
            // The new name is saved and sent when the keyboard action is pressed; leaving the
            // field without it keeps nothing.
            txtTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    			@Override
    			public boolean onEditorAction(TextView theTextField, int actionId, KeyEvent event) {
    				int tag[] = (int[]) theTextField.getTag();
        			
        		    HashMap <String, String> phoneData = globs.getPhoneData();
    			   
        		    phoneData.put("device"+ tag[1] +"-phone_name",theTextField.getText().toString());
		            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendPhoneRename,tag[0],theTextField.getText().toString(),"","");
    			    globs.setPhoneData(phoneData);
    			    // Returning false leaves the action unconsumed, so the system's default
    			    // handling for it still runs.
    			    return false;
    			}
    		});
	    	    
			    break;
			case 4:
				// A title with a single-line edit field. The item's ID chooses input type, hint,
				// which key a focus loss saves to, and what the keyboard action does.
				viewSwitch = mInflater.inflate(R.layout.list_info_edit, parent,false);
				txtTitle = (TextView) viewSwitch.findViewById(R.id.title);
	    	    txtTitle.setText(navDrawerItems.get(position).getTitle());	    	 
	    	    final EditText txtEdit = (EditText) viewSwitch.findViewById(R.id.editInfo);
	    	    // The field is filled from the item's info. Because rows are rebuilt from scratch,
	    	    // any text not written back into info is lost on the next rebuild.
	    	    txtEdit.setText(navDrawerItems.get(position).getInfo());
	    	    txtEdit.setSingleLine();

	    	    if(navDrawerItems.get(position).getID()==11800) {
	    	    	// The search field, ID 11800, asks for focus when it is built, so typing can
	    	    	// go on after each filter rebuilds the list.
	    	    	txtEdit.requestFocus();
	    	    }
	    	    
	    	    if(navDrawerItems.get(position).getID()==267)
	    	    {
	    	    	// The PIN field takes signed whole numbers of at most four characters, for
	    	    	// example "-123" or "4567".
	    	    	txtEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
	    	    	txtEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
	    	    }
	    	    // The three password-change fields hide their input and show the title plus "
	    	    // Password" as a hint. The registration password fields below hide input with the
	    	    // bare title as the hint.
	    	    if(navDrawerItems.get(position).getID()==404 || navDrawerItems.get(position).getID()==405 || navDrawerItems.get(position).getID()==406) {
		    	 	txtEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    	    	txtEdit.setHint(navDrawerItems.get(position).getTitle() + " Password");
	    	    }
	    	    else if(navDrawerItems.get(position).getID()==903 || navDrawerItems.get(position).getID()==904)
	    	    {
	    	    	txtEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    	    	txtEdit.setHint(navDrawerItems.get(position).getTitle());
	    	    } else {
	    	    	// Only fields that are not passwords get the Done action; password fields keep
	    	    	// the keyboard's default action.
	    	    	txtEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
	    	    }
	    	    
	    	    // Holds {item ID, list position}. The action listener uses the position to write
	    	    // the final text back into the item's info.
	    	    final int tagArray[] = new int[]{(int) navDrawerItems.get(position).getID(),position};
	    	    txtEdit.setTag(tagArray);
	    	    // Puts the cursor at the end of the text. This matters most for the search field,
	    	    // which is rebuilt after every keystroke.
	    	    txtEdit.setSelection(txtEdit.getText().length());
	    	    
	    	    // Fields 267 and 404 to 406 and 901 to 904 also save on focus loss, each under its
	    	    // own deviceData key.
	    	    if(tagArray[0]==267) {
	    	    	setOnFocusChangeListener(txtEdit,"Locks-Pin_Lock");
	    	    }
	    	    
	    	    if(tagArray[0]==404) {
	    	    	setOnFocusChangeListener(txtEdit,"OldPassword");
	    	    }
	    	    
	    	    if(tagArray[0]==405) {
	    	    	setOnFocusChangeListener(txtEdit,"NewPassword");
	    	    }
	    	    
	    	    if(tagArray[0]==406) {
	    	    	setOnFocusChangeListener(txtEdit,"RepeatPassword");
	    	    }
	    	    
	    	    if(tagArray[0]==901) {
	    	    	setOnFocusChangeListener(txtEdit,"Register-email");
	    	    }
	    	    
	    	    if(tagArray[0]==902) {
	    	    	setOnFocusChangeListener(txtEdit,"Register-repeat-email");
	    	    }
	    	    
	    	    if(tagArray[0]==903) {
	    	    	setOnFocusChangeListener(txtEdit,"Register-password");
	    	    }
	    	    
	    	    if(tagArray[0]==904) {
	    	    	setOnFocusChangeListener(txtEdit,"Register-repeat-password");
	    	    }
	    	    
	    	    if(tagArray[0]==11800) {
	    	    	// Each edit lower-cases the text with the default locale, narrows the list,
	    	    	// and stores the raw text in the item's info, so the rebuilt field shows it
	    	    	// again.
	    	    	txtEdit.addTextChangedListener(new TextWatcher() {

	    	    		@Override
	    	    		public void afterTextChanged(Editable s) {
	    	               	String inputSearch = txtEdit.getText().toString().toLowerCase(Locale.getDefault());
	    	            		           
	    	            	filter(inputSearch);
	    	            	        		
	    	            	navDrawerItems.get(position).setInfo(txtEdit.getText().toString());
	    	            }
	    	            @Override
	    	            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
	    	            }
	    	            @Override
	    	            public void onTextChanged(CharSequence s, int start,int before, int count) {
	    	            }
	    	    	});
	    	    }
	    	    
	            // Handles the keyboard action for every type 4 field. A branch runs by ID, and
	            // then deviceData is saved and the typed text is copied into the item's info.
	            txtEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        			@Override
        			public boolean onEditorAction(TextView theTextField, int actionId, KeyEvent event) {
        				
       				    int tag[] = (int[]) theTextField.getTag();
        				
               		    HashMap <String, String> deviceData = globs.getDeviceData();
       					globs.getAllDevices();
       					
       					if(tag[0]==118)
        				{
       		                // ID 118 sends the unit name and updates the selected device's name in
       		                // globs.
       		                globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendUnitName,theTextField.getText().toString(),"");
    		    		    globs.setSelectedDeviceName(theTextField.getText().toString());

        				}
       					
       					if(tag[0]==1180)
        				{
       		                // ID 1180 sends the zone name and records it for the selected device.
       		                globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendZoneName,theTextField.getText().toString(),""); 
    		    		    globs.addZoneName(globs.getSelectedDevice(), theTextField.getText().toString());

        				}
       					
       					// IDs 2005 to 2049 name sensors, and the sensor number is the ID modulo
       					// 100. For example, ID 2012 sends the text with "12" and stores it under
       					// Smart_Sensors-Sensor_12-Name.
       					if (tag[0] > 2004 && tag[0] < 2050) {
			                 int sensor = tag[0] % 100;
		                     globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendSensorName, theTextField.getText().toString(), Integer.toString(sensor));
		                     deviceData.put("Smart_Sensors-Sensor_" + sensor +"-Name", theTextField.getText().toString());
		                     globs.setDeviceData(deviceData);
						}
       					
     				    if(tag[0]==267)
     				    {
         			   	    deviceData.put("Locks-Pin_Lock", theTextField.getText().toString());
       				    }
        				
     				    if(tag[0]==134)
     				    {
     		                // ID 134 sends the unit code and stores nothing locally.
     		                globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendUnitCode,theTextField.getText().toString(),"");     				    
     		            } 
     		            
		    			if(tag[0]==404) {
		    				deviceData.put("OldPassword", theTextField.getText().toString());
		    			}
		    			
		    			if(tag[0]==405) {
		    				deviceData.put("NewPassword", theTextField.getText().toString());
		    			}
	    			
		    			if(tag[0]==406) {
		    				deviceData.put("RepeatPassword", theTextField.getText().toString());
		    			}
		    			
		    			if(tag[0]==901) {
		    				// On the action key, field 901 stores its trimmed text under
		    				// lost-password-email. Its focus-loss handler stores the untrimmed
		    				// text under Register-email.
		    				deviceData.put("lost-password-email", theTextField.getText().toString().trim());
		    			}
		    			
		    			if(tag[0]==902) {
		    				deviceData.put("Register-repeat-email", theTextField.getText().toString());
		    			}
		    			
		    			if(tag[0]==903) {
		    				deviceData.put("Register-password", theTextField.getText().toString());
		    			}
		    			
		    			if(tag[0]==904) {
		    				deviceData.put("Register-repeat-password", theTextField.getText().toString());
		    			}
		    			
		    			if(tag[0]==914) {
		    				// ID 914 is saved only through the action key, since no focus listener
		    				// is set for it.
		    				deviceData.put("Register-code", theTextField.getText().toString());
		    			}
    			    	
					    globs.setDeviceData(deviceData);
	    				// The typed text becomes the item's info, so the field keeps it when the
	    				// list is rebuilt.
	    				navDrawerItems.get(tag[1]).setInfo(theTextField.getText().toString());

       					return false;
        			}
        		});
	    	    
	    	    break;
			case 5:
				// A spinner row. The item's ID, and for some IDs the unit model or the
				// Lite_Booster flag, picks the prompt and the entry array, and the item's info is
				// the label to preselect.
				viewSwitch = mInflater.inflate(R.layout.list_stepper, parent,false);
				
	    		txtTitle = (TextView) viewSwitch.findViewById(R.id.title);
	    	    txtTitle.setText(navDrawerItems.get(position).getTitle());
	    	    
		        if(navDrawerItems.get(position).getID()==113)
		        	setSpinner(viewSwitch,position,context.getString(R.string.time_zone_prompt),resources.getStringArray(R.array.time_zone_arrays),(int) navDrawerItems.get(position).getID(), 1);
		        else if(navDrawerItems.get(position).getID()==105) 
		        	setSpinner(viewSwitch,position,context.getString(R.string.program_type_prompt),resources.getStringArray(R.array.program_type_arrays),(int) navDrawerItems.get(position).getID(), 1);
		        else if(navDrawerItems.get(position).getID()==144) 
			        setSpinner(viewSwitch,position,context.getString(R.string.display_brightness_prompt),resources.getStringArray(R.array.display_brightness_arrays),(int) navDrawerItems.get(position).getID(), 1);
		        else if(navDrawerItems.get(position).getID()==145) 
			        setSpinner(viewSwitch,position,context.getString(R.string.display_standby_prompt),resources.getStringArray(R.array.display_standby_arrays),(int) navDrawerItems.get(position).getID(), 1);
		        else if(navDrawerItems.get(position).getID()==135) 
		        	setSpinner(viewSwitch,position,context.getString(R.string.boost_prompt),resources.getStringArray(R.array.boost_arrays_electric),(int) navDrawerItems.get(position).getID(), 1);
		        else if(navDrawerItems.get(position).getID()==133 || navDrawerItems.get(position).getID()==140 || navDrawerItems.get(position).getID()==141) {
		        	// On the sensor-system models, 140 and 141 each get their own temperature
		        	// list, and 133 gets no spinner set up at all. Other models use one shared
		        	// list for all three.
		        	if(deviceData.get("Unit_Model").contains("WiFiSensorSystem-2ch") || deviceData.get("Unit_Model").contains("WiFiSensorSystem-4ch")) {
		        		if(navDrawerItems.get(position).getID()==140)
		        	      setSpinner(viewSwitch,position,context.getString(R.string.motion_temp_prompt),resources.getStringArray(R.array.motion_temps_arrays_sensor),(int) navDrawerItems.get(position).getID(), 1);
		        		if(navDrawerItems.get(position).getID()==141)
			        	      setSpinner(viewSwitch,position,context.getString(R.string.motion_temp_prompt),resources.getStringArray(R.array.motion_temps_arrays_sensor2),(int) navDrawerItems.get(position).getID(), 1);
		        	} else
		        	setSpinner(viewSwitch,position,context.getString(R.string.motion_temp_prompt),resources.getStringArray(R.array.motion_temps_arrays),(int) navDrawerItems.get(position).getID(), 1);
		        } else if(navDrawerItems.get(position).getID()==143) {
		        	if(deviceData.get("Unit_Model").contains("WiFiSensorSystem-2ch") || deviceData.get("Unit_Model").contains("WiFiSensorSystem-4ch")) {
		        	      setSpinner(viewSwitch,position,context.getString(R.string.motion_time_prompt),resources.getStringArray(R.array.motion_time_arrays_sensor),(int) navDrawerItems.get(position).getID(), 1);
		        	} else {
		        	      setSpinner(viewSwitch,position,context.getString(R.string.motion_time_prompt),resources.getStringArray(R.array.motion_time_arrays),(int) navDrawerItems.get(position).getID(), 1);
		        	}
		        } else if(navDrawerItems.get(position).getID()==146) {
		        	if(deviceData.get("Unit_Model").contains("WiFiSensorSystem-2ch") || deviceData.get("Unit_Model").contains("WiFiSensorSystem-4ch")) {
		        	      setSpinner(viewSwitch,position,context.getString(R.string.motion_time_prompt),resources.getStringArray(R.array.motion_time_arrays_sensor2),(int) navDrawerItems.get(position).getID(), 1);
		        	} else {
		        		// Builds 168 labels, one per hour of a week: index 0 is "1 Hour", and
		        		// index i is i + 1 followed by " Hours", so index 1 is "2 Hours" and index
		        		// 167 is "168 Hours".
		        		String[] hourLabels = new String[7*24];
		        		hourLabels[0] = "1 Hour";
		        		for (int i=1; i<7*24; i++){
		        			hourLabels[i] = (i + 1) + " Hours";
		        		}
		        	      setSpinner(viewSwitch,position,context.getString(R.string.motion_time_prompt),hourLabels,(int) navDrawerItems.get(position).getID(), 1);
		        	}		        	
		        } else if(navDrawerItems.get(position).getID()==102) {
		        	// Boost lists differ only when Lite_Booster contains "0" on a sensor-system
		        	// model. The same test in onItemSelected doubles the picked position for those
		        	// units.
		        	if(deviceData.get("Lite_Booster").contains("0") && (deviceData.get("Unit_Model").contains("WiFiSensorSystem-2ch") || deviceData.get("Unit_Model").contains("WiFiSensorSystem-4ch")))
		        	      setSpinner(viewSwitch,position,context.getString(R.string.boost_prompt),resources.getStringArray(R.array.boost_arrays_sensor),(int) navDrawerItems.get(position).getID(), 1);
		        	else
			        	  setSpinner(viewSwitch,position,context.getString(R.string.boost_prompt),resources.getStringArray(R.array.boost_arrays),(int) navDrawerItems.get(position).getID(), 1);
		        } else if(navDrawerItems.get(position).getID()==604) {
		        	setSpinner(viewSwitch,position,context.getString(R.string.set_points_prompt),resources.getStringArray(R.array.set_points_arrays),(int) navDrawerItems.get(position).getID(), 1);
		        } else if(navDrawerItems.get(position).getID()==624) {
		        	setSpinner(viewSwitch,position,context.getString(R.string.set_points_prompt),resources.getStringArray(R.array.set_points_arrays),(int) navDrawerItems.get(position).getID(), 1);
		        } else if(navDrawerItems.get(position).getID()==122) {
		        	if(deviceData.get("Lite_Booster").contains("0") && (deviceData.get("Unit_Model").contains("WiFiSensorSystem-2ch") || deviceData.get("Unit_Model").contains("WiFiSensorSystem-4ch")))
		        	      setSpinner(viewSwitch,position,context.getString(R.string.set_points_prompt),resources.getStringArray(R.array.set_points_arrays_sensors),(int) navDrawerItems.get(position).getID(), 1);
		        	else
			        	  setSpinner(viewSwitch,position,context.getString(R.string.set_points_prompt),resources.getStringArray(R.array.set_points_arrays),(int) navDrawerItems.get(position).getID(), 1);
		        } else if(navDrawerItems.get(position).getID()==132) {
		        	setSpinner(viewSwitch,position,context.getString(R.string.program_mode_type_prompt),resources.getStringArray(R.array.program_mode_type_arrays),(int) navDrawerItems.get(position).getID(), 1);
		        } else if(navDrawerItems.get(position).getID()==301) {
		        	if(deviceData.get("Unit_Model").contains("WiFiSensorSystem-2ch") || deviceData.get("Unit_Model").contains("WiFiSensorSystem-4ch"))
		        	      setSpinner(viewSwitch,position,context.getString(R.string.opt_start_prompt),resources.getStringArray(R.array.opt_start_arrays_sensor),(int) navDrawerItems.get(position).getID(), 1);
		        	else
			        	  setSpinner(viewSwitch,position,context.getString(R.string.opt_start_prompt),resources.getStringArray(R.array.opt_start_arrays),(int) navDrawerItems.get(position).getID(), 1);
		        } else if(navDrawerItems.get(position).getID()==130 || navDrawerItems.get(position).getID()==131 || navDrawerItems.get(position).getID()==136 || navDrawerItems.get(position).getID()==137 || navDrawerItems.get(position).getID()==138 || navDrawerItems.get(position).getID()==139) {
		        	if(deviceData.get("Unit_Model").contains("WiFiSensorSystem-2ch") || deviceData.get("Unit_Model").contains("WiFiSensorSystem-4ch"))
		        	      setSpinner(viewSwitch,position,context.getString(R.string.profile_mode_type_prompt),resources.getStringArray(R.array.profile_mode_type_arrays_sensor),(int) navDrawerItems.get(position).getID(), 1);
		        	else
		        	      setSpinner(viewSwitch,position,context.getString(R.string.profile_mode_type_prompt),resources.getStringArray(R.array.profile_mode_type_arrays),(int) navDrawerItems.get(position).getID(), 1);
		        }
		        else if(navDrawerItems.get(position).getTitle().equals("Timeout")) {
		        	setSpinner(viewSwitch,position,context.getString(R.string.timeout_prompt),resources.getStringArray(R.array.timeout_arrays),(int) navDrawerItems.get(position).getID(), 1);
		        } else if(navDrawerItems.get(position).getTitle().equals("Length")) {
		        	setSpinner(viewSwitch,position,context.getString(R.string.boost_prompt),resources.getStringArray(R.array.boost_arrays),(int) navDrawerItems.get(position).getID(), 1);
		        } else if(navDrawerItems.get(position).getID()==127) {
		        	setSpinner(viewSwitch,position,context.getString(R.string.hysteresis_prompt),resources.getStringArray(R.array.hysteresis_arrays),(int) navDrawerItems.get(position).getID(), 1);
		        } else if(navDrawerItems.get(position).getID()==128) {
		        	setSpinner(viewSwitch,position,context.getString(R.string.offset_prompt),resources.getStringArray(R.array.offset_arrays),(int) navDrawerItems.get(position).getID(), 1);
		        } else if(navDrawerItems.get(position).getID()==254 || navDrawerItems.get(position).getID()==255 || navDrawerItems.get(position).getID()==264) {
		        	setSpinner(viewSwitch,position,context.getString(R.string.set_points_prompt_locks),resources.getStringArray(R.array.set_points_arrays_locks),(int) navDrawerItems.get(position).getID(), 1);
		        } else if(navDrawerItems.get(position).getID()==124 || navDrawerItems.get(position).getID()==122 || navDrawerItems.get(position).getID()==125) {
		        	setSpinner(viewSwitch,position,context.getString(R.string.set_points_prompt),resources.getStringArray(R.array.set_points_arrays),(int) navDrawerItems.get(position).getID(), 1);
		        } else if(navDrawerItems.get(position).getID()==126) {
		        	if(deviceData.get("Unit_Model").equals("WiFiSensorSystem-2ch") || deviceData.get("Unit_Model").equals("WiFiSensorSystem-4ch"))
		        	      setSpinner(viewSwitch,position,context.getString(R.string.advanced_motion_prompt),resources.getStringArray(R.array.advanced_motion_sensor),(int) navDrawerItems.get(position).getID(), 1);
		        	else
			        	  setSpinner(viewSwitch,position,context.getString(R.string.advanced_motion_prompt),resources.getStringArray(R.array.advanced_motion),(int) navDrawerItems.get(position).getID(), 1);
		        } else if(navDrawerItems.get(position).getID()==151) {
		      	      setSpinner(viewSwitch,position,context.getString(R.string.advanced_boiler_type_prompt),resources.getStringArray(R.array.advanced_boiler_type),(int) navDrawerItems.get(position).getID(), 1);
		        } else if(navDrawerItems.get(position).getID()==129) {
		        	
		    	    // The follow list holds "Average Temperature", then "Thermostat" unless the
		    	    // unit is a sensor-system model, then one entry per named sensor 5 to 40. For
		    	    // example, with sensors 5 and 7 named, a non-sensor unit gets four entries.
		    	    int arrayLength = 0;
		        	if(deviceData.get("Unit_Model").contains("WiFiSensorSystem-2ch") || deviceData.get("Unit_Model").contains("WiFiSensorSystem-4ch"))
		        		arrayLength = 1;
		        	else
		        		arrayLength = 2;
		        	
		        	// One more entry for every named sensor
		        	for (int i=5; i<=40; i++)
		        		if(deviceData.containsKey("Smart_Sensors-Sensor_"+ i +"-Name"))
		        			arrayLength = arrayLength + 1;	
		        	
		    	    String[] follow = new String[arrayLength];
		    	    follow[0] = "Average Temperature";
		    	    
		    	    // follow_place is the next free index after the fixed entries, and the loop
		    	    // below fills the named sensors in from there in sensor order.
		    	    int follow_place = 0;
		        	if(deviceData.get("Unit_Model").contains("WiFiSensorSystem-2ch") || deviceData.get("Unit_Model").contains("WiFiSensorSystem-4ch"))
		        		follow_place = 1;
		        	else {
		        		follow[1] = "Thermostat";
		        		follow_place = 2;
		        	}
		    	    
				    for (int i=5; i<=40; i++)
					   if(deviceData.containsKey("Smart_Sensors-Sensor_"+ i +"-Name"))
					   {
					       follow[follow_place] = deviceData.get("Smart_Sensors-Sensor_"+ i +"-Name");
					       follow_place = follow_place + 1;
					   }	        	
		        	setSpinner(viewSwitch,position,context.getString(R.string.advanced_follow_prompt),follow,(int) navDrawerItems.get(position).getID(), 1);
		        }
			    break;
			default:
				// An unknown type returns the recycled view unchanged.
				viewSwitch = convertView;
	    	    break;
       }
        
        return viewSwitch;
        
    }
	
	@SuppressWarnings("deprecation")
	public void setSpinner(View theView, int position, String prompt, String[] entries, int theID, int type) {
		Spinner spinner;
        spinner = (Spinner) theView.findViewById(R.id.spinner);
    	spinner.setPrompt(prompt);
    	// The tag holds {row ID, list position}, which onItemSelected uses to dispatch and to
    	// update the item's info.
    	int tag[] = new int[]{theID, position};
        spinner.setTag(tag);
    	String value;
    	HashMap <String, String> deviceData = globs.getDeviceData();
    	// Type 2 reads the item's info as a deviceData key and formats the stored number as a
    	// temperature label; type 1 uses the info itself as the label.
    	if(type==2) {
    		value = deviceData.get(navDrawerItems.get(position).getInfo());
    		// For example, "21" becomes "21.0" and then "21.0°". The value must parse as a float.
    		if(value!=null) {
    	    		// Formatted with a dot whatever the device's locale, as the list entries are.
    	    		value = String.format(Locale.US,"%02.1f", Float.parseFloat(value));
    	    		value = value + "\u00B0";
    		} else
    			value = "0.0\u00B0";
    		// A missing value and a stored zero both end up as "--.-". That label is selected only
    		// if the entries contain it; otherwise the first entry is.
    		if(value.equals("0.0\u00B0")) {
    			value = "--.-";
    		}

    	} else
    	    value = navDrawerItems.get(position).getInfo();

    	// The entries are copied into an ArrayAdapter, and getPosition finds the label by equals,
    	// so the stored label must match an entry exactly.
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item, entries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter); 
        // With no value, nothing is preselected and spinnerPositions keeps whatever it held for
        // this ID, which starts at 0.
        if(value!=null && !value.isEmpty())
        {
        	int spinnerPosition = adapter.getPosition(value);
        	
        	// A label not found among the entries selects the first entry instead.
        	if(spinnerPosition==-1) spinnerPosition = 0;
        	
            // Recorded before setSelection, so the callback for this position is recognised as
            // binding and not as a user pick.
            spinnerPositions[theID] = spinnerPosition;
            spinner.setSelection(spinnerPosition);
        }
    	// The listener is attached after the selection is set, and the guard in onItemSelected
    	// covers the callback a spinner fires for its first selection.
    	spinner.setOnItemSelectedListener(this);
	}

	@SuppressWarnings("deprecation")
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    	
			int[] tag = (int[]) parent.getTag();
			
			// Worked example: a row bound with its value at index 3 records 3, so the callback for
			// 3 returns here; a user pick of 5 records 5 and goes on.
			if(spinnerPositions[tag[0]]==pos)
			{
				return;
			}
			else
			{
				spinnerPositions[tag[0]] = pos;
			}
			
		    HashMap <String, String> deviceData = globs.getDeviceData();
		    // The picked label as shown, for example "21.5°", which most branches below turn into
		    // a number or store as is.
		    String theValue = parent.getItemAtPosition(pos).toString();
			    
		    // IDs 102 and 135 set the boost length. The position sent and the key written depend
		    // on the unit.
		    if (tag[0] == 102 || tag[0] == 135) {
		    	
				if(deviceData.get("Lite_Booster").contains("0") && (deviceData.get("Unit_Model").contains("WiFiSensorSystem-2ch") || deviceData.get("Unit_Model").contains("WiFiSensorSystem-4ch")))
		    	{
					// On these units the pick is doubled: pick 0 sends 0 and stores Disabled, pick
					// 1 sends 2 and stores 30 Minutes, and pick 2 sends 4 and stores 60 Minutes.
					pos = pos*2;
		    		if(pos==0)
		    			deviceData.put("Boost-Boost_Length", "Disabled");
		    		if(pos==2)
		    			deviceData.put("Boost-Boost_Length", "30 Minutes");
		    		if(pos==4)
		    			deviceData.put("Boost-Boost_Length", "60 Minutes");
					globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendBoostLength,pos);
		    	} else if(Float.parseFloat(deviceData.get("Versions-Device")) >= 3.059 && deviceData.get("Unit_Type").equals("Roomstat")) {
		    		deviceData.put("Boost-Boost_Length", theValue);
	        		globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendBoostLength,pos);
		    	} else {
					deviceData.put("Boost", theValue);
	        		globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendBoostLength,pos);
		    	} 
		    }
		    
		    // ID 129 chooses which temperature the unit follows. The choice is stored in
		    // Smart_Sensors-Sensor_Follow and sent as a number.
		    if(tag[0] == 129) {
		    	
	    	    int arrayLength = 0;
	        	if(deviceData.get("Unit_Model").contains("WiFiSensorSystem-2ch") || deviceData.get("Unit_Model").contains("WiFiSensorSystem-4ch"))
	        		arrayLength = 1;
	        	else
	        		arrayLength = 2;
	        	
	        	// One more entry for every named sensor
	        	for (int i=5; i<=40; i++)
	        		if(deviceData.containsKey("Smart_Sensors-Sensor_"+ i +"-Name"))
	        			arrayLength = arrayLength + 1;	
	        	
		        // Built like the names list in getView but filled with sensor IDs, so a picked
		        // position maps to the matching sensor. The two lists line up only if every sensor
		        // with a Name key also has an ID key.
		        String[] follow = new String[arrayLength];
		        int follow_place = 0;
		        	if(deviceData.get("Unit_Model").contains("WiFiSensorSystem-2ch") || deviceData.get("Unit_Model").contains("WiFiSensorSystem-4ch"))
		        		follow_place = 1;
		        	else {
		        		follow[1] = "Thermostat";
		        		follow_place = 2;
		        	}
		    	    
				    for (int i=5; i<=40; i++)
					   if(deviceData.containsKey("Smart_Sensors-Sensor_"+ i +"-ID"))
					   {
						   follow[follow_place] = deviceData.get("Smart_Sensors-Sensor_"+ i +"-ID");
					       follow_place = follow_place + 1;
					   }
				    
					// On sensor-system models, position 0 stores "1", and any other position
					// stores the sensor ID found at that index.
					if(deviceData.get("Unit_Model").contains("WiFiSensorSystem-2ch") || deviceData.get("Unit_Model").contains("WiFiSensorSystem-4ch"))
					{
						if(pos==0)
							deviceData.put("Smart_Sensors-Sensor_Follow","1");
						else
							deviceData.put("Smart_Sensors-Sensor_Follow",String.valueOf(follow[pos]));
						
						// The sent value is the sensor ID minus 3. For example, a first sensor
						// with ID "8" at position 1 stores "8" and sends 5.
						if(pos>0)
							pos = Integer.parseInt(deviceData.get("Smart_Sensors-Sensor_Follow")) - 3;
					} else {
						// On other units, position 0 stores "1" and sends 0, position 1 stores "0"
						// and sends 1, and later positions store the sensor ID and send that ID
						// minus 3.
						if(pos==0)
							deviceData.put("Smart_Sensors-Sensor_Follow","1");
						else if (pos==1)
							deviceData.put("Smart_Sensors-Sensor_Follow","0");
						else
							deviceData.put("Smart_Sensors-Sensor_Follow",String.valueOf(follow[pos]));
						
						if(pos>1)
							pos = Integer.parseInt(deviceData.get("Smart_Sensors-Sensor_Follow")) - 3;
					}
					globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendFollow,pos);
					globs.setDeviceData(deviceData);
		    }
		    
		    if(tag[0] == 151) {
		    	
			    // The boiler type is stored as its label and sent as its position, and then the
			    // menu is rebuilt because it can change with the boiler type.
			    deviceData.put("Boiler-Boiler_Type", theValue);
				globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendBoilerType,pos);
				globs.setDeviceData(deviceData);
			    MainActivity.getInstance().loadMenu();
		    }
		    
		    if(tag[0] == 126) {
			    deviceData.put("Smart_Sensors-Motion_Settings-Motion", theValue);
			    // Choosing Auto (Recommended) or Enabled resets the setback times and temperatures
			    // to fixed defaults, so the motion handlers find every key they read.
			    if(theValue.equals("Auto (Recommended)") || theValue.equals("Enabled"))
			    {
			    	deviceData.put("Smart_Sensors-Motion_Settings-Setback_Time_1", "60 Minutes");
				    deviceData.put("Smart_Sensors-Motion_Settings-Setback_Time_2", "1080 Minutes");
				    deviceData.put("Smart_Sensors-Motion_Settings-Setback_Temp_1", "18.0");
				    deviceData.put("Smart_Sensors-Motion_Settings-Setback_Temp_2", "15.0");
				    deviceData.put("Smart_Sensors-Motion_Settings-Activation_Temp", "19.0");				    
			    }
				globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendMotionType,pos);
				globs.setDeviceData(deviceData);
				// The setup screen then updates itself for the new motion mode.
				SetupFragment.getInstance().switchPGMtype();
		    }
		    
		    // ID 133 stores the activation temperature and sends it, doubled, in the first slot of
		    // the motion settings.
		    if(tag[0] == 133) {
			    deviceData.put("Smart_Sensors-Motion_Settings-Activation_Temp", theValue);
			    int down = 0;
			    // The setback time 1 is turned into 15-minute steps. For example, "1 Hour 30
			    // Minutes" splits into "1 " and " 30 Minutes", giving 4 + 2 = 6; "2 Hours" gives
			    // 8; and "45 Minutes" gives 3.
			    if(deviceData.get("Smart_Sensors-Motion_Settings-Setback_Time_1").contains("Hour"))
			    {
			    	String[] downTime = deviceData.get("Smart_Sensors-Motion_Settings-Setback_Time_1").split("Hour");
			    	down = Integer.parseInt(downTime[0].replaceAll("[^0-9]",""))*4;
			    	if(downTime.length>1 && !downTime[1].equals("s"))
			    		down = down + Integer.parseInt(downTime[1].replaceAll("[^0-9]",""))/15;
			    } else
			    	down = Integer.parseInt(deviceData.get("Smart_Sensors-Motion_Settings-Setback_Time_1").replaceAll("[^0-9]",""))/15;
			    // Setback time 2 is sent as the raw number of minutes with every non-digit
			    // removed, for example "1080 Minutes" gives 1080. Picked hour labels are kept as
			    // minutes (143, 146).
			    int up = Integer.parseInt(deviceData.get("Smart_Sensors-Motion_Settings-Setback_Time_2").replaceAll("[^0-9]",""));
			    // Temperatures are sent in half degrees, after removing everything but digits and
			    // dots. For example, "18.0" becomes 36 and "15.0" becomes 30.
			    int setback_temp1 = (int) (2 * Float.parseFloat(deviceData.get("Smart_Sensors-Motion_Settings-Setback_Temp_1").replaceAll("[^0-9.]","")));
			    int setback_temp2 = (int) (2 * Float.parseFloat(deviceData.get("Smart_Sensors-Motion_Settings-Setback_Temp_2").replaceAll("[^0-9.]","")));
			    // The five motion handlers (133, 143, 140, 146, 141) share this block. Each stores
			    // its own changed field first, then resends the full set of four values, so every
			    // motion key must already be present in deviceData.
			    globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendMotionSettings,(int) (2 * Float.parseFloat(theValue.replaceAll("[^0-9.]",""))),down,setback_temp1,up,setback_temp2,0,0);
			    globs.setDeviceData(deviceData);
		    }
		    
		    if(tag[0] == 143) {
			    // ID 143 stores the setback time 1 label, works out its 15-minute steps, and sends
			    // the set with a fixed byte in the first slot rather than the activation
			    // temperature that 133 sends.
			    deviceData.put("Smart_Sensors-Motion_Settings-Setback_Time_1", theValue);
			    int down = 0;
			    if(deviceData.get("Smart_Sensors-Motion_Settings-Setback_Time_1").contains("Hour"))
			    {
			    	String[] downTime = deviceData.get("Smart_Sensors-Motion_Settings-Setback_Time_1").split("Hour");
			    	down = Integer.parseInt(downTime[0].replaceAll("[^0-9]",""))*4;
			    	if(downTime.length>1 && !downTime[1].equals("s"))
			    		down = down + Integer.parseInt(downTime[1].replaceAll("[^0-9]",""))/15;
			    } else
			    	down = Integer.parseInt(deviceData.get("Smart_Sensors-Motion_Settings-Setback_Time_1").replaceAll("[^0-9]",""))/15;
			    // Kept as minutes, the form the unit's data has and Setup reads, for example
			    // "1 Hour 30 Minutes" as "90 Minutes".
			    deviceData.put("Smart_Sensors-Motion_Settings-Setback_Time_1", (down * 15) + " Minutes");
			    int up = Integer.parseInt(deviceData.get("Smart_Sensors-Motion_Settings-Setback_Time_2").replaceAll("[^0-9]",""));
			    int setback_temp1 = (int) (2 * Float.parseFloat(deviceData.get("Smart_Sensors-Motion_Settings-Setback_Temp_1").replaceAll("[^0-9.]","")));
			    int setback_temp2 = (int) (2 * Float.parseFloat(deviceData.get("Smart_Sensors-Motion_Settings-Setback_Temp_2").replaceAll("[^0-9.]","")));
			    globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendMotionSettings,(byte) 0x26,down,setback_temp1,up,setback_temp2,0,0);
			    globs.setDeviceData(deviceData);
		    }

		    if(tag[0] == 140) {
			    // ID 140 stores the setback temperature 1 label before the values are read, so the
			    // message carries the new value.
			    deviceData.put("Smart_Sensors-Motion_Settings-Setback_Temp_1", theValue);
			    int down = 0;
			    if(deviceData.get("Smart_Sensors-Motion_Settings-Setback_Time_1").contains("Hour"))
			    {
			    	String[] downTime = deviceData.get("Smart_Sensors-Motion_Settings-Setback_Time_1").split("Hour");
			    	down = Integer.parseInt(downTime[0].replaceAll("[^0-9]",""))*4;
			    	if(downTime.length>1 && !downTime[1].equals("s"))
			    		down = down + Integer.parseInt(downTime[1].replaceAll("[^0-9]",""))/15;
			    } else
			    	down = Integer.parseInt(deviceData.get("Smart_Sensors-Motion_Settings-Setback_Time_1").replaceAll("[^0-9]",""))/15;
			    int up = Integer.parseInt(deviceData.get("Smart_Sensors-Motion_Settings-Setback_Time_2").replaceAll("[^0-9]",""));
			    int setback_temp1 = (int) (2 * Float.parseFloat(deviceData.get("Smart_Sensors-Motion_Settings-Setback_Temp_1").replaceAll("[^0-9.]","")));
			    int setback_temp2 = (int) (2 * Float.parseFloat(deviceData.get("Smart_Sensors-Motion_Settings-Setback_Temp_2").replaceAll("[^0-9.]","")));
			    globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendMotionSettings,(byte) 0x26,down,setback_temp1,up,setback_temp2,0,0);
			    globs.setDeviceData(deviceData);
		    }
		    
		    if(tag[0] == 146) {
			    // ID 146 stores the label first and then replaces an hour label with its minute
			    // count. For example, "168 Hours" splits into "168 " and "s" and becomes "10080
			    // Minutes", and "1 Hour" becomes "60 Minutes".
			    deviceData.put("Smart_Sensors-Motion_Settings-Setback_Time_2", theValue);
			    // An hour label is kept as minutes, the form the unit's data has, for example
			    // "2 Hours" as "120 Minutes".
			    if(theValue.contains("Hour"))
			    {
			    	String[] upTime = theValue.split("Hour");
			    	int upMinutes = Integer.parseInt(upTime[0].replaceAll("[^0-9]",""))*60;
			    	if(upTime.length>1 && !upTime[1].equals("s"))
			    		upMinutes = upMinutes + Integer.parseInt(upTime[1].replaceAll("[^0-9]",""));
			    	deviceData.put("Smart_Sensors-Motion_Settings-Setback_Time_2", upMinutes + " Minutes");
			    }
			    int down = 0;
			    if(deviceData.get("Smart_Sensors-Motion_Settings-Setback_Time_1").contains("Hour"))
			    {
			    	String[] downTime = deviceData.get("Smart_Sensors-Motion_Settings-Setback_Time_1").split("Hour");
			    	down = Integer.parseInt(downTime[0].replaceAll("[^0-9]",""))*4;
			    	if(downTime.length>1 && !downTime[1].equals("s"))
			    		down = down + Integer.parseInt(downTime[1].replaceAll("[^0-9]",""))/15;
			    } else
			    	down = Integer.parseInt(deviceData.get("Smart_Sensors-Motion_Settings-Setback_Time_1").replaceAll("[^0-9]",""))/15;
			    int up = Integer.parseInt(deviceData.get("Smart_Sensors-Motion_Settings-Setback_Time_2").replaceAll("[^0-9]",""));
			    int setback_temp1 = (int) (2 * Float.parseFloat(deviceData.get("Smart_Sensors-Motion_Settings-Setback_Temp_1").replaceAll("[^0-9.]","")));
			    int setback_temp2 = (int) (2 * Float.parseFloat(deviceData.get("Smart_Sensors-Motion_Settings-Setback_Temp_2").replaceAll("[^0-9.]","")));
			    globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendMotionSettings,(byte) 0x26,down,setback_temp1,up,setback_temp2,0,0);
			    globs.setDeviceData(deviceData);
			}
		    
		    if(tag[0] == 141) {
			    // ID 141 stores the setback temperature 2 label, then resends the full set with
			    // the new value in the last temperature slot.
			    deviceData.put("Smart_Sensors-Motion_Settings-Setback_Temp_2", theValue);
			    int down = 0;
			    if(deviceData.get("Smart_Sensors-Motion_Settings-Setback_Time_1").contains("Hour"))
			    {
			    	String[] downTime = deviceData.get("Smart_Sensors-Motion_Settings-Setback_Time_1").split("Hour");
			    	down = Integer.parseInt(downTime[0].replaceAll("[^0-9]",""))*4;
			    	if(downTime.length>1 && !downTime[1].equals("s"))
			    		down = down + Integer.parseInt(downTime[1].replaceAll("[^0-9]",""))/15;
			    } else
			    	down = Integer.parseInt(deviceData.get("Smart_Sensors-Motion_Settings-Setback_Time_1").replaceAll("[^0-9]",""))/15;
			    int up = Integer.parseInt(deviceData.get("Smart_Sensors-Motion_Settings-Setback_Time_2").replaceAll("[^0-9]",""));
			    int setback_temp1 = (int) (2 * Float.parseFloat(deviceData.get("Smart_Sensors-Motion_Settings-Setback_Temp_1").replaceAll("[^0-9.]","")));
			    int setback_temp2 = (int) (2 * Float.parseFloat(deviceData.get("Smart_Sensors-Motion_Settings-Setback_Temp_2").replaceAll("[^0-9.]","")));
			    globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendMotionSettings,(byte) 0x26,down,setback_temp1,up,setback_temp2,0,0);
			    globs.setDeviceData(deviceData);
			}
		    
		    if(tag[0] == 301) {
		    	
				// On sensor-system models, opt-start position 1 is sent as 6; other positions are
				// sent as they are.
				if(deviceData.get("Unit_Model").contains("WiFiSensorSystem-2ch") || deviceData.get("Unit_Model").contains("WiFiSensorSystem-4ch"))
		    	    if(pos==1)
		    	    	pos=6;
				
		    	deviceData.put("ihop-Opt_Start", theValue);
	            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendOptStart,pos);
		    }
		    
		    if(tag[0] == 144) {
			    deviceData.put("Display_Brightness", theValue);
	            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendDisplayBrightness,pos);
		    }
		    
		    if(tag[0] == 113) {
			    deviceData.put("Timezone", theValue);
	            // The time zone command sends the picked label in both of its text arguments.
	            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendTimeZone,theValue,theValue);
		    }
		    
		    if(tag[0] == 145) {
			    deviceData.put("Display_Standby", theValue);
	            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendDisplayStandby,pos);
		    }
		    
		    if(tag[0] == 104) {
	            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendProgramAdvance,pos);
			    deviceData.put("programadvance", theValue);
		    }
		    
		    if(tag[0] == 130) {
	            // Profile type positions are sent one higher, so position 0 is sent as 1.
	            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendProfileType1,pos+1);
		        deviceData.put("Profile_Type-Profile_Type_1", theValue);
			    MainActivity.getInstance().loadMenu();
		    }
		    
		    if(tag[0] == 131) {
	            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendProfileType2,pos+1);
		        deviceData.put("Profile_Type-Profile_Type_2", theValue);
			    MainActivity.getInstance().loadMenu();
		    }
		    
		    if(tag[0] == 136) {
				// On sensor-system models, positions are sent two higher and on other units one
				// higher, so position 0 is sent as 2 or 1.
				if(deviceData.get("Unit_Model").equals("WiFiSensorSystem-2ch") || deviceData.get("Unit_Model").equals("WiFiSensorSystem-4ch"))
		            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendProfileType1,pos+2);
				else
		            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendProfileType1,pos+1);
		        deviceData.put("Profile_Type-Profile_Type_1", theValue);
		        // Changing a profile's type replaces its stored schedule with the default one.
		        resetProfile("One");
			    MainActivity.getInstance().loadMenu();
		    }
		    
		    if(tag[0] == 137) {
				if(deviceData.get("Unit_Model").equals("WiFiSensorSystem-2ch") || deviceData.get("Unit_Model").equals("WiFiSensorSystem-4ch"))
		            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendProfileType2,pos+2);
				else
		            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendProfileType2,pos+1);
		        deviceData.put("Profile_Type-Profile_Type_2", theValue);
		        resetProfile("Two");
			    MainActivity.getInstance().loadMenu();
		    }
		    
		    if(tag[0] == 138) {
	            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendProfileType3,pos+1);
		        deviceData.put("Profile_Type-Profile_Type_3", theValue);
		        resetProfile("Three");
			    MainActivity.getInstance().loadMenu();
		    }
		    
		    
		    if(tag[0] == 139) {
	            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendProfileType4,pos+1);
		        deviceData.put("Profile_Type-Profile_Type_4", theValue);
		        resetProfile("Four");
			    MainActivity.getInstance().loadMenu();
		    }

		    if(tag[0] == 132) {
	            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendPGMType,pos+1);
		        deviceData.put("Program_Type", theValue);
			    MainActivity.getInstance().loadMenu();
		    }
		    
		    if(tag[0] == 105) {
		    		// Position 1 stores Profile and sends 3; any other position stores 5/2 and
		    		// sends 1.
		    		int type = 1;
			        if(pos==1) {
		                type = 3;
		                deviceData.put("Program_Type", "Profile");
			        } else{
				        	type = 1;
	                		deviceData.put("Program_Type", "5/2");
				        }	
				    	globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendPGMType,type);
	                	globs.setDeviceData(deviceData);
				        MainActivity.getInstance().loadMenu();
					    // After saving, both the menu and the setup screen are rebuilt for the new
					    // program type.
					    SetupFragment.getInstance().switchPGMtype();
		    }
		    
		    if(tag[0] == 107) {
	            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendPowersaving,pos);
		        deviceData.put("Power_Saving", theValue);
		    }

		    if(tag[0] == 122) {
	            // The number is taken by removing everything but digits and dots, for example
	            // "21.5°" sends 21.5, and the label is stored without its degree sign.
	            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendBoostTemp,Float.parseFloat(theValue.replaceAll("[^0-9.]","")));
		        deviceData.put("Boost-Boost_Set_Temperature", theValue.replace("°",""));
		    }
		    
		    if(tag[0] == 124) {
	            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendFrostTemp,Float.parseFloat(theValue.replaceAll("[^0-9.]","")));
		        deviceData.put("Frost_Temperature", theValue.replace("°",""));
		    }
		    
		    if(tag[0] == 125) {
	            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.SendSetBack,Float.parseFloat(theValue.replaceAll("[^0-9.]","")));
		        deviceData.put("Set_Back_Temperature", theValue.replace("°",""));
		    }
		    
		    if(tag[0] == 127) {
	            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendHysteresis,Float.parseFloat(theValue.replaceAll("[^0-9.]","")));
		        deviceData.put("Hysteresis", theValue.replace("°",""));
		        navDrawerItems.get(tag[1]).setInfo(String.valueOf(Float.parseFloat(theValue.replaceAll("[^0-9.]",""))));
		    }
		    
		    if(tag[0] == 128) {
	            // The offset keeps its minus sign when parsed, so for example "-1.5°" sends -1.5.
	            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.SendOffset,Float.parseFloat(theValue.replaceAll("[^0-9.-]","")));
		        deviceData.put("Offset", theValue.replace("°",""));
		    }
		    
		    if(tag[0] == 254) {
	            // The lock limits keep a minus sign in the number they send.
	            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendLockLowSetpoint,Float.parseFloat(theValue.replaceAll("[^0-9.-]","")));
		        deviceData.put("Restrict_Set_Points-Low", String.valueOf(Float.parseFloat(theValue.replaceAll("[^0-9.]",""))));
		    }
		    
		    if(tag[0] == 255) {
	            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendLockHighSetpoint,Float.parseFloat(theValue.replaceAll("[^0-9.-]","")));
		        deviceData.put("Restrict_Set_Points-High", String.valueOf(Float.parseFloat(theValue.replaceAll("[^0-9.]",""))));
		    }
		    
		    if(tag[0] == 264) {
	            globs.sendMessage(globs.getKey(),Long.toString(globs.getSelectedDevice()),Globals.sendFunctions.sendLockThreshold,Float.parseFloat(theValue.replaceAll("[^0-9.-]","")));
		        deviceData.put("Restrict_Set_Points-Threshold", String.valueOf(Float.parseFloat(theValue.replaceAll("[^0-9.]",""))));
		    }
		    
		    if(tag[0] == 604) {
		    	// Program temperatures are stored under the page selected now, so the same row
		    	// edits whichever page is shown.
		    	deviceData.put("Programs-" + globs.getSelectedPage() +"-Program_One-Program_Temperature", theValue.replace("°",""));
		    }
		    
		    if(tag[0] == 704) {
		    	deviceData.put("Scheduled_Start-Scheduled_Start_Temperature", theValue.replace("°",""));
		    }
		    
		    if(tag[0] == 624) {
		    	deviceData.put("Programs-" + globs.getSelectedPage() +"-Program_Two-Program_Temperature", theValue.replace("°",""));
		    }
		    
		    // Runs for every ID that gets past the duplicate check, including ones no branch above
		    // handled, so the row's shown info follows the pick. Type 7 rows keep their deviceData
		    // key as info. This happens before deviceData is saved.
		    if(navDrawerItems.get(tag[1]).getType() != 7)
		    	navDrawerItems.get(tag[1]).setInfo(theValue);
		    
		    // Saves the map, which carries every change made above for this pick.
		    globs.setDeviceData(deviceData);
	}
	
	/**
	 * Replaces a profile's schedule with defaults for all ten day groups, from Sunday through to
	 * Every_Day, and saves it. The caller passes the profile word used in the keys, such as "One"
	 * to "Four".
	 */
	public void resetProfile(String theProfile){
		
		String[] daysArray = new String[10];

		daysArray[0] = "Sunday";
		daysArray[1] = "Monday";
		daysArray[2] = "Tuesday";
		daysArray[3] = "Wednesday";
		daysArray[4] = "Thursday";
		daysArray[5] = "Friday";
		daysArray[6] = "Saturday";
		daysArray[7] = "Weekend";
		daysArray[8] = "Weekdays";
		daysArray[9] = "Every_Day";
		
		HashMap <String, String> deviceData = globs.getDeviceData();
		
		// Removes segments 1 to 10 for each day group. A segment's time key is removed only when
		// its temperature key exists.
		for (int i=1; i<=10; i++)
			for (int j=0; j<10; j++)
				if(deviceData.containsKey("Profiles-Profile_"+theProfile+"-"+ daysArray[j] + "-Segment" + i + "-Switch_Temperature"))
				{
				    deviceData.remove("Profiles-Profile_"+theProfile+"-" + daysArray[j] + "-Segment" + i + "-Switch_Temperature");
					 deviceData.remove("Profiles-Profile_"+theProfile+"-" + daysArray[j] + "-Segment" + i + "-Switch_Time");
				}
		
		// Writes five default segments for each day group: 15 at 00:00, 20 at 06:00, 17 at 08:30,
		// 22 at 17:00 and 15 at 22:30.
		for (int j=0; j<10; j++)
		{
			 deviceData.put("Profiles-Profile_"+theProfile+"-" + daysArray[j] + "-Segment" + "1" + "-Switch_Temperature","15");
			 deviceData.put("Profiles-Profile_"+theProfile+"-" + daysArray[j] + "-Segment" + "1" + "-Switch_Time","00:00");
			 deviceData.put("Profiles-Profile_"+theProfile+"-" + daysArray[j] + "-Segment" + "2" + "-Switch_Temperature","20");
			 deviceData.put("Profiles-Profile_"+theProfile+"-" + daysArray[j] + "-Segment" + "2" + "-Switch_Time","06:00");
			 deviceData.put("Profiles-Profile_"+theProfile+"-" + daysArray[j] + "-Segment" + "3" + "-Switch_Temperature","17");
			 deviceData.put("Profiles-Profile_"+theProfile+"-" + daysArray[j] + "-Segment" + "3" + "-Switch_Time","08:30");
			 deviceData.put("Profiles-Profile_"+theProfile+"-" + daysArray[j] + "-Segment" + "4" + "-Switch_Temperature","22");
			 deviceData.put("Profiles-Profile_"+theProfile+"-" + daysArray[j] + "-Segment" + "4" + "-Switch_Time","17:00");
			 deviceData.put("Profiles-Profile_"+theProfile+"-" + daysArray[j] + "-Segment" + "5" + "-Switch_Temperature","15");
			 deviceData.put("Profiles-Profile_"+theProfile+"-" + daysArray[j] + "-Segment" + "5" + "-Switch_Time","22:30");
		}
		
		// Saves the rewritten schedule back into globs.
		globs.setDeviceData(deviceData);
	}
    
	/**
	 * Required by OnItemSelectedListener. Clearing a spinner's selection sends nothing and changes
	 * no data.
	 */
	public void onNothingSelected(AdapterView<?> parent) {
	        // Do nothing.
	}
	
}
