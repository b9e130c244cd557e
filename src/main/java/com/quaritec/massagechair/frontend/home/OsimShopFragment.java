/*
 * Shop tab made of a WebView with JavaScript enabled, which opens the fixed shop URL when created
 * and handles link navigation itself.
 */
package com.quaritec.massagechair.frontend.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.quaritec.massagechair.R;

public class OsimShopFragment extends Fragment {

    private static final String URL = "https://www.chairshop.example/";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview_common, container, false);
        WebView wv = view.findViewById(R.id.webview);
        wv.getSettings().setJavaScriptEnabled(true);

        // Returning false from shouldOverrideUrlLoading lets the WebView handle the URL, so
        // clicked links stay inside this view rather than opening an external browser.
        wv.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
        wv.loadUrl(URL);

        return view;
    }
}
