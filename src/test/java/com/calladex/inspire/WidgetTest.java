/*
 * Tests the home-screen widget under Robolectric. After log-in, it creates a widget, waits for it
 * to fill, and checks the view the launcher would draw from the last views it was given. Clicking
 * a function button must post set_function for the unit and light that button. After the unit's
 * stored function changes, Refresh must light the new one.
 */
package com.calladex.inspire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends CloudRun {

	/** The widget as the launcher draws it again from the last views it was given. */
	private static View redrawn(ShadowAppWidgetManager widgets, int id) {
		// Rebuilding from the stored views means assertions see what the launcher would draw, not
		// a view object the test has already clicked.
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
		return widgets.getViewFor(id);
	}

	/** The lit function buttons of a widget view, as "Off P1 P2 Both On Boost" lit or not: e.g. "P1". */
	private static String lit(View w) {
		int[][] buttons = {{R.id.imageButtonOff, R.drawable.ipad_off_on}, {R.id.imageButtonP1, R.drawable.ipad_p1_on},
				{R.id.imageButtonP2, R.drawable.ipad_p2_on}, {R.id.imageButtonBoth, R.drawable.ipad_both_on},
				{R.id.imageButtonOn, R.drawable.ipad_on_on}, {R.id.imageButtonBoost, R.drawable.ipad_boost_on}};
		String[] names = {"Off", "P1", "P2", "Both", "On", "Boost"};
		String out = "";
		for (int i = 0; i < buttons.length; i++) {
			// Drawables loaded from one resource share a ConstantState, so reference equality
			// tells whether the button shows its lit image.
			if (((ImageView) w.findViewById(buttons[i][0])).getDrawable().getConstantState()
					== w.getContext().getDrawable(buttons[i][1]).getConstantState()) {
				// Lit names are space-joined in button order, so two lit buttons would read "P1
				// Both".
				out += (out.isEmpty() ? "" : " ") + names[i];
			}
		}
		return out;
	}

	private static String text(View w, int id) {
		return ((TextView) w.findViewById(id)).getText().toString();
	}

	/** Job 30: an update shows the unit's name, time and lit function; a button posts set_function; Refresh shows the unit's state. */
	@Test
	public void widgetShowsUnitAndPostsFunction() throws Exception {
		cloud.load(new File("stubs/cloud/start-data.xml"));
		MainActivity a = home("jo@example.com", "heating1");
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(a));
		int id = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
		// The widget is filled some time after creation, so the test polls the live view before
		// asserting.
		waitUntil(() -> lit(widgets.getViewFor(id)).equals("P1"));
		View w = redrawn(widgets, id);
		assertEquals("P1", lit(w));
		assertEquals("Bedroom", text(w, R.id.deviceName));
		assertTrue(text(w, R.id.updateTime).startsWith("As of "));

		w.findViewById(R.id.imageButtonOff).performClick();
		waitUntil(() -> cloud.messages().size() > 0);
		CloudStandIn.Message m = cloud.messages().get(0);
		// In the cloud's function table index 0 is "---" and index 1 is "Off", so Off posts value
		// "1".
		assertEquals("10478 set_function 1", m.unit + " " + m.message + " " + m.params.get("value"));
		w = redrawn(widgets, id);
		assertEquals("Off", lit(w));
		assertEquals("Bedroom", text(w, R.id.deviceName));

		// data() hands back the stored map itself, so this put changes what the next device
		// information reply carries.
		cloud.data(10478).put("Current_Function", "Program 2");
		w.findViewById(R.id.imageButtonRefresh).performClick();
		// Seeing P2 shows that Refresh fetched the changed function.
		waitUntil(() -> lit(widgets.getViewFor(id)).equals("P2"));
		assertEquals("P2", lit(redrawn(widgets, id)));
	}
}
