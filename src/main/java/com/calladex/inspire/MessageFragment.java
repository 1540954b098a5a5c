/*
 * Shows a server-hosted messages page for the selected device in a WebView with JavaScript
 * enabled. The page URL is built from the server, selected device and key stored on the shared
 * Globals object. Links open inside the same WebView. When the page calls JavaScript confirm(), a
 * native "Delete Message" dialog answers it: OK confirms, while Cancel or dismissing the dialog
 * cancels.
 */
package com.calladex.inspire;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class MessageFragment extends Fragment
{
	private WebView webView;
	
	Globals globs;
	int selectedButton = 1;
	String thePage;
	Button one, two, week, month, twomonth, threemonth;
	View rootView;
	
    public MessageFragment() {}
    public MessageFragment( String startPage) {
    	thePage = startPage;
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		globs = ((Globals) (getActivity().getApplication()));
		
		rootView = inflater.inflate(R.layout.fragment_help, container, false);

		webView = (WebView) rootView.findViewById(R.id.helpView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
    	    @Override
    	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	    	view.loadUrl(url);
    	        return false;
    	    }
    	});
		
		webView.setWebChromeClient(new WebChromeClient(){ 
	        @Override
	        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
	            new AlertDialog.Builder(rootView.getContext())
	            .setTitle("Delete Message")
	            .setMessage(message)
	            .setPositiveButton(android.R.string.ok,
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        result.confirm();
	                    }
	             })
	            .setNegativeButton(android.R.string.cancel,
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        result.cancel();
	                    }
	              })
	            .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                    @Override
	                    public void onCancel(DialogInterface dialog) {
	                        result.cancel();
	                    }
	              })
	            .create()
	            .show();
	            return true;
	        }
	    });
		
		webView.loadUrl(globs.getServer()+"/messages.php?os=android&unitid="+globs.getSelectedDevice()+"&apikey=android&key="+globs.getKey());
		
		return rootView;
	}
  
}
