/*
 * Serves search suggestions from a fixed set of items, matching titles by case-insensitive
 * substring once at least three characters are typed, and shows each match with a thumbnail. The
 * filter fills the visible list, and for each match that has no thumbnail yet it starts a lookup.
 * The lookup stores a placeholder bitmap and then the downloaded one in the shared item map, and
 * calls notifyDataSetChanged on the UI thread so rows redraw. When nothing matches, a single
 * made-up item titled with the "no content" string is shown.
 */
package pt.aldalor.ecc2019.main_menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import needle.Needle;

import pt.aldalor.backend.database.tables.Item;
import pt.aldalor.backend.database.tables.image.Image;
import pt.aldalor.ecc2019.App;
import pt.aldalor.ecc2019.R;
import pt.aldalor.ecc2019.Utils;

public class SearchAdapter extends BaseAdapter implements Filterable {

    private final Filter filter = new CustomFilter();
    /**
     * The rows now on screen: getCount, getItem and getView read it, and only publishResults
     * replaces its contents.
     */
    private final List<Item> searchSuggestions = new ArrayList<>();
    private final Context context;
    /**
     * Each known item mapped to its thumbnail, where null means no bitmap has been stored yet;
     * items equal by their equals and hashCode end up as one key.
     */
    private final HashMap<Item, Bitmap> items;

    public SearchAdapter(@NonNull Context context, @NonNull List<Item> list) {
        this.context = context;
        this.items = new HashMap<>();
        for (Item item : list) {
            this.items.put(item, null);
        }
    }


    /**
     * Returns null for a position at or past the end, which also covers an empty list, and it may
     * return the made-up "no content" item.
     */
    public Item getSelectedItem(int position) {
        if (!searchSuggestions.isEmpty()) {
            if (searchSuggestions.size() > position) {
                return searchSuggestions.get(position);
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return searchSuggestions.size();
    }

    @Override
    public String getItem(int position) {
        // An out-of-range position yields an empty string instead of throwing.
        if (position < searchSuggestions.size()) {
            return searchSuggestions.get(position).getTitle();
        }
        return "";
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row index, so it changes whenever the filter reorders or replaces
        // rows.
        return position;
    }

    @NonNull
    @Override
    public View getView(int i, @Nullable View view, @NonNull ViewGroup viewGroup) {
        // Reuses the recycled row if one is given; otherwise it inflates a new one without
        // attaching it to the parent.
        View newView = view;
        if (newView == null) {
            newView = LayoutInflater.from(context).inflate(R.layout.search_results_item,
                    viewGroup, false);
        }

        TextView tvItemName = newView.findViewById(R.id.itemName);
        tvItemName.setText(searchSuggestions.get(i).getTitle());

        // The "no content" placeholder entry is shown without an icon
        if (searchSuggestions.get(i).getTitle().equals(context.getResources().getString(R.string.no_content_available))) {
            newView.findViewById(R.id.itemIcon).setVisibility(View.GONE);
        } else {
            // The bitmap may still be null while a fetch is pending, leaving the icon blank until
            // a later notifyDataSetChanged redraws the row.
            newView.findViewById(R.id.itemIcon).setVisibility(View.VISIBLE);
            ((ImageView) newView.findViewById(R.id.itemIcon)).setImageBitmap(items.get(searchSuggestions.get(i)));
        }

        return newView;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public class CustomFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs off the main thread, so the matches go to a list of their own; publishResults
            // puts them in searchSuggestions on the main thread.
            List<Item> suggestions = new ArrayList<>();
            // A null constraint or one under three characters gives no rows: "ab" matches nothing,
            // while "abc" matches a title such as "Fabcon".
            if (items != null && constraint != null && constraint.length() >= 3) {
                for (Item item : items.keySet()) {
                    if (item.getTitle().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(item);
                        // Only matches without a stored bitmap start a fetch, so repeated
                        // filtering does not refetch images already loaded.
                        if (items.get(item) == null) {
                            fetchImageForItem(item);
                        }
                    }
                }
            }

            // The made-up item exists only in this result list, and getView recognises it by
            // comparing its title with the same string resource.
            if (constraint != null && constraint.length() >= 3 && suggestions.size() == 0) {
                Item item = new Item();
                item.setTitle(context.getResources().getString(R.string.no_content_available));
                suggestions.add(item);
            }

            FilterResults results = new FilterResults();
            results.values = suggestions;
            results.count = suggestions.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Because a nonempty query with no match still yields the "no content" row, a count of
            // 0 happens only for short or null queries, which invalidate the list.
            searchSuggestions.clear();
            searchSuggestions.addAll((List<Item>) filterResults.values);
            if (filterResults.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

    }

    @SuppressLint("StaticFieldLeak")
    private void fetchImageForItem(final Item item) {
        Needle.onMainThread().execute(new Runnable() {
            @Override
            public void run() {
                // The same pixel size is passed to Glide as both width and height.
                final int size = Utils.INSTANCE.dpToPx(100, context);
                try {
                    // If the item has no stored image, its map entry stays null and a later filter
                    // run will try again.
                    Image image = App.Companion.getInstance().getDatabase().lookupFirstImageFor(item);
                    if (image != null) {
                        String link = image.getSourceLink();
                        Bitmap placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.image_not_found);
                        // The placeholder goes in before the download, so the row shows it while
                        // loading; it is stored even when the link is null.
                        items.put(item, placeholder);
                        if (link != null) {
                            Glide.with(context)
                                    .asBitmap()
                                    .load(link)
                                    .apply(RequestOptions.overrideOf(size, size))
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                            // The loaded bitmap replaces the placeholder, and the
                                            // redraw is posted through the Activity, so context
                                            // must be an Activity.
                                            items.put(item, resource);
                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    notifyDataSetChanged();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                            super.onLoadFailed(errorDrawable);
                                            Bitmap placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.image_not_found);
                                            // On a failed load the item keeps the placeholder
                                            // bitmap, so it is not fetched again.
                                            items.put(item, placeholder);
                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    notifyDataSetChanged();
                                                }
                                            });
                                        }
                                    });
                        }
                    }
                } catch (SQLException e) {
                    // On a database error the entry keeps its previous value, so a null entry gets
                    // retried on the next match.
                    e.printStackTrace();
                }
            }
        });
    }
}
