/*
 * Lets the user edit one day's switch schedule for a device profile as a pager of segments, each
 * with a switch time and a temperature, and sends that schedule to the device. onCreateView gets
 * the Globals application and its device data map, builds one pager entry per stored segment, and
 * wires the previous, next, add, remove and save buttons. Add and remove rewrite the numbered
 * Segment keys in unitData so that segments stay numbered 1..getCount() in pager order, and they
 * keep mEntries in step. getCount() drives both the adapter's page count and the save loop. Save
 * calls globs.updateDeviceDataFromCopy, then builds a profile category and a query-style payload
 * and passes both to globs.sendMessage.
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
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Supplies the PagerAdapter with its page count and per-page text through TextProvider, so the
 * pages always follow mEntries.
 */
public class ProfileSettingsFragment extends Fragment implements TextProvider
{
    ViewPager pager;
    private PagerAdapter mAdapter;
    List<Fragment> fragments;

    /**
     * Shows the 1-based number of the current segment, so page 0 is "Segment 1".
     */
    TextView mTxtTitle;
    //Get global data
    Globals globs;

    //HashMap that will store selected data
    HashMap<String, String> unitData = new HashMap<String, String>(100, 100.0f);

    ImageButton mAdd, mRemove, segment_save;
    Button segment_next, segment_previous;

