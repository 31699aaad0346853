package app.settings2;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zentetor.monarch.app.Analytics;
import com.zentetor.monarch.content.AsyncHelpLoader;
import com.zentetor.monarch.ui.settings.SettingsActivity;
import com.zentetor.myflir.R;

import java.util.HashMap;
import java.util.List;

/**
 * Fragment that displays the list of Help topics loaded by {@link AsyncHelpLoader}.
 */
public class HelpFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<List<Pair<String, String>>> {

    /** Identifier of the loader that loads the topic list. */
    private static final int LOAD_TOPIC_LIST = 35;

    /** Tag for this class. */
    private static final String TAG = HelpFragment.class.getSimpleName();

    /** The view shown when the list is empty */
    private View emptyView;

    /** The layout used to hold the list of help topics. */
    private ViewGroup itemList;

    /** The view shown while the list is loading. */
    private View progressView;

    /** Adapter that builds the help topic views and handles clicks on them. */
    class HelpListAdapter extends BaseAdapter implements View.OnClickListener {

        private List<Pair<String, String>> items;

        HelpListAdapter(List<Pair<String, String>> list) {
            this.items = list;
        }

        @Override
        public Pair<String, String> getItem(int i) {
            return items.get(i);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View reuse, ViewGroup parent) {
            Pair<String, String> item = getItem(i);
            // A fresh row is inflated every time and "reuse" is ignored. The parent is null
            // because onLoadFinished adds the rows to itemList itself rather than to an
            // AdapterView.
            TextView view = (TextView) View.inflate(getActivity(), R.layout.list_item_help, null);
            view.setText(item.first);
            view.setOnClickListener(this);
            // The row position is stored as the tag, and onClick reads it back. Rows built
            // elsewhere without an Integer tag would fail the unboxing cast.
            view.setTag(i);
            return view;
        }

        @Override
        public void onClick(View v) {
            int tag = (Integer) v.getTag();
            final Pair<String, String> topic = getItem(tag);
            // In each pair, "first" is the title shown on the row and "second" is the topic
            // identifier. Analytics logs the identifier, not the title.
            openTopic(topic.second, topic.first);
            // Track the chosen help topic
            Analytics.logEvent("ChoseHelpTopic", new HashMap<String, String>() {{
                put("TopicName", topic.second);
                put("ScreenName", "HelpScreen");
            }});
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.ab_title_help);
        // The loader starts only after onViewCreated has looked up progressView, emptyView and
        // itemList, so onLoadFinished can use them.
        getLoaderManager().initLoader(LOAD_TOPIC_LIST, null, this);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Overridden to ensure that we are using a SettingsActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        // The check comes before super, so a wrong host fails at attach time rather than at the
        // first cast in openTopic.
        if (!(activity instanceof SettingsActivity)) {
            throw new ClassCastException("Parent Activity must be SettingsActivity!");
        }
        super.onAttach(activity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    /**
     * Open the given help topic.
     *
     * @param topic The help topic identifier.
     * @param title The title string to display while the topic is open.
     */
    void openTopic(String topic, String title) {
        ((SettingsActivity) getActivity()).showTopic(topic, title);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadFinished(Loader<List<Pair<String, String>>> loader,
            List<Pair<String, String>> items) {
        progressView.setVisibility(View.GONE);
        if (items.size() > 0) {
            emptyView.setVisibility(View.GONE);
            itemList.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            itemList.setVisibility(View.GONE);
        }
        // Old rows are cleared first, so a repeated delivery from the loader does not duplicate
        // the topics. An empty list leaves only the empty message visible.
        itemList.removeAllViews();

        BaseAdapter adapter = new HelpListAdapter(items);
        // The adapter serves only as a row factory. Rows go straight into a plain ViewGroup, so
        // all of them are built at once.
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, null);
            itemList.addView(view);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoaderReset(Loader<List<Pair<String, String>>> loader) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressView = view.findViewById(R.id.help_progress);
        emptyView = view.findViewById(R.id.help_textMessage);
        itemList = view.findViewById(R.id.help_itemList);
        // Track the loading of the help screen
        Analytics.logEvent("ScreenLoad", new HashMap<String, String>() {{
            put("Screen", "HelpScreen");
        }});
    }

    @Override
    public Loader<List<Pair<String, String>>> onCreateLoader(int id, Bundle args) {
        return new AsyncHelpLoader(getActivity());
    }
}
