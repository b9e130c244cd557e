/*
 * Terms-of-use tab that loads a bundled HTML asset into a WebView, choosing the file by the
 * current app language code.
 */
package com.quaritec.massagechair.frontend.home;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.util.AppLanguage;

public class TermsOfUseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_terms_of_use, container, false);
        WebView wv = view.findViewById(R.id.webview);
        // Only the simplified and traditional Chinese codes have their own page, and every other
        // code, including unknown ones, gets the English page.
        switch (AppLanguage.getLanguageCode()) {
            case AppLanguage.CHINESE_SIMPLIFIED_CODE:
                wv.loadUrl("file:///android_asset/html/term_n_conditions_sc.html");
                break;
            case AppLanguage.CHINESE_TRADITIONAL_CODE:
                wv.loadUrl("file:///android_asset/html/term_n_conditions_tc.html");
                break;
            default: //en
                wv.loadUrl("file:///android_asset/html/term_n_conditions_en.html");
                break;
        }
        // A transparent background lets the layout behind the WebView show through the page.
        wv.setBackgroundColor(Color.TRANSPARENT);

        return view;
    }
}
