/*
 * Supplies autocomplete suggestions for stocks, showing each one as the symbol in bold black above
 * the company name. The full list is kept in stkList and the visible one in suggestionList.
 * getFilter narrows stkList by symbol prefix or name substring, and publishResults swaps in the
 * result as suggestionList. getCount, getItem and getView all read suggestionList, while the base
 * ArrayAdapter's own storage stays empty, so these overrides supply every row.
 */
package com.lornevex.watchlist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.lornevex.rtianalytics.R;
import com.lornevex.rtianalytics.data.model.StockListData;

import java.util.ArrayList;

public class SearchSuggestionAdapter extends ArrayAdapter<StockListData> implements Filterable {

    private final String TAG = "WatchlistActivity#####";

    private ArrayList<StockListData> stkList;
    private ArrayList<StockListData> suggestionList;
    private Context mContext;
    private int layoutResourceId; //List view cell resource id


    SearchSuggestionAdapter(Context context,
                                   int resource,
                                   ArrayList<StockListData> stkList) {

        // -1 is passed as the resource because getView inflates layoutResourceId itself.
        super(context, -1);
        mContext = context;
        this.stkList = stkList;
        // Both fields start as the same list, so every stock is shown before any filtering.
        this.suggestionList = stkList;
        this.layoutResourceId = resource;
    }

    @Override
    public View getView(int pos, View view, ViewGroup root) {
        View rowView = view;
        ViewHolder holder;

        if (rowView == null) {
            // The context must be an AddWatchlistActivity; any other context throws
            // ClassCastException here.
            LayoutInflater inflater = ((AddWatchlistActivity)mContext).getLayoutInflater();
            rowView  = inflater.inflate(layoutResourceId, null);

            //we have to create the view holder object to hold the resource ids
            holder = new ViewHolder();
            holder.stockTextView = rowView.findViewById(R.id.text_view_list_item);
            //store holder with view
            rowView.setTag(holder);
        }else {
            ////get the view holder object and get the resources from it.. faster
            holder = (ViewHolder)rowView.getTag();
        }

        //getting the stock
        StockListData currStock = suggestionList.get(pos);

        //filling data
        SpannableString sb = new SpannableString(currStock.getSymbol() + "\n" + currStock.getName());

        ForegroundColorSpan fcsBlack = new ForegroundColorSpan(Color.BLACK);
        // The span covers only the symbol. For "ABCD\nSome Co" that is positions 0 to 4, so the
        // name after the line break keeps the default style.
        sb.setSpan(fcsBlack, 0, currStock.getSymbol().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        StyleSpan boldSS = new StyleSpan(Typeface.BOLD);
        sb.setSpan(boldSS, 0, currStock.getSymbol().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        holder.stockTextView.setText(sb);

        return rowView;
    }

    //this class will hold the resources
    private static class ViewHolder {
        private TextView stockTextView;
    }

    @Override
    public int getCount() {
        return suggestionList.size();
    }

    @Override
    public StockListData getItem(int index) {
        return suggestionList.get(index);
    }



    @Override
    public Filter getFilter() {

        // A new Filter is created on each getFilter call.
        Filter myFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                // Null or empty input returns the whole stkList. Otherwise matching is
                // case-insensitive: the symbol must start with the text or the name must contain
                // it. For example, "ba" matches symbol "BANK" and name "Global Bay".
                if(constraint != null && constraint.length() > 0) {

                    String uConstraint = constraint.toString().toLowerCase();
                    ArrayList<StockListData> tempStk = new ArrayList<StockListData>();

                    for(StockListData str : stkList) {
                        String stockName = str.getSymbol();
                        String compName = str.getName();

                        if((stockName != null && stockName.toLowerCase().startsWith(uConstraint))
                                || (compName != null && compName.toLowerCase().contains(uConstraint)) ) {
                            tempStk.add(str);
                        }

                    }

                    filterResults.values = tempStk;
                    filterResults.count = tempStk.size();

                } else {
                    filterResults.values = stkList;
                    filterResults.count = stkList.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the visible list and redraws the dropdown. Null values leave the
                // previous suggestions in place.
                if(results.values !=null) {
                    suggestionList = (ArrayList<StockListData>) results.values;
                    notifyDataSetChanged();
                }
            }
        };

        return myFilter;
    }

}
