package com.calladex.inspire;

import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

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

/**
 * Logs in with the typed user name and password, then shows LoadingFragment. Also opens the
 * register, lost password and demo screens, and the Wi-Fi set-up of a unit without logging in.
 */
public class LoginFragment extends Fragment {
	
	LinearLayout mLinearLayout;
	
	Globals globs;
	
	/**
	 * Kept in a field so that onPostExecute stores the name typed at the click, not whatever the
	 * box holds when the reply comes.
	 */
	String username = "";
	
	public LoginFragment(){}
	
	@Override 
    public View onCreateView(LayoutInflater inflater,
        ViewGroup container, Bundle savedInstanceState) {
        mLinearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_login, container, false);
        
        globs = (Globals) getActivity().getApplication();
        
        final EditText login = (EditText) mLinearLayout.findViewById(R.id.login);
        final EditText password = (EditText) mLinearLayout.findViewById(R.id.password);
        
        Button loginButton = (Button) mLinearLayout.findViewById(R.id.loginButton);
	    loginButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// The fields are sent as typed, empty or not; the server's reply decides.
	        	username = login.getText().toString();
	        	String pass = password.getText().toString();
	        	
	    		// UTF-8 is always supported, so the catch is not expected to run. If it did, an
	    		// empty body would be posted.
	    		String data_encode = "";
	    		try {
	    			// ANDROID_ID is sent as device_id and the GCM registration id as device_token.
	    			// A DemoFragment is made only to call getDeviceName and is never shown.
	    			String android_id = Settings.Secure.getString(getActivity().getBaseContext().getContentResolver(),
	    			        Settings.Secure.ANDROID_ID);
	    			
	    			// The same connect request that DemoFragment sends, with the typed account.
	    			data_encode = String.format("action=%s&apikey=%s&username=%s&password=%s&device_id=%s&device_token=%s&device_name=%s&device_type=%s",
	    					URLEncoder.encode("connect", "UTF-8"),
	    					URLEncoder.encode("android", "UTF-8"),
	    					URLEncoder.encode(username, "UTF-8"),
	    					URLEncoder.encode(pass, "UTF-8"),
	    					URLEncoder.encode(android_id, "UTF-8"),
	    					URLEncoder.encode(globs.getRegId(), "UTF-8"),
	    					URLEncoder.encode(new DemoFragment().getDeviceName(), "UTF-8"),
	    					URLEncoder.encode("android4", "UTF-8"));
	    		} catch (UnsupportedEncodingException e) {
	    			e.printStackTrace();
	    		}
	    		
	    		// request url and post body are joined by "------"
	    		LoginTask loginTask = new LoginTask();
				// The request must run off the main thread. The AsyncTask sends it in
				// doInBackground.
				loginTask.execute(globs.getServer()
						+ "/api.php------" + data_encode);
			}
		});
	    
	    // Each of these screens sets its own title.
	    mLinearLayout.findViewById(R.id.loginRegister).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	showScreen(new RegisterFragment());
	        }
	    });
	    mLinearLayout.findViewById(R.id.loginLostPassword).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	showScreen(new LostPasswordFragment());
	        }
	    });
	    mLinearLayout.findViewById(R.id.loginDemo).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	showScreen(new DemoFragment());
	        }
	    });
	    mLinearLayout.findViewById(R.id.loginWifiSetup).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// A value of 1 tells the add-device pages that no one is logged in, and sends
	        	// AddDeviceFragmentAutoEnd back to this screen when it is done.
	        	globs.setReconnect(false);
	        	// Reconnect is turned off first, so the add-device pages start a new set-up rather
	        	// than a reconnect.
	        	globs.setConnectWiFiNoLogin(1);
	        	showScreen(new AddDeviceFragment());
	        }
	    });
	        
        return mLinearLayout;
    }
	
	/**
	 * No back stack entry, so Back from these screens does not return to this one.
	 */
	private void showScreen(Fragment fragment) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.frame_container, fragment);
		transaction.commit();
	}
	
	class LoginTask extends AsyncTask<String, Void, String> {
		/**
		 * Stays "" when the post fails or the reply has neither a key nor a message; the toast
		 * then shows empty text.
		 */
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
						// Each flag is set at its start tag and cleared at the first characters
						// call that follows. Only that element's text is taken.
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
						public void characters(char[] ch, int start, int length)
								throws SAXException {
							if (key) {
								key = false;
								globs.setKey(new String(ch, start, length));
								// A key means success. A message element later in the reply
								// overwrites "success", so such a reply counts as failed.
								loginresponse = "success";
							}
							// The code's text is read and dropped.
							if (code) {
								code = false;
							}
							// A reply without a key carries the reason as its message.
							if (message) {
								message = false;
								loginresponse = new String(ch, start, length);
							}
						}
					};

					// parts[0] is the api url and parts[1] the encoded form body.
					String[] parts = request.split("------");

					// Send data
					URL url = new URL(parts[0]);
					URLConnection conn = url.openConnection();
					conn.setDoOutput(true);
					// The body is already percent-encoded, so it is plain ASCII whatever charset
					// the writer uses.
					conn.setRequestProperty("Accept-Charset", "UTF-8");
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded;charset=UTF-8");
					OutputStreamWriter wr = new OutputStreamWriter(conn
							.getOutputStream());
					// Closing the writer ends the body; the reply is read only after that.
					wr.write(parts[1]);
					wr.close();

					/* Parse the xml-data from our URL. */
					sp.parse(conn.getInputStream(), dh);
				} catch (Exception e) {
					// Any failure, network or parse, leaves loginresponse as it was, so a failed
					// request ends as the empty toast.
					e.printStackTrace();
				}
			}
			// Only one request is passed, so this is that request's result.
			return loginresponse;
		}

		@Override
		protected void onPostExecute(String result) {
			// The fragment may have left the screen while the request ran. getActivity and
			// getResources would fail then, so the result is dropped.
			if (isAdded()) {
				if (result.equals("success")) {
					// UserFragment shows the stored name.
					globs.setUserName(username);
					// Entry 1 of nav_drawer_items is the title shown once logged in.
					getActivity()
							.setTitle(
									getResources().getStringArray(
											R.array.nav_drawer_items)[1]);
					FragmentTransaction transaction = getFragmentManager()
							.beginTransaction();
					// Off the back stack, so Back after logging in does not return to the login
					// form.
					transaction.replace(R.id.frame_container, new LoadingFragment());
					transaction.commit();
				} else {
					// Shows the server's message text, or an empty toast when no reply was parsed.
					Toast.makeText(mLinearLayout.getContext(), result, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
