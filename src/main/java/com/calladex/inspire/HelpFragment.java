/*
 * Shows one help page in a WebView. The page name given to the constructor is also stored in the
 * fragment arguments, so an instance rebuilt through the empty constructor reads it back in
 * onCreateView. The URL combines the help folder from Globals, the page name and the selected
 * device id.
 */
package com.calladex.inspire;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class HelpFragment extends Fragment {
    private WebView webView;
    Globals globs;
    View rootView;
    Button one;
    Button two;
    Button week;
    Button month;
    Button twomonth;
    Button threemonth;
    int selectedButton = 1;
    /**
     * Page name without extension. It is also kept in the arguments, which the framework gives
     * back when it recreates the fragment with the no-argument constructor.
     */
    String thePage;

    public HelpFragment() {
    }

    public HelpFragment(String pageToLoad) {
        thePage = pageToLoad;
        Bundle args = new Bundle();
        args.putString("page", pageToLoad);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments take precedence over the field. With neither set, thePage is null and string
        // concatenation puts "null" into the URL.
        if (getArguments() != null)
            thePage = getArguments().getString("page");
        globs = (Globals) getActivity().getApplication();
        rootView = inflater.inflate(R.layout.fragment_help, container, false);
        webView = (WebView) rootView.findViewById(R.id.helpView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("https://www.heatingapp.example/" + globs.getAppHelp() + "/" + thePage + ".php?os=android&unitid=" + globs.getSelectedDevice());
        return rootView;
    }


}
