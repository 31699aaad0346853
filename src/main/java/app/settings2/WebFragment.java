package app.settings2;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.zentetor.myflir.R;

/**
 * Fragment to display a web page in a WebView.
 */
public class WebFragment extends Fragment {

    /** Bundle argument key for the url. */
    private static final String ARG_URL = "arg_url";

    /** Bundle argument key for the zoom. */
    private static final String ARG_ZOOM = "arg_zoom";

    /** Bundle argument key for the title. */
    private static final String ARG_TITLE = "arg_title";

    /** The view that is shown when the web request fails. */
    private View emptyView;

    /** Handles web view events. */
    private final WebViewClient client = new WebViewClient() {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            // This is the older callback. Both overloads swap the page for the empty view.
            super.onReceivedError(view, errorCode, description, failingUrl);
            view.setVisibility(View.GONE);
            // emptyView is assigned in onViewCreated, and the URL loads only in onActivityCreated,
            // so the field is set before any callback fires.
            emptyView.setVisibility(View.VISIBLE);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view,
                WebResourceRequest request, WebResourceError error) {
            // On API 23 and later this fires for failed subresources as well as the main page; only
            // a failed main page hides the page.
            if (request.isForMainFrame()) {
                view.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        /*
         * HTTP and HTTPS links are opened in an external application.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
            // Returning true keeps http and https links out of this WebView and hands them to an
            // external app. Other schemes return false and load in place. startActivity throws
            // ActivityNotFoundException if no app can open the link.
            if(request != null && (request.getUrl().toString().startsWith("http://") || request.getUrl().toString().startsWith("https://"))) {
                Intent i = new Intent(Intent.ACTION_VIEW, request.getUrl());
                view.getContext().startActivity(i);
                return true;
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            if(url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(i);
                return true;
            }
            return false;
        }
    };

    /** The web view used to display the web page. */
    private WebView webView;

    /**
     * Create a new WebFragment instance with default zoom (75%).
     *
     * @param url   The URL to display in the WebView.
     * @param title The title to give to the Activity. If null, the Activity title will remain
     *              unchanged.
     * @return An instance of {@link app.settings2.WebFragment}
     */
    public static WebFragment newInstance(String url, String title) {
        // The zoom value is a text-zoom percentage, so 75 renders text at three quarters of normal
        // size.
        return newInstanceWithZoom(url, title, 75);
    }

    public static WebFragment newInstanceWithZoom(String url, String title, int textZoom) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putInt(ARG_ZOOM, textZoom);
        // When the title is omitted, getString returns null in onActivityCreated and the activity
        // title is left unchanged.
        if (title != null) {
            args.putString(ARG_TITLE, title);
        }
        WebFragment fragment = new WebFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String title = getArguments().getString(ARG_TITLE);
        if (title != null) {
            getActivity().setTitle(title);
        }
        // The URL loads only after onViewCreated has configured the view and attached the client.
        webView.loadUrl(getArguments().getString(ARG_URL));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Because the parent is null, layout params on the XML root are ignored.
        return inflater.inflate(R.layout.fragment_web, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(false);
        // getInt returns 0 if the key is missing. Only the factory methods guarantee that it is
        // set.
        webView.getSettings().setTextZoom(getArguments().getInt(ARG_ZOOM));
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(client);
        webView.setBackgroundColor(Color.BLACK);
        emptyView = view.findViewById(android.R.id.empty);
    }
}
