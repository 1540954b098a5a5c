/*
 * Runs a five-page ViewPager wizard for editing one geofence, with pages for name, time, distance,
 * enter fence and exit fence. onCreateView takes device data from the application-wide Globals. It
 * then builds the pager through initialisePaging and wires Previous, Next, Save and Help. Each
 * page change, whether from a button or a swipe, sets the title and button labels from the same
 * five-case table and asks the current GeoSetupSegment to refresh itself. The fragment is also the
 * TextProvider for GeoPagerAdapter, serving page count and label text from mEntries. Save gathers
 * the selected geofence's fields from unitData, turns its actions into codes, sends them through
 * Globals.sendMessage and leaves the screen.
 */
package com.calladex.inspire;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The view fields below are assigned in onCreateView and read by the click and page listeners, so
 * those listeners must only run after the view has been built.
 */
public class GeoSettingsFragment extends Fragment implements TextProvider {
    Globals globs;
    ViewPager pager;
    ImageButton mRemove;
    TextView mTxtTitle;
    ImageButton mHelp, segment_save;
    Button segment_previous, segment_next;
    /**
     * This initial map is replaced at view creation by whatever Globals.getCopyDeviceData returns,
     * so its capacity and load factor only matter until then.
     */
    HashMap<String, String> unitData = new HashMap<String, String>(100,100);
    List<Fragment> fragments;
    private GeoPagerAdapter mAdapter;
    /**
     * Backs getCount and getTextForPosition, so its size decides how many pages the adapter
     * reports.
     */
    private ArrayList<String> mEntries = new ArrayList<String>();

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.geo_viewpager_layout, container,
                false);
        globs = (Globals) getActivity().getApplication();
        // The save handler later reads every geofence field from this reference rather than
        // looking it up again.
        unitData =globs.getCopyDeviceData();
        // Must come after globs is assigned, because initialisePaging builds its entries from
        // globs.
        initialisePaging(rootView);
        getActivity().setTitle("Geo Settings");
        mHelp = (ImageButton) rootView.findViewById(R.id.help_button);
        segment_previous = (Button) rootView.findViewById(R.id.segment_previous);
        segment_next = (Button) rootView.findViewById(R.id.segment_next);
        segment_save = (ImageButton) rootView.findViewById(R.id.segment_save);
        mTxtTitle = (TextView) rootView.findViewById(R.id.txtTitle);
        mTxtTitle.setText("Name");
        // The pager starts on page 0, so there is no earlier page and Previous begins disabled,
        // matching the page 0 row of the table below.
        segment_previous.setEnabled(false);
        segment_previous.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Previous is disabled on page 0, so this step never asks for page -1.
                pager.setCurrentItem(pager.getCurrentItem()-1);

                // The switch reads the index after the move. For example, pressing Previous on
                // page 2 lands on 1, which gives the title "Time", Next "Distance" and Previous
                // "Name". setCurrentItem also fires onPageSelected when the page changes, and that
                // listener applies the same table.
                switch (pager.getCurrentItem()) {
                    case 0:
                        mTxtTitle.setText("Name");
                        segment_next.setEnabled(true);
                        segment_next.setText("Time");
                        segment_previous.setEnabled(false);
                        segment_previous.setText("----");
                        break;
                    case 1:
                        mTxtTitle.setText("Time");
                        segment_next.setEnabled(true);
                        segment_next.setText("Distance");
                        segment_previous.setEnabled(true);
                        segment_previous.setText("Name");
                        break;
                    case 2:
                        mTxtTitle.setText("Distance");
                        segment_next.setEnabled(true);
                        segment_next.setText("Enter");
                        segment_previous.setEnabled(true);
                        segment_previous.setText("Time");
                        break;
                    case 3:
                        mTxtTitle.setText("Enter Fence");
                        segment_next.setEnabled(true);
                        segment_next.setText("Exit");
                        segment_previous.setEnabled(true);
                        segment_previous.setText("Distance");
                        break;
                    case 4:
                        mTxtTitle.setText("Exit Fence");
                        segment_next.setEnabled(false);
                        segment_next.setText("----");
                        segment_previous.setEnabled(true);
                        segment_previous.setText("Enter");
                        break;
                }

                // Asks the adapter for the page fragment at the current position. The cast needs
                // every page the adapter returns to be a GeoSetupSegment.
                GeoSetupSegment frag = (GeoSetupSegment)
                        pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
                frag.updateFrag(pager.getCurrentItem());
            }
        });
        segment_save.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Called before any field is read, so the copy is handled first and the values
                // below are then taken from unitData.
                globs.updateDeviceDataFromCopy();
                // Keys are built from the selected geofence. For example, selection 2 gives
                // "Geofences-geofence2-id" and "Geofences-geofence2-name".
                String geoId=unitData.get("Geofences-geofence"+globs.getSelectedGeo()+"-id");
                String geoName=unitData.get("Geofences-geofence"+globs.getSelectedGeo()+"-name");
                // Colons are stripped, so "07:30" is sent as "0730". If the key is absent, get
                // returns null and the replace call throws a NullPointerException, so both time
                // keys must be present.
                String timeStart=unitData.get("Geofences-geofence"+globs.getSelectedGeo()+"-start_time").replace(":","");
                String timeStop=unitData.get("Geofences-geofence"+globs.getSelectedGeo()+"-stop_time").replace(":","");
                String enterAction=unitData.get("Geofences-geofence"+globs.getSelectedGeo()+"-enter_fence_action");
                // Fence actions are sent to the device as numeric codes 0-6
                String actionCode="";
                // The checks are independent ifs, not an else chain. "Program 2" gives "3". A
                // label matching none of the seven leaves actionCode empty, and it is sent that
                // way.
                if(enterAction.equals("---")){ actionCode="0";}
                if(enterAction.equals("Off")){ actionCode="1";}
                if(enterAction.equals("Program 1")){ actionCode="2";}
                if(enterAction.equals("Program 2")){ actionCode="3";}
                if(enterAction.equals("Both")){ actionCode="4";}
                if(enterAction.equals("On")){ actionCode="5";}
                if(enterAction.equals("Boost")){ actionCode="6";}
                String enterActionCode=actionCode;
                // Temperatures and distance are passed on as stored, with no conversion.
                String enterTemp=unitData.get("Geofences-geofence"+globs.getSelectedGeo()+"-enter_fence_temperature");
                String exitAction=unitData.get("Geofences-geofence"+globs.getSelectedGeo()+"-exit_fence_action");
                // The same mapping is used for the exit action. actionCode is reset first so that a
                // leftover enter code cannot carry over.
                actionCode="";
                if(exitAction.equals("---")){ actionCode="0";}
                if(exitAction.equals("Off")){ actionCode="1";}
                if(exitAction.equals("Program 1")){ actionCode="2";}
                if(exitAction.equals("Program 2")){ actionCode="3";}
                if(exitAction.equals("Both")){ actionCode="4";}
                if(exitAction.equals("On")){ actionCode="5";}
                if(exitAction.equals("Boost")){ actionCode="6";}
                String exitActionCode=actionCode;
                String exitTemp=unitData.get("Geofences-geofence"+globs.getSelectedGeo()+"-exit_fence_temperature");
                String distance=unitData.get("Geofences-geofence"+globs.getSelectedGeo()+"-distance");
                // The device id is sent as its decimal string. After the function selector the
                // order is id, start, stop, enter code, enter temp, exit code, exit temp, name,
                // distance, so the name comes after the temperatures, and this order must match
                // what sendMessage expects.
                globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()),
                        Globals.sendFunctions.sendGeoData, geoId, timeStart, timeStop, enterActionCode, enterTemp, exitActionCode,
                        exitTemp, geoName, distance);
                // The geofence list in MainActivity is rebuilt before this fragment is popped.
                // popBackStackImmediate then removes the screen synchronously, within this click.
                MainActivity.getInstance().buildGeoFences();
                getFragmentManager().popBackStackImmediate();
            }
        });

        segment_next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem()+1);

                switch (pager.getCurrentItem()) {
                    case 0:
                        mTxtTitle.setText("Name");
                        segment_next.setEnabled(true);
                        segment_next.setText("Time");
                        segment_previous.setEnabled(false);
                        segment_previous.setText("----");
                        break;
                    case 1:
                        mTxtTitle.setText("Time");
                        segment_next.setEnabled(true);
                        segment_next.setText("Distance");
                        segment_previous.setEnabled(true);
                        segment_previous.setText("Name");
                        break;
                    case 2:
                        mTxtTitle.setText("Distance");
                        segment_next.setEnabled(true);
                        segment_next.setText("Enter");
                        segment_previous.setEnabled(true);
                        segment_previous.setText("Time");
                        break;
                    case 3:
                        mTxtTitle.setText("Enter Fence");
                        segment_next.setEnabled(true);
                        segment_next.setText("Exit");
                        segment_previous.setEnabled(true);
                        segment_previous.setText("Distance");
                        break;
                    case 4:
                        mTxtTitle.setText("Exit Fence");
                        segment_next.setEnabled(false);
                        segment_next.setText("----");
                        segment_previous.setEnabled(true);
                        segment_previous.setText("Enter");
                        break;
                }

                GeoSetupSegment frag = (GeoSetupSegment)
                        pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
                frag.updateFrag(pager.getCurrentItem());
            }
        });

        mHelp.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                FragmentTransaction tx = getFragmentManager().beginTransaction();
                // Help replaces the whole container and is added to the back stack. Back then
                // brings this fragment back and runs onCreateView again, which is why
                // initialisePaging clears mEntries.
                tx.replace(R.id.frame_container, new HelpFragment("geoFence"));
                tx.addToBackStack(null);
                tx.commit();
            }
        });
        return rootView;

    }

    /**
     * Sets up the pager, fills the five page entries, attaches the adapter and installs the
     * listener that keeps the labels in step with swipes.
     */
    private void initialisePaging(View view) {

        pager = (ViewPager) view.findViewById(R.id.viewpager);
        // Five entries give the pager five pages. The label text is the same for each, built from
        // the selected page and profile page. The list is emptied first, as the view is made
        // again on this instance when Back returns from help.
        mEntries.clear();
        for (int i = 1; i <= 5; i++) {
            mEntries.add("Profiles-" + globs.getSelectedPage()+"-"+globs.getSelectedProfilePage() + "-Segment");
        }
        // The child fragment manager is used because the pages are fragments nested inside this
        // one. Passing this as the TextProvider ties the adapter's count and labels to mEntries.
        mAdapter = new GeoPagerAdapter(getChildFragmentManager(), this);
        pager.setAdapter(mAdapter);
        // Swipes reach the pager without going through Previous or Next, so this listener is what
        // keeps the title and button states correct after a swipe.
        pager.setOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageSelected(int position) {

                        // Here the page is refreshed before the labels change, the reverse of the
                        // button handlers. Each step only touches its own views, so the order does
                        // not matter.
                        GeoSetupSegment frag = (GeoSetupSegment)
                                pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
                        frag.updateFrag(pager.getCurrentItem());

                        switch (pager.getCurrentItem()) {
                            case 0:
                                mTxtTitle.setText("Name");
                                segment_next.setEnabled(true);
                                segment_next.setText("Time");
                                segment_previous.setEnabled(false);
                                segment_previous.setText("----");
                                break;
                            case 1:
                                mTxtTitle.setText("Time");
                                segment_next.setEnabled(true);
                                segment_next.setText("Distance");
                                segment_previous.setEnabled(true);
                                segment_previous.setText("Name");
                                break;
                            case 2:
                                mTxtTitle.setText("Distance");
                                segment_next.setEnabled(true);
                                segment_next.setText("Enter");
                                segment_previous.setEnabled(true);
                                segment_previous.setText("Time");
                                break;
                            case 3:
                                mTxtTitle.setText("Enter Fence");
                                segment_next.setEnabled(true);
                                segment_next.setText("Exit");
                                segment_previous.setEnabled(true);
                                segment_previous.setText("Distance");
                                break;
                            case 4:
                                mTxtTitle.setText("Exit Fence");
                                segment_next.setEnabled(false);
                                segment_next.setText("----");
                                segment_previous.setEnabled(true);
                                segment_previous.setText("Enter");
                                break;
                        }
                    }

                    // Scroll state and offsets are not used. These empty bodies exist only to
                    // satisfy the listener interface.
                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }
                });

    }

    @Override
    public String getTextForPosition(int position) {
        // Valid positions are 0 to 4 once initialisePaging has run. Any other index throws
        // IndexOutOfBoundsException. Every entry holds the same text, so all five pages get the
        // same label.
        return mEntries.get(position);
    }

    @Override
    public int getCount() {
        // Returns 5 after initialisePaging and 0 before it runs.
        return mEntries.size();
    }

}
