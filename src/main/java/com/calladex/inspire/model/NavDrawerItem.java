/*
 * Holds the display data for one navigation-drawer entry: a title plus optional info text, icon,
 * counter, on/off switch state and labels, and numeric type, active and id values. Each
 * constructor fills only a subset of the fields. Any field a constructor skips keeps the default
 * from its declaration, so callers pick the constructor that matches the kind of entry. After
 * construction, every field except the on/off labels can be changed through a setter.
 */
package com.calladex.inspire.model;

public class NavDrawerItem {
	private String title;
	/**
	 * Defaults to an empty string rather than null, so entries built without info still return a
	 * usable value from getInfo.
	 */
	private String info = "";
	private String offText = "Off";
	private String onText = "On";
	private int icon = 0;
	private int type = 0;
	private int active = 0;
	private boolean section = false;
	private boolean switchStatus = false;
	/**
	 * The counter is kept as text, not a number, and starts as "0".
	 */
	private String count = "0";
	private long id;
	// boolean to set visibility of the counter
	private boolean isCounterVisible = false;

	/**
	 * Leaves title null and id 0, with all other fields at their declared defaults until setters
	 * are called.
	 */
	public NavDrawerItem() {
	}

	public NavDrawerItem(String title, int icon, boolean section, int type, long id) {
		this.title = title;
		this.icon = icon;
		this.section = section;
		this.type = type;
		this.id = id;
	}

	public NavDrawerItem(String title, boolean section, int type, long id) {
		this.title = title;
		this.section = section;
		this.type = type;
		this.id = id;
	}

    /**
     * This is the only constructor that sets active; everywhere else it starts at 0 unless
     * setActive is called.
     */
    public NavDrawerItem(String title, boolean section, int type, long id, int active) {
        this.title = title;
        this.section = section;
        this.type = type;
        this.id = id;
        this.active = active;
    }

    public NavDrawerItem(String title, String info, boolean section, int type, long id) {
		this.title = title;
		this.info = info;
		this.section = section;
		this.type = type;
		this.id = id;
	}

	// constructor
    public NavDrawerItem(String title, int icon, boolean section, long id) {
        // No type is passed here, so the entry keeps type 0.
        this.title = title;
        this.icon = icon;
		this.section = section;
		this.id = id;

	}

	// constructor
	public NavDrawerItem(String title, int icon, boolean section, boolean isCounterVisible,
                         String count, long id) {
		this.title = title;
		this.icon = icon;
		this.isCounterVisible = isCounterVisible;
		this.count = count;
        this.section = section;
		this.id = id;
    }

	// constructor with switch status
	public NavDrawerItem(String title, boolean section, boolean switchStatus, String onText, String offText, int type,
                         long id) {
		// The parameters take onText before offText, so passing the arguments the other way round
		// swaps the stored labels, and neither label can be changed later.
		this.title = title;
		this.section = section;
		this.switchStatus = switchStatus;
		this.offText = offText;
		this.onText = onText;
		this.type = type;
		this.id = id;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public String getInfo() {
		return this.info;
	}

	public String getOffText() {
		return this.offText;
	}

	public String getOnText() {
		return this.onText;
	}

	public boolean getSection() {
		return this.section;
	}
	
	public int getType() {
		return this.type;
	}
	public int getIcon() {
		return this.icon;
	}

    public int getActive() {
        return this.active;
    }

    public void setActive(int active) {
        this.active = active;
    }

	public String getCount() {
		return this.count;
	}

	public long getID(){
		return this.id;
	}

	public boolean getCounterVisibility() {
		return this.isCounterVisible;
	}

	public boolean getSwitchStatus() {
		return this.switchStatus;
	}

	public void setSwitchStatus(boolean switchStatus) {
		this.switchStatus = switchStatus;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setInfo(String info) {
		this.info = info;
	}

	public void setSection(boolean section) {
		this.section = section;
	}
	

	public void setType(int type) {
		this.type = type;
	}
	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public void setID(long id) {
		this.id = id;
	}

	/**
	 * Visibility is stored apart from count, so a count can be set while the counter stays hidden.
	 */
	public void setCounterVisibility(boolean isCounterVisible) {
		this.isCounterVisible = isCounterVisible;
	}

}
