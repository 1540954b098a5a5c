/*
 * Lets a user ask for a password reset by email. The screen shows a one-row list through the
 * drawer list adapter, plus a reset button. On click, the email is read from the device-data map
 * held on the shared Globals object and validated, then turned into a URL-encoded form body. The
 * request URL and body are joined into one string and handed to a background task. The task POSTs
 * the body and reads the XML reply with SAX, storing any key text on Globals. It returns "success"
 * or the reply's message text, which either moves the screen to login or appears in a toast.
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
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.calladex.inspire.adapter.NavDrawerListAdapter;
import com.calladex.inspire.model.NavDrawerItem;

import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LostPasswordFragment extends ListFragment {
	LinearLayout mLinearLayout;    
    /**
     * Replaced on each click by the map from globs.getDeviceData(), so the initial capacity
     * settings only matter before the first click.
     */
    HashMap<String,String> unitData = new HashMap<String, String>(100,100);
    private ArrayList<NavDrawerItem> pageItems;
	private NavDrawerListAdapter adapter;
	Globals globs;
	int demoAccount = 1;


    
    public LostPasswordFragment(){}
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list_button, container, false);
		globs = ((Globals) (getActivity().getApplication()));

		// Inflated without attaching to any parent; in the shown code it only supplies a Context
		// for the toasts.
		mLinearLayout = (LinearLayout)inflater.inflate(R.layout.fragment_login, container, false);
		getActivity().setTitle("Lost Password");

    	Button resetButton = (Button) rootView.findViewById(R.id.listButton);
    	resetButton.setText("Reset Password");
        resetButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			//validation
    	    	unitData = globs.getDeviceData();
    	    	
    	    	
    	    	// A missing key and a malformed address both give the same toast, so the request
    	    	// goes out only for an address that passes isValidEmail.
    	    	if(!unitData.containsKey("lost-password-email")) {
    	    		Toast.makeText(mLinearLayout.getContext(),getResources().getString(R.string.register_not_a_valid_email), Toast.LENGTH_SHORT).show();
    	    	}else if(!isValidEmail(unitData.get("lost-password-email"))) {
    	    		Toast.makeText(mLinearLayout.getContext(),getResources().getString(R.string.register_not_a_valid_email), Toast.LENGTH_SHORT).show();
    	    	}else {
    	    		//Email address is a valid address
    	       	 String data = ""; 
                    try {  
                      data = String.format("action=send_message&apikey=android&message=lost_password&value=%s",  
                         URLEncoder.encode(unitData.get("lost-password-email"), "UTF-8"));  
                   } catch (UnsupportedEncodingException e) {  
                      e.printStackTrace();  
                   }  
                   // request url and post body are joined by "------"
                   new LostPasswordTask().execute(globs.getServer() + "/api.php------" + data);
    	    	}
    		}
    	});
    	        
        pageItems = new ArrayList<NavDrawerItem>();
        
        pageItems.add(new NavDrawerItem(getResources().getString(R.string.register_username),"",true,4,901L));
        
        adapter = new NavDrawerListAdapter(getActivity(), pageItems);
        setListAdapter(adapter);

        return rootView;
    }
    
    
    /**
     * Gives false for null or empty input; otherwise the whole sequence must match the platform's
     * email pattern, not just a part of it.
     */
    public final static boolean isValidEmail(CharSequence target) {
	    if (TextUtils.isEmpty(target)) {
	        return false;
	    } else {
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}
    /**
     * doInBackground runs on a worker thread, and its return value is passed to onPostExecute on
     * the main thread.
     */
    class LostPasswordTask extends AsyncTask<String, Void, String> {
        /**
         * Stays empty unless the reply contains a key or message element, or if any step of the
         * request throws, so onPostExecute may get "".
         */
        String response = "";
     	@Override
     	protected String doInBackground(String... requests) {
	    	for (final String request : requests) {
	            try
	            {
	            	SAXParserFactory parserFactory = SAXParserFactory.newInstance();
	
	            	SAXParser parser = parserFactory.newSAXParser();
	
	            	DefaultHandler handler =  new DefaultHandler()
	            	{
						// Each flag is set when its element opens and cleared on the next text
						// callback, so only that first text chunk is used.
						boolean key =false;
						boolean code =false;
						boolean message =false;
	
	            		@Override
	            		public void startElement(String uri, String localName, String qName, Attributes attributes)
	            				throws SAXException
	            				{        			
	            					//Some events to change variable
	            					if(qName.equalsIgnoreCase("key")) {
	            						key = true;
	            					}
	            					if(qName.equalsIgnoreCase("code")) {
	            						code = true;
	            					}
	            					if(qName.equalsIgnoreCase("message")) {
	            						message = true;
	            					}	
	            				}
	            		@Override
	            		public void characters(char[] ch, int start, int length) 
	            				throws SAXException
	            				{        
	            					// A key element marks success, but a message element read
	            					// later overwrites response. For example, a reply with key
	            					// then message "Bad email" returns "Bad email".
	            					if(key) {
	            						key = false;
	            						globs.setKey(new String(ch, start, length));
	            						response = "success";
	            					}
	            					// Text of a code element is consumed and discarded so it
	            					// cannot be taken for key or message text.
	            					if(code) {
	            						code = false;
	            					}
	            					if(message) {
	            						message = false;
	            						response = new String(ch, start, length);
	            					}
	            				}
	
	            		@Override
	            		public void endElement(String uri , String localName, String qName)
	            				throws SAXException {			
	            		}
	            	};
	
	            	// Index 0 is the request URL and index 1 the form body, split on the same
	            	// separator the click handler used to join them.
	            	String urlList[] = request.split("------");
	            	URL url = new URL(urlList[0]);
	            	URLConnection conn = url.openConnection(); 
	            	// Enabling output makes the connection send a POST with the body written
	            	// below.
	            	conn.setDoOutput(true);
	            	String charset = "UTF-8";
	            	conn.setRequestProperty("Accept-Charset", charset);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + charset);  
					OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
					wr.write(urlList[1]);
					wr.close();
	
	            	// Reading the input stream completes the request, and the SAX callbacks above
	            	// fill in response as the reply is parsed.
	            	parser.parse(conn.getInputStream(), handler);  
	            }
	            catch (Exception e)
	            {  		
	            	e.printStackTrace();  
	            }  
	        }  
	  	return  response;
     	}
     	
     	@Override
        protected void onPostExecute(String result) {
     		// The task can finish after the fragment is detached, when getActivity and
     		// getResources would not be usable, so nothing is done then.
     		if(LostPasswordFragment.this.isAdded()) {
     			// Case-insensitive, so this matches the "success" set by a key element and also a
     			// server message of "Success".
     			if(result.equalsIgnoreCase("Success")) {
    				Toast.makeText(mLinearLayout.getContext(),"Please check email for further details", Toast.LENGTH_LONG).show();
            		getActivity().setTitle(getResources().getStringArray(R.array.nav_drawer_items)[1]);
            		//back to the login screen
            		FragmentManager fragmentManager = getFragmentManager();
            		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            		fragmentTransaction.replace(R.id.frame_container, new LoginFragment());
            		fragmentTransaction.commit();

        		}else {
            		// Shows the server's message text, or an empty toast when response was never
            		// set.
            		Toast.makeText(mLinearLayout.getContext(),result, Toast.LENGTH_SHORT).show();
            	}	
     		}
     	}
     }

}
