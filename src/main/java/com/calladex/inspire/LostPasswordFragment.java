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

		mLinearLayout = (LinearLayout)inflater.inflate(R.layout.fragment_login, container, false);
		((MainActivity) getActivity()).setTitle("Lost Password");

    	Button mButton = (Button) rootView.findViewById(R.id.listButton);
    	mButton.setText("Reset Password");
        mButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			//validation
    	    	unitData = globs.getDeviceData();
    	    	
    	    	
    	    	if(unitData.containsKey("lost-password-email")==false) {
    	    		Toast tmsg = Toast.makeText(mLinearLayout.getContext(),getResources().getString(R.string.register_not_a_valid_email), Toast.LENGTH_SHORT);
    				tmsg.show();
    	    	}else if(isValidEmail(unitData.get("lost-password-email"))==false) {
    	    		Toast tmsg = Toast.makeText(mLinearLayout.getContext(),getResources().getString(R.string.register_not_a_valid_email), Toast.LENGTH_SHORT);
    				tmsg.show();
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
                   RegisterTask mRegisterTask = new RegisterTask();
                   mRegisterTask.execute(globs.getServer() + "/api.php------" + data);
    	    	}
    		}
    	});
    	        
        pageItems = new ArrayList<NavDrawerItem>();
        
        pageItems.add(new NavDrawerItem(getResources().getString(R.string.register_username),"",true,4,901L));
        
        adapter = new NavDrawerListAdapter(getActivity(), pageItems);
        setListAdapter(adapter);

        return rootView;
    }
    
    
    public final static boolean isValidEmail(CharSequence target) {
	    if (TextUtils.isEmpty(target)) {
	        return false;
	    } else {
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}
    class RegisterTask extends AsyncTask<String, Void, String> {
        String loginresponse = "";
     	@Override
     	protected String doInBackground(String... urls) {
	    	for (final String url : urls) {
	            try
	            {
	            	SAXParserFactory saxPF = SAXParserFactory.newInstance();
	
	            	SAXParser saxP = saxPF.newSAXParser();
	
	            	DefaultHandler dH =  new DefaultHandler()
	            	{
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
	            					if(key) {
	            						key = false;
	            						globs.setKey(new String(ch, start, length));
	            						loginresponse = "success";
	            					}
	            					if(code) {
	            						code = false;
	            					}
	            					if(message) {
	            						message = false;
	            						loginresponse = new String(ch, start, length);
	            					}
	            				}
	
	            		@Override
	            		public void endElement(String uri , String localName, String qName)
	            				throws SAXException {			
	            		}
	            	};
	
	            	String urlList[] = url.split("------");
	            	URL mURL = new URL(urlList[0]);
	            	URLConnection mConn = mURL.openConnection(); 
	            	mConn.setDoOutput(true);
	            	String charset = "UTF-8";
	            	mConn.setRequestProperty("Accept-Charset", charset);
					mConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + charset);  
					OutputStreamWriter wr = new OutputStreamWriter(mConn.getOutputStream());
					wr.write(urlList[1]);
					wr.close();
	
	            	saxP.parse(mConn.getInputStream(), dH);  
	            }
	            catch (Exception e)
	            {  		
	            	e.printStackTrace();  
	            }  
	        }  
	  	return  loginresponse;
     	}
     	
     	@Override
        protected void onPostExecute(String record) {
     		if(LostPasswordFragment.this.isAdded()) {
     			if(record.equalsIgnoreCase("Success")) {
    				Toast tmsg = Toast.makeText(mLinearLayout.getContext(),"Please check email for further details", Toast.LENGTH_LONG);
            		tmsg.show();
            		getActivity().setTitle(getResources().getStringArray(R.array.nav_drawer_items)[1]);
            		//back to the login screen
            		FragmentManager fragmentManager = getFragmentManager();
            		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            		fragmentTransaction.replace(R.id.frame_container, new LoginFragment());
            		fragmentTransaction.commit();

        		}else {
            		Toast tmsg = Toast.makeText(mLinearLayout.getContext(),record, Toast.LENGTH_SHORT);
            		tmsg.show();
            	}	
     		}
     	}
     }

}
