/*
 * Collects registration fields through a list plus a button, checks them, and posts them to the
 * server's api.php in a background task. The button handler reads the email and password values
 * from the shared device-data map in globs, checks them in a fixed order and shows a toast for the
 * first failure. If all checks pass, it joins the URL and form body into one string, which
 * RegisterTask splits again before posting it and parsing the XML reply with SAX. A reply carrying
 * a key, or a message equal to Success ignoring case, switches to LoginFragment; any other result
 * is shown as a toast.
 */
package com.calladex.inspire;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.calladex.inspire.adapter.NavDrawerListAdapter;
import com.calladex.inspire.model.NavDrawerItem;

import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RegisterFragment extends ListFragment {
	 
    LinearLayout mLinearLayout;
    
    private NavDrawerListAdapter adapter;
    private ArrayList<NavDrawerItem> pageItems;
    
    Globals globs;
    
    /**
     * Replaced by the globs device-data map at each button press, so the map created here serves
     * only as a starting value.
     */
    HashMap<String, String> unitData = new HashMap<String, String>(100,100);
    
    int demoAccount = 1;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list_button,
				container, false);
		
		globs = ((Globals)getActivity().getApplication());
		
		// Inflated with attachToRoot false and not added anywhere here; its context is used for
		// the toasts.
		mLinearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_login, container, false);
		
		getActivity().setTitle("Register");
		
		Button registerButton = (Button) rootView.findViewById(R.id.listButton);
		registerButton.setText("Register");
		registerButton.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v) {

                // Checks run in this order: both email keys present, email matches the pattern,
                // emails equal, both password keys present, passwords equal, password at least 5
                // characters. The first failed check shows its toast and stops.
                unitData = globs.getDeviceData();
				if(unitData.containsKey("Register-email") && unitData.containsKey("Register-repeat-email")){
					if(!isValidEmail(unitData.get("Register-email"))) {
						Toast.makeText(mLinearLayout.getContext(), getResources().getString(R.string.register_not_a_valid_email),Toast.LENGTH_SHORT).show();
					} else {
						if(unitData.get("Register-email").equals(unitData.get("Register-repeat-email"))){
							if(unitData.containsKey("Register-password") && unitData.containsKey("Register-repeat-password")){
								if(unitData.get("Register-password").equals(unitData.get("Register-repeat-password"))){
									// A 4-character password fails here and a 5-character one
									// passes.
									if(unitData.get("Register-password").length()<5){
										Toast.makeText(mLinearLayout.getContext(), getResources().getString(R.string.register_short_password),Toast.LENGTH_SHORT).show();
									} else {
										// Execute Register task
										String postData = "";
										try {
											// Email and password are URL-encoded so that
											// characters such as & or = cannot break the form
											// body.
											postData = String.format("action=send_message&apikey=android&message=register_user&value=%s&value2=%s",
                                                    URLEncoder.encode(unitData.get("Register-email"), "UTF-8"),
                                                    URLEncoder.encode(unitData.get("Register-password"), "UTF-8")
                                            );
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
										// The task receives a single string, so the URL and body
										// are joined with "------" and split again in
										// doInBackground.
										new RegisterTask().execute(globs.getServer()+"/api.php------"+postData);
									}
								} else {
									Toast.makeText(mLinearLayout.getContext(), getResources().getString(R.string.register_passwords_do_not_match),Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(mLinearLayout.getContext(), getResources().getString(R.string.register_no_password),Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(mLinearLayout.getContext(), getResources().getString(R.string.register_usernames_do_not_match),Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					Toast.makeText(mLinearLayout.getContext(), getResources().getString(R.string.register_no_username),Toast.LENGTH_SHORT).show();
				}
			}
		});

        pageItems = new ArrayList<NavDrawerItem>();
        // The last numbers are matched against the click id; onListItemClick handles only 905.
        pageItems.add(new NavDrawerItem(getResources().getString(R.string.register_privacy),"",false,2,905));
        pageItems.add(new NavDrawerItem(getResources().getString(R.string.register_username),"",true,4,901));
        pageItems.add(new NavDrawerItem(getResources().getString(R.string.register_repeat_username),"",true,4,902));
        pageItems.add(new NavDrawerItem(getResources().getString(R.string.register_password),"",false,4,903));
        pageItems.add(new NavDrawerItem(getResources().getString(R.string.register_repeat_password),"",false,4,904));

        adapter = new NavDrawerListAdapter(getActivity(), pageItems);
        setListAdapter(adapter);

		return rootView;
	}
	
	/**
	 * A transaction is begun on every click but committed only for the privacy row, and it is
	 * added to the back stack so Back returns to this form.
	 */
	public void onListItemClick(ListView listView, View v, int position, long id) {
		
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		
		switch ((int) id) {
		case 905:
			Fragment help = new HelpFragment("privacy");
			transaction.replace(R.id.frame_container,help);
			transaction.addToBackStack(null);
			transaction.commit();
			break;
		}
    }
	
	/**
	 * Null or empty input returns false before the pattern is tried; otherwise the whole string
	 * must match Android's EMAIL_ADDRESS pattern.
	 */
	public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
	
	/**
	 * Runs the POST off the main thread and passes the parsed result string to onPostExecute,
	 * which runs on the main thread.
	 */
	class RegisterTask extends AsyncTask<String, Void, String> {
		
		/**
		 * Result shared by all requests and written from the SAX callbacks; it stays "" if no key
		 * or message is read, for example when the request throws.
		 */
		String response="";
		
        protected String doInBackground(String... requests) {
        	
        	for (String request : requests) {
        		try {
 
			        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			  		SAXParser parser = parserFactory.newSAXParser();
			  		DefaultHandler handler = new DefaultHandler() {
			  		  
			  			// Each flag is set on its opening tag (name compared ignoring case) and
			  			// cleared by the first characters call after it, so only that first text
			  			// chunk is used.
			  			boolean key = false;
			  			boolean code = false;
			  			boolean message = false;
			  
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
			  
			  			public void endElement(String uri, String localName, String qName)
			  				throws SAXException {

			  			}
			  
			  			public void characters(char ch[], int start, int length) throws SAXException {
			  			  
			  			    if (key) {
			  			    	key = false;
			  			    	// The key text is stored in globs and marks the reply as success;
			  			    	// a message element read later still overwrites response.
			  			    	globs.setKey(new String(ch, start, length));
			  			    	response = "success";
			  			    }
			  				
			  			    if (code) {
			  			    	code = false;
			  			    }
			  				
			  			    if (message) {
			  			    	message = false;
			  			    	response = new String(ch, start, length);
			  			    }
			  
			  			}

			  			// External entities in the response are never loaded
			  			public InputSource resolveEntity(String publicId, String systemId) {
			  			    return new InputSource(new StringReader(""));
			  			}
			  		  
			  		};
        			// splitArray[0] is the URL and splitArray[1] is the form body, as the button
        			// handler joined them.
        			String[] splitArray = request.split("------");
        			URL url = new URL(splitArray[0]);
        		    URLConnection conn = url.openConnection();
        		    // Enabling output makes the connection send the written body as a POST.
        		    conn.setDoOutput(true);
        		    conn.setRequestProperty("Accept-Charset", "UTF-8");
        		    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            		wr.write(splitArray[1]);
            		// Closing the writer completes the body before the reply is read and parsed.
            		wr.close();
 
			        parser.parse(conn.getInputStream(), handler);
        		} catch (Exception ex) {
			       // Any network or parse error is only printed, and response keeps its current
			       // value.
			       ex.printStackTrace();
			    }
        	}
            return response;
        }

        protected void onPostExecute(String result) {
        	
        	// If the Fragment has been attached to an activity
        	if(RegisterFragment.this.isAdded()) {
	    	    // "Success" from a message, or "success" when the reply carries a key.
	    	    if (result.equalsIgnoreCase("Success")){
	    	    	// Reached both for a message "Success" and for the "success" set when a key
	    	    	// arrives, because the comparison ignores case.
	    	    	Toast.makeText(mLinearLayout.getContext(), "Please check email for further details", Toast.LENGTH_LONG).show();

	    	        // Replace fragment content
	    			getActivity().setTitle(getResources().getStringArray(R.array.nav_drawer_items)[1]);
	    	    	// No back-stack entry is added, so Back does not return to the registration
	    	    	// form after LoginFragment replaces it.
	    	    	FragmentTransaction transaction = getFragmentManager().beginTransaction();
	    	    	transaction.replace(R.id.frame_container,new LoginFragment());
	    	    	transaction.commit();
	    	    	
	    	    } else {
	    	    	// Any other result, including an empty one from a failed request, is shown as
	    	    	// it is.
	    	    	Toast.makeText(mLinearLayout.getContext(), result,Toast.LENGTH_SHORT).show();
	    	    }
        	}
        }
    }
}