    // New entries to show
    private ArrayList<String> mEntries = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.profile_viewpager_layout, container, false);

        // Add current device information
        globs = ((Globals) this.getActivity().getApplication());
        // globs and unitData must be assigned before initialisePaging, which reads both to count
        // the stored segments.
        unitData = globs.getCopyDeviceData();

        initialisePaging(rootView);
        getActivity().setTitle("Profile Settings");

        mAdd = (ImageButton) rootView.findViewById(R.id.segment_add);
        mRemove = (ImageButton)rootView.findViewById(R.id.segment_delete);
        segment_previous = (Button)rootView.findViewById(R.id.segment_previous);
        segment_next = (Button)rootView.findViewById(R.id.segment_next);
        segment_save = (ImageButton)rootView.findViewById(R.id.segment_save);
        mTxtTitle = (TextView)rootView.findViewById(R.id.txtTitle);

        // The pager opens on position 0, so the title and the disabled previous button are set
        // here to match that first page.
        mTxtTitle.setText("Segment 1");

        segment_previous.setEnabled(false);
        segment_previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button states are set for the page being moved to: leaving page 1 lands on
                // page 0, which has nothing before it.
                int page = pager.getCurrentItem();
                if (page > 0)
                {
                    pager.setCurrentItem(page - 1);
                    segment_next.setEnabled(true);
                    segment_previous.setEnabled(true);
                }
                if (page == 1)
                    segment_previous.setEnabled(false);

                // Fetches the page fragment for the now-current position from the adapter and has
                // it refresh for that position.
                ProfileSegment segmentFragment = (ProfileSegment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
                segmentFragment.updateFrag(pager.getCurrentItem());
            }
        });

        segment_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Apply the edited copy to the device data
                globs.updateDeviceDataFromCopy();

                final String selectedProfilePage = globs.getSelectedProfilePage();
                final String selectedPage = globs.getSelectedPage();

                //Now send profile data
                int profileCategory = 0;

                //2ch and 4ch devices get no page offset
                if(unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") ||
                        unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch"))
                {
                    // The category is a page offset plus a day number. For example, a model other
                    // than 2ch/4ch on Profile_Three for Wednesday gives 20 + 3 = 23, and a 2ch
                    // model on Profile_Two for Monday gives 0 + 1 = 1. Profile_Four adds 30 for
                    // every model, and a day not listed adds nothing.
                    profileCategory = 0;
                }
                else if(selectedPage.equals("Profile_Two"))
                {
                    profileCategory = 10;
                }
                else if(selectedPage.equals("Profile_Three"))
                {
                    profileCategory = 20;
                }

                //Select profile category with respect to selected page
                if(selectedPage.equals("Profile_Four"))
                    profileCategory += 30;

                //Select profile category with respect to selected day
                if(selectedProfilePage.equals("Monday"))
                    profileCategory += 1;
                if (selectedProfilePage.equals("Tuesday"))
                    profileCategory += 2;
                if (selectedProfilePage.equals("Wednesday"))
                    profileCategory += 3;
                if (selectedProfilePage.equals("Thursday"))
                    profileCategory += 4;
                if (selectedProfilePage.equals("Friday"))
                    profileCategory += 5;
                if (selectedProfilePage.equals("Saturday"))
                    profileCategory += 6;
                if (selectedProfilePage.equals("Weekend"))
                    profileCategory += 7;
                if (selectedProfilePage.equals("Weekdays"))
                    profileCategory += 8;
                if (selectedProfilePage.equals("Every_Day"))
                    profileCategory += 9;

                // Each segment 1..getCount() adds a time/temperature pair in order. For example, a
                // segment with "06:30" and "21" adds "&value_time[]=0630&value_temp[]=21". Every
                // segment up to getCount() is expected to have a Switch_Time key.
                StringBuilder stringBuilder = new StringBuilder();

                //Append every segment of the profile
                for (int i = 1; i <= getCount(); i++) {
                    //This string will be payload for 'sendProfile' function of globs class.
                    stringBuilder.append("&value_time[]=" + unitData.get("Profiles-" + selectedPage + "-" + selectedProfilePage + "-Segment" + i + "-Switch_Time").replace(":", ""));
                    stringBuilder.append("&value_temp[]=" + unitData.get("Profiles-" + selectedPage + "-" + selectedProfilePage + "-Segment" + i + "-Switch_Temperature"));
                }

                //Multi-channel modules get Profile_Two and Profile_Three sent to a derived unit id
                if (selectedPage.equals("Profile_Two") && unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch"))
                {
                    // Integer division replaces the last decimal digit of the selected device id,
                    // so 12340 or 12347 both become 12343.
                    long deviceId = globs.getSelectedDevice() / 10 * 10 + 3;
                    globs.sendMessage(globs.getKey(), Long.toString(deviceId), Globals.sendFunctions.sendProfile, profileCategory, stringBuilder.toString(), "", "");
                }
                else if (selectedPage.equals("Profile_Two") && unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch"))
                {
                    long deviceId = globs.getSelectedDevice() / 10 * 10 + 5;
                    globs.sendMessage(globs.getKey(), Long.toString(deviceId), Globals.sendFunctions.sendProfile, profileCategory, stringBuilder.toString(), "", "");
                }
                else if (selectedPage.equals("Profile_Three") && (unitData.get("Unit_Model").equals("WiFiSensorSystem-2ch") || unitData.get("Unit_Model").equals("WiFiSensorSystem-4ch")))
                {
                    long deviceId = globs.getSelectedDevice() / 10 * 10 + 2;
                    globs.sendMessage(globs.getKey(), Long.toString(deviceId), Globals.sendFunctions.sendProfile, profileCategory, stringBuilder.toString(), "", "");
                }
                else {
                    // All other page/model combinations are sent to the selected device id
                    // unchanged.
                    globs.sendMessage(globs.getKey(), Long.toString(globs.getSelectedDevice()), Globals.sendFunctions.sendProfile, profileCategory, stringBuilder.toString(), "", "");
                }
            }
        });

        // Show the next page
        segment_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ViewPager clamps setCurrentItem to the last page, so stepping from the last page
                // stays there.
                int page = pager.getCurrentItem();
                int totalPages = pager.getAdapter().getCount();
                if(page < totalPages)
                {
                    pager.setCurrentItem(page + 1);
                    segment_next.setEnabled(true);
                    segment_previous.setEnabled(true);
                }
                // When moving from the second-to-last page onto the last one, next is disabled.
                // For example, with 3 pages, pressing next on page 1 lands on page 2 and disables
                // next.
                if (page == totalPages - 2)
                    segment_next.setEnabled(false);

                ProfileSegment segmentFragment = (ProfileSegment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
                segmentFragment.updateFrag(pager.getCurrentItem());
            }
        });

        mAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewItem();
            }
        });

        mRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeCurrentItem();
            }
        });


        return rootView;
    }


    private void initialisePaging(View rootView) {

        pager = (ViewPager) rootView.findViewById(R.id.viewpager);

        //Add an entry for every segment stored for this profile
        for(int i=1;i<=10;i++) {

            final String selectedProfilePage = globs.getSelectedProfilePage();
            final String selectedPage = globs.getSelectedPage();

            // One entry is added for each of Segment1..Segment10 that has a temperature key. Later
            // code addresses segments as 1..getCount(), so the stored segments are expected to be
            // numbered without gaps.
            if (unitData.containsKey("Profiles-" + selectedPage + "-" + selectedProfilePage + "-Segment" + i + "-Switch_Temperature")) {
                mEntries.add("Profiles-" + selectedPage + "-" + selectedProfilePage + "-Segment");
            }
        }

        // The adapter is given this fragment as its TextProvider, so mEntries must be filled
        // before it is created.
        mAdapter = new PagerAdapter(getChildFragmentManager(), this);
        pager.setAdapter(mAdapter);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // The code below will be used to set title number of the segments
                mTxtTitle.setText("Segment " + Integer.toString(position + 1));

                // Runs on every page change, including those started by the buttons, and resets
                // the title, the fragment contents and both button states.
                ProfileSegment segmentFragment = (ProfileSegment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
                segmentFragment.updateFrag(pager.getCurrentItem());

                int total_segment = pager.getAdapter().getCount();

                segment_next.setEnabled(true);
                segment_previous.setEnabled(true);

                // Both buttons are first enabled and then disabled only at the ends, so a one-page
                // pager has both disabled.
                if (pager.getCurrentItem() == total_segment - 1) {
                    segment_next.setEnabled(false);
                }

                if (pager.getCurrentItem() == 0) {
                    segment_previous.setEnabled(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    // The method below will remove current item
    private void removeCurrentItem() {
        // Removing a segment frees room for a new one
        mAdd.setEnabled(true);

        // Keep at least one segment
        if (getCount() > 1) {
            // currentPosition is 0-based, so it names Segment(currentPosition + 1), the segment
            // being removed.
            int currentPosition = pager.getCurrentItem();

            //Shift following segments down by one to fill the gap
            for(int i = currentPosition; i < getCount(); i++)
            {
                final String selectedProfilePage = globs.getSelectedProfilePage();
                final String selectedPage = globs.getSelectedPage();

                unitData.put("Profiles-" + selectedPage + "-" + selectedProfilePage + "-Segment" + (i + 1) + "-Switch_Temperature",
                        unitData.get("Profiles-" + selectedPage + "-" + selectedProfilePage + "-Segment" + (i + 2) + "-Switch_Temperature"));

                // The first segment keeps its own switch time, and only its temperature is taken
                // from the next segment. For example, removing page 0 of 3 gives Segment1 the
                // temperature of Segment2, moves Segment3 into Segment2, and keeps Segment1's
                // time.
                if(i > 0)
                {
                    unitData.put("Profiles-" + selectedPage + "-" + selectedProfilePage + "-Segment" + (i + 1) + "-Switch_Time",
                            unitData.get("Profiles-" + selectedPage + "-" + selectedProfilePage + "-Segment" + (i + 2) + "-Switch_Time"));
                }
            }

            //Now delete last segment from unitData
            final String selectedProfilePage = globs.getSelectedProfilePage();
            final String selectedPage = globs.getSelectedPage();
            // getCount() still has its old value here because mEntries shrinks only afterwards, so
            // these lines drop the last, now duplicated, segment.
            unitData.remove("Profiles-" + selectedPage + "-" + selectedProfilePage + "-Segment" + getCount() + "-Switch_Temperature");
            unitData.remove("Profiles-" + selectedPage + "-" + selectedProfilePage + "-Segment" + getCount() + "-Switch_Time");

            // Remove from profile segment array list
            mEntries.remove(currentPosition);
            // The adapter is told which position vanished before the general refresh, so that
            // later pages are rebuilt with their shifted data.
            mAdapter.notifyChangeInPosition(currentPosition);
            mAdapter.notifyDataSetChanged();

            mRemove.setEnabled(true);
        }

        // Remove is disabled once one segment is left, since at most the last segment can't be
        // deleted.
        if (getCount() <= 1)
            mRemove.setEnabled(false);
    }

    // The method below will add new item
    private void addNewItem() {
        // One past the 0-based page index, which is both the 1-based number of the current segment
        // and the index of the page to insert. The current segment must have a Switch_Time key.
        int currentPosition = pager.getCurrentItem() + 1;

        // The new item gets a switch time between the current and the next switch time
        String[] current_switch_time = unitData.get("Profiles-" + globs.getSelectedPage() + "-" + globs.getSelectedProfilePage() + "-Segment" + currentPosition + "-Switch_Time").split(":");
        // When the current segment is the last one, the new time is placed between its time and
        // 23:55.
        String[] next_switch_time = {"23", "55"};
        if(unitData.containsKey("Profiles-" + globs.getSelectedPage() + "-" + globs.getSelectedProfilePage() + "-Segment" + (currentPosition + 1) + "-Switch_Time"))
            next_switch_time = unitData.get("Profiles-" + globs.getSelectedPage() + "-" + globs.getSelectedProfilePage() + "-Segment" + (currentPosition + 1) + "-Switch_Time").split(":");

        int next_times = Integer.parseInt(next_switch_time [0]) * 60 + Integer.parseInt(next_switch_time [1]);
        int current_time = Integer.parseInt(current_switch_time [0]) * 60 + Integer.parseInt(current_switch_time [1]);

        // The midpoint in minutes is rounded up to a multiple of 5. For example, 06:00 (360) and
        // 07:15 (435) give 360 + 75/2 = 397, which is hour 6 and minute 37, rounded up to 40,
        // giving "06:40".
        current_time = current_time + ((next_times - current_time) / 2);
        int minutes = current_time % 60;
        int remainder = minutes % 5;
        //Adjust the minutes to nearest 5 multiple
        minutes = minutes + (5 - remainder) % 5;

        String timeDigits;

        // Rounding can reach 60 minutes, which rolls over to the next hour. For example, 09:50 and
        // 10:05 give 597, so minute 57 becomes 60, and 100 * (9 + 1) is formatted as "1000", which
        // becomes "10:00".
        if (minutes == 60) {
            timeDigits = String.format(Locale.getDefault(), "%04d", 100 * (current_time / 60 + 1));
        }
        else {
            //Make a string with 2 digits hour and minutes
            timeDigits = String.format("%02d", current_time/60) + String.format("%02d", minutes);
        }

        // The four digits HHMM become "HH:MM", the form the split(":") calls above and the save
        // loop expect.
        StringBuffer switchTime = new StringBuffer(timeDigits);
        // place the ':' in right position
        switchTime.insert(2, ":");

        //Shift following segments up by one to make room, starting from the last
        for(int i = getCount() - 1; i >= currentPosition; i--)
        {
            // The loop runs from the last segment down so each key is read before it is
            // overwritten. For example, with 3 segments and an insert after Segment1, Segment4
            // takes Segment3 and Segment3 takes Segment2.
            unitData.put("Profiles-" + globs.getSelectedPage() + "-" + globs.getSelectedProfilePage() + "-Segment" + (i + 2) + "-Switch_Temperature",
                    unitData.get("Profiles-" + globs.getSelectedPage() + "-" + globs.getSelectedProfilePage() + "-Segment" + (i + 1) + "-Switch_Temperature"));
            unitData.put("Profiles-" + globs.getSelectedPage() + "-" + globs.getSelectedProfilePage() + "-Segment" + (i + 2) + "-Switch_Time",
                    unitData.get("Profiles-" + globs.getSelectedPage() + "-" + globs.getSelectedProfilePage() + "-Segment" + (i + 1) + "-Switch_Time"));
        }

        //Fill the new segment with the current segment's temperature and the computed switch time
        unitData.put("Profiles-" + globs.getSelectedPage() + "-" + globs.getSelectedProfilePage() + "-Segment" + (currentPosition + 1) + "-Switch_Temperature",
                unitData.get("Profiles-" + globs.getSelectedPage() + "-" + globs.getSelectedProfilePage() + "-Segment" + currentPosition + "-Switch_Temperature"));
        // The new segment reuses the current segment's temperature, so only its switch time
        // differs.
        unitData.put("Profiles-" + globs.getSelectedPage() + "-" + globs.getSelectedProfilePage() + "-Segment" + (currentPosition + 1) + "-Switch_Time", switchTime.toString());

        // The entry is inserted at the page after the current one, keeping mEntries in the same
        // order as the renumbered Segment keys.
        mEntries.add(currentPosition, "Profiles-" + globs.getSelectedPage() + "-" + globs.getSelectedProfilePage() + "-Segment");
        mAdapter.notifyDataSetChanged();
        pager.setCurrentItem(currentPosition);
        mAdapter.notifyDataSetChanged();

        // Once a segment is added, remove becomes usable again. Add is disabled at 10 pages, the
        // same limit initialisePaging scans.
        mRemove.setEnabled(true);


        //check if this items reached the maximum count?
        if (pager.getAdapter().getCount() >= 10)
            mAdd.setEnabled(false);
    }

    @Override
    public String getTextForPosition(int position) {
        // Every entry holds the same key prefix, without a segment number, for the selected page
        // and day.
        return mEntries.get(position);
    }

    @Override
    public int getCount() {
        // This is the number of segments and is used for the adapter's page count, the save
        // payload and the key shifts in add and remove.
        return mEntries.size();
    }
}
