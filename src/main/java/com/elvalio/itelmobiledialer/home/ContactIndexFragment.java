/*
 * Shows a strip of 27 labels, A to Z and then '#', and turns a touch or drag along it into a jump
 * in a contact list. onCreateView inflates the strip, and setupIndex splits the strip's measured
 * height into 27 equal bands held in a TreeMap. The touch listener maps the y position to a band,
 * the band to a letter, and the letter to a list position through the map passed to setIndexMap.
 * It scrolls the ListView given to setListView when there is one, and otherwise the RecyclerView
 * layout manager given to setLayoutManager, so one of the two must be set before a touch lands on
 * a letter that has a position.
 */
package com.elvalio.itelmobiledialer.home;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.util.IndexUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ContactIndexFragment extends Fragment {

    ListView indexList;
    ListView listView = null;
    LinearLayoutManager layoutManager = null;
    /**
     * Keys are the strip labels ("A".."Z", "#") and values are positions in the scrolled list; a
     * letter with no key makes the touch do nothing.
     */
    Map<String, Integer> indexMap = new HashMap<String, Integer>();
    /**
     * -1 means no band chosen yet, so the first hit always scrolls; after that, moving within the
     * same band does not scroll again.
     */
    int selectedIndex = -1;

    public ContactIndexFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.index_layout, container, false);

        indexList = (ListView) view.findViewById(R.id.lvIndex);

        setupIndex();

        return view;
    }

    /**
     * The RecyclerView must use a LinearLayoutManager, otherwise this cast throws
     * ClassCastException.
     */
    public final void setLayoutManager(RecyclerView recyclerView)
    {
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
    }

    private void setupIndex() {
        ContactIndexFragment.IndexAdapter adapter;
        adapter = new ContactIndexFragment.IndexAdapter(getContext());
        indexList.setAdapter(adapter);

        // The band map is built once from this height, so the bands follow the size the strip has
        // at this point.
        int height = IndexUtils.getListViewHeight(indexList);
        TreeMap<Double, Integer> positions = new TreeMap<>();
        fillIndexPositions(positions, height);

        indexList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                double position = event.getY();
                // Touches above the top or below the bottom edge are skipped, but they are still
                // consumed by the return below.
                if (position > 0 && position <= height) {
                    Integer subIndex = floorValue(positions, position);
                    if (subIndex != null) {
                        if (subIndex != selectedIndex) {
                            selectedIndex = subIndex;
                            // index 26 maps past 'Z' to '[', which stands for '#'
                            String index = Character.toString((char) (subIndex + 65));
                            if (index.equals("["))
                                index = "#";
                            Integer groupIndex = indexMap.get(index);
                            if (groupIndex != null) {
                                // A ListView set through setListView takes priority over the
                                // RecyclerView layout manager.
                                if (listView == null) {
                                    layoutManager.scrollToPosition(groupIndex);
                                } else {
                                    listView.setSelection(groupIndex);
                                }
                            }
                        }
                    }
                }

                // Returning true consumes every touch on the strip, so the strip's own ListView
                // never scrolls or registers item clicks.
                return true;
            }
        });
    }

    /**
     * A height of 540 gives 540 / 27 = 20 per band. Each band starts at a multiple of 20 and ends
     * with a null marker 0.1 below the next start, so y = 45 lands in band 2, "C".
     */
    private static void fillIndexPositions(TreeMap<Double, Integer> positions, int totalHeight) {
        int numberOfIndex = 27;
        int factor = 0;
        double newHeight = 0;
        double interval = (double) totalHeight / numberOfIndex;
        // Each pass adds a band start, mapped to its band number, and a null marker just before
        // the next start. With a height of 540 the keys are 0→0, 19.9→null, 20→1, 39.9→null, and
        // so on.
        while (newHeight <= totalHeight) {
            positions.put(newHeight, factor);
            newHeight += interval;
            positions.put(newHeight - 0.1, null);
            factor++;
        }
    }


    /**
     * Takes the greatest key at or below the touch point, and steps back one entry when that key
     * is a null marker. For example, y = 59.95 hits marker 59.9, and the lower entry 40 gives band
     * 2; y = 45 hits 40 directly. It returns null only when no key lies at or below the point.
     */
    private static <K, V> V floorValue(TreeMap<K, V> map, K key) {
        Map.Entry<K, V> entry = map.floorEntry(key);
        if (entry != null && entry.getValue() == null) {
            entry = map.lowerEntry(entry.getKey());
        }
        return entry != null ? entry.getValue() : null;
    }

    /**
     * Supplies the 27 fixed labels that fillIndexPositions divides the height among; the count of
     * 27 must stay the same in both places.
     */
    final class IndexAdapter extends BaseAdapter {

        private String[] letters = new String[27];

        LayoutInflater inflater;
        Context context;

        private IndexAdapter(Context context) {
            int letter = 65;
            for (int i = 0; i < 26; i++) {
                letters[i] = Character.toString((char) letter);
                letter++;
            }
            letters[26] = "#";
            this.context = context;
            // The context must be an Activity, otherwise this cast throws ClassCastException.
            this.inflater = ((Activity) context).getLayoutInflater();

        }

        @Override
        public int getCount() {
            return 27;
        }

        @Override
        public Object getItem(int position) {
            return letters[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final IndexViewHolder holder;
            // Rows are reused: a new row gets a holder stored in its tag, and a recycled row reads
            // that holder back instead of looking up the TextView again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.index_single_item, parent, false);
                holder = new IndexViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.tvPhoneBookIndex);
                convertView.setTag(holder);
            } else {
                holder = (IndexViewHolder) convertView.getTag();
            }
            holder.label.setText(letters[position]);
            return convertView;
        }

        final class IndexViewHolder {
            TextView label;
        }
    }

    public final void setIndexMap(Map<String, Integer>  indxMap)
    {
        indexMap = indxMap;
    }

    public final void setListView(ListView lv)
    {
        listView = lv;
    }


}
