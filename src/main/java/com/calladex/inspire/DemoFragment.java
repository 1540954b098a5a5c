/*
 * Lets the user pick one of four demo accounts and logs in with it. The button picks the account's
 * credentials and builds a URL-encoded connect form with the device ID, push token, device name
 * and type. LoginTask posts it to the server's api.php and reads the XML reply with SAX. A key
 * element stores the key in Globals and marks success, and a message element's text becomes the
 * result. On success, if the fragment is still attached, the title changes and LoadingFragment
 * replaces this screen.
 */
package com.calladex.inspire;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DemoFragment extends Fragment {
	
	Globals globs;
	
	/**
	 * One-based account number. Picker values 0 to 3 map to 1 to 4, and the default of 1 matches
	 * the picker's starting value of 0.
	 */
	int demoAccount = 1;
	
	@Override 
    public View onCreateView(LayoutInflater inflater,
        ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_demo, container, false);
        
        globs = (Globals) getActivity().getApplication();
        
        getActivity().setTitle("Demo");
        
        NumberPicker demoPicker = (NumberPicker) rootView.findViewById(R.id.demoPicker);
        
        final String[] displayedValues = {"Ignite Wired (Residential)", "Ignite Wired (Landlord)", "Ignite Wired (Calendar)", "Landlord Multi Property"};
        demoPicker.setMinValue(0);
        demoPicker.setMaxValue(3);
        demoPicker.setDisplayedValues(displayedValues);
        demoPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
            	demoAccount = newVal + 1;
            }
        });
        
        Button demoButton = (Button) rootView.findViewById(R.id.demoButton);
	    demoButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	String username = "demoplus";
	        	String pass = "demoplus";
	        	
	        	// Account 1, or any unmatched value, keeps the default credentials set above.
	        	switch(demoAccount) {
	        	case 2:
	        		username = "demolvplus";
	        		pass = "demolvplus";
	        		break;
	        	case 3:
	        		username = "demoholiday";
	        		pass = "demoholiday";
	        		break;
	        	case 4:
	        		username = "landlord";
	        		pass = "landlord";
	        		break;
	        	}
	        	
	    		// Stays empty if encoding throws, and the request is then still sent with an empty
	    		// body.
	    		String data_encode = "";
	    		try {
	    			String android_id = Settings.Secure.getString(getActivity().getBaseContext().getContentResolver(),
	    			        Settings.Secure.ANDROID_ID);
	    			
	    			// Each value is URL-encoded so that '&' or '=' inside a value cannot break the
	    			// form body.
	    			data_encode = String.format("action=%s&apikey=%s&username=%s&password=%s&device_id=%s&device_token=%s&device_name=%s&device_type=%s",
	    					URLEncoder.encode("connect", "UTF-8"),
	    					URLEncoder.encode("android", "UTF-8"),
	    					URLEncoder.encode(username, "UTF-8"),
	    					URLEncoder.encode(pass, "UTF-8"),
	    					URLEncoder.encode(android_id, "UTF-8"),
	    					URLEncoder.encode(globs.getRegId(), "UTF-8"),
	    					URLEncoder.encode(getDeviceName(), "UTF-8"),
	    					URLEncoder.encode("android4", "UTF-8"));
	    		} catch (UnsupportedEncodingException e) {
	    			e.printStackTrace();
	    		}
	    		
	    		LoginTask loginTask = new LoginTask();
				// The user name is stored before the login result is known.
				globs.setUserName(username);
				// URL and body travel as one string joined by "------", because the task takes
				// strings, and doInBackground splits them again.
				loginTask.execute(globs.getServer()
						+ "/api.php------" + data_encode);
			}
		});
	        
        return rootView;
    }
	
	/**
	 * Example: manufacturer "samsung" and model "SM-G900" give "Samsung SM-G900". A model that
	 * already starts with the manufacturer is used alone.
	 */
	public String getDeviceName() {
		   String manufacturer = Build.MANUFACTURER;
		   String model = Build.MODEL;
		   if (model.startsWith(manufacturer)) {
		      return capitalize(model);
		   } else {
		      return capitalize(manufacturer) + " " + model;
		   }
		 }

	/**
	 * Only the first character is uppercased. Null or empty input gives an empty string.
	 */
	private String capitalize(String s) {
	  if (s == null || s.length() == 0) {
	    return "";
	  }
	  char first = s.charAt(0);
	  if (Character.isUpperCase(first)) {
	    return s;
	  } else {
	    return Character.toUpperCase(first) + s.substring(1);
	  }
	}
	
	/**
	 * loginresponse is shared across all requests passed to one execute, so the last parsed reply
	 * decides the result.
	 */
	class LoginTask extends AsyncTask<String, Void, String> {
		String loginresponse = "";

		@Override
		protected String doInBackground(String... requests) {
			for (String request : requests) {
				try {
					/* Create a new SAX Parser */
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();

					/* Handler that picks the key and message out of the response. */
					DefaultHandler dh = new DefaultHandler() {
						// Each flag is set by a start tag and cleared by the next text callback,
						// so only the first text chunk of an element is used.
						boolean key = false;
						boolean code = false;
						boolean message = false;

						@Override
						public void startElement(String uri, String localName,
								String qName, Attributes attributes)
								throws SAXException {
							if (qName.equalsIgnoreCase("key")) {
								key = true;
							}
							if (qName.equalsIgnoreCase("code")) {
								code = true;
							}
							if (qName.equalsIgnoreCase("message")) {
								message = true;
							}
						}

						@Override
						public void endElement(String uri, String localName,
								String qName) throws SAXException {
						}

						@Override
						public void characters(char[] ch, int start, int length)
								throws SAXException {
							// Order matters: a message element after the key overwrites "success"
							// with the message text.
							if (key) {
								key = false;
								globs.setKey(new String(ch, start, length));
								loginresponse = "success";
							}
							if (code) {
								code = false;
							}
							if (message) {
								message = false;
								loginresponse = new String(ch, start, length);
							}
						}
					};

					// parts[0] is the URL and parts[1] is the form body joined in onClick.
					String[] parts = request.split("------");

					// Send data
					URL url = new URL(parts[0]);
					URLConnection conn = url.openConnection();
					// Enabling output makes an HTTP connection send the body as a POST.
					conn.setDoOutput(true);
					conn.setRequestProperty("Accept-Charset", "UTF-8");
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded;charset=UTF-8");
					OutputStreamWriter wr = new OutputStreamWriter(conn
							.getOutputStream());
					wr.write(parts[1]);
					// Closing the writer finishes the body before the response stream is read.
					wr.close();

					/* Parse the xml-data from our URL. */
					sp.parse(conn.getInputStream(), dh);
				} catch (Exception e) {
					// A failed request leaves loginresponse unchanged, so onPostExecute does
					// nothing unless it already reads "success".
					e.printStackTrace();
				}
			}
			return loginresponse;
		}

		@Override
		protected void onPostExecute(String result) {
			// The task can finish after the user has left, and the resource and fragment-manager
			// calls need an attached fragment.
			if (isAdded()) {
				if (result.equals("success")) {
					// Index 1 of nav_drawer_items supplies the title for the logged-in screen.
					getActivity()
							.setTitle(
									getResources().getStringArray(
											R.array.nav_drawer_items)[1]);
					FragmentTransaction transaction = getFragmentManager()
							.beginTransaction();
					transaction.replace(R.id.frame_container, new LoadingFragment());
					transaction.commit();
				}
			}
		}
	}
}
