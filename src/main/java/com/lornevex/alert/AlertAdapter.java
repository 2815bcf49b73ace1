/*
 * Backs an Android ListView of price alerts, binding each AlertRecord to a recycled row and
 * letting the user drag a row sideways. getView fills a ViewHolder and attaches a fresh
 * SwipeListener that moves the row's main view by changing its margins; the delete and edit images
 * report back to the hosting AlertActivity. The adapter keeps its own list reference, which
 * getCount, getView, getRecord, getCheckedRows and both click listeners all read, so replacing it
 * through setNewArrayList changes what every one of them sees.
 */
package com.lornevex.alert;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornevex.rtianalytics.R;

import java.text.NumberFormat;
import java.util.ArrayList;

public class AlertAdapter extends ArrayAdapter<AlertRecord> {
	
	/**
	 * Shared default-locale formatter for the limit values; being static, one instance serves
	 * every adapter.
	 */
	private final static NumberFormat nf = NumberFormat.getNumberInstance();
	/**
	 * Used to map a clicked image back to its row position and to stop the list from stealing
	 * horizontal drags.
	 */
	private ListView item_lv = null;
	
	/**
	 * Cast to AlertActivity by the click listeners, so the adapter only works when built with that
	 * activity as context.
	 */
	private Context ctx = null;
	
	private ArrayList<AlertRecord> items_arrList = null;
	
	AlertAdapter(final Context _context, final ArrayList<AlertRecord> _items, final ListView _lv) {
		super(_context, R.layout.alert_list, _items);

		ctx = _context;
		items_arrList = _items;
		item_lv = _lv;
	}

	/***
	 * returns checked checkboxes as delimited string
	 */
	String getCheckedRows() {	

		StringBuilder buff = new StringBuilder(); 
		String del = "'";	
		//assemble comma-delimited string
		for (int i = 0; i < items_arrList.size(); i++) {
			AlertRecord record = items_arrList.get(i);
			if ( record.getCBFlag() ) {
				buff.append(del);
				buff.append(record.getRecPos());
				del = "','";
			}
		}
		if ( buff.length() > 0 )
			buff.append("'");
		
		return buff.toString();
	}
	
	/**
	 * Swaps the list that all reads use; nothing here triggers a refresh, so the caller has to do
	 * that.
	 */
	void setNewArrayList(final ArrayList<AlertRecord> _record) {
		items_arrList = _record;
	}
	public AlertRecord getRecord(final int pos) {
		return items_arrList.get(pos);
	}

	@Override
	public int getCount(){
		return items_arrList.size();
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
    	View _view = convertView;
    	final AlertRecord record = items_arrList.get(position);

    	if (null == convertView) {
    		final LayoutInflater inflater = LayoutInflater.from(getContext());
    		_view = inflater.inflate(R.layout.alert_list, parent, false);
        	final ViewHolder newHolder = new ViewHolder();
        	newHolder.mainView = _view.findViewById(R.id.item_mainview);
        	newHolder.deleteView = _view.findViewById(R.id.item_deleteview);
        	newHolder.shareView = _view.findViewById(R.id.item_shareview);
            newHolder.delete_img = _view.findViewById(R.id.del_img);
            newHolder.editImage = _view.findViewById(R.id.edit_img);
            newHolder.delete_img.setOnClickListener(rmvStockImgListener);
            newHolder.editImage.setOnClickListener(editStockImgListener);
        	newHolder.symbolName = _view.findViewById(R.id.stockName);       	
        	newHolder.symbolText = _view.findViewById(R.id.codeTxt);
        	newHolder.lastPrice = _view.findViewById(R.id.lastPrice);
            newHolder.limitVal = _view.findViewById(R.id.limit_val);
            newHolder.limitInfo = _view.findViewById(R.id.limit_info);
            newHolder.updownInfo = _view.findViewById(R.id.updown_info);
            newHolder.notes_tv = _view.findViewById(R.id.notesTV);
            
            //tag each view with its record
            newHolder.mainView.setTag(record);
            newHolder.deleteView.setTag(record);
            newHolder.shareView.setTag(record);
            newHolder.delete_img.setTag(record);
            newHolder.editImage.setTag(record);
            newHolder.symbolName.setTag(record);
            newHolder.symbolText.setTag(record);
            newHolder.lastPrice.setTag(record);
            newHolder.limitVal.setTag(record);
            newHolder.limitInfo.setTag(record);
            newHolder.updownInfo.setTag(record);
            newHolder.notes_tv.setTag(record);
            
            _view.setTag(newHolder);
    	} else {
    		((ViewHolder)convertView.getTag()).mainView.setTag(record);
    		((ViewHolder)convertView.getTag()).deleteView.setTag(record);
    		((ViewHolder)convertView.getTag()).shareView.setTag(record);
    		((ViewHolder)convertView.getTag()).delete_img.setTag(record);
    		((ViewHolder)convertView.getTag()).editImage.setTag(record);
    		((ViewHolder)convertView.getTag()).symbolName.setTag(record);
    		((ViewHolder)convertView.getTag()).symbolText.setTag(record);
    		((ViewHolder)convertView.getTag()).lastPrice.setTag(record);
    		((ViewHolder)convertView.getTag()).limitVal.setTag(record);
    		((ViewHolder)convertView.getTag()).limitInfo.setTag(record);
    		((ViewHolder)convertView.getTag()).updownInfo.setTag(record);
    		((ViewHolder)convertView.getTag()).notes_tv.setTag(record);
         }
        
        // Upper and lower alerts write to the same three text views, so when both apply the lower
        // block runs second and its text replaces the upper one.
        if ( record != null ) {
        	final ViewHolder h = (ViewHolder) _view.getTag();
        	h.symbolName.setText(record.getName());
        	h.symbolText.setText(record.getSymbol());
        	h.lastPrice.setText(""+record.getLast());      	
        	h.notes_tv.setText(record.getNotes());
        	h.lastPrice.setTextColor(Color.parseColor(record.getIndicatorColor()));
        	
        	// Percentage wins over absolute change, which wins over a price level: an upper
        	// percent of 5 shows "5 %" with " Gain ", while only an upper limit of 1200 shows the
        	// formatted 1200 with "Move above".
        	if ( (record.getUpper() > 0) || 
        			(record.getUpperChg() > 0) ||   
        				(record.getUpperPct() > 0) ) {
        		
	        	final StringBuilder bufval = new StringBuilder();
	        	
	        	if ( record.getUpperPct() > 0) {        	
	        		bufval.append(nf.format(record.getUpperPct())).append(" %");
	        		h.updownInfo.setText(" Gain ");
	        		
	        	} else if ( record.getUpperChg() > 0) {
	        		bufval.append(nf.format(record.getUpperChg()));
	        		h.updownInfo.setText(" Gain ");
	        		
	        	} else {
	        		bufval.append(nf.format(record.getUpper()));
	        		h.updownInfo.setText("Move\nabove");
	        	}
	        	h.limitVal.setText(bufval);

	        	// Status 0 and 1 set both text and colours, and any other value, such as the
	        	// record default of -1, leaves limitInfo as it was.
	        	if ( record.getUpperStatus() == 0 ) {
		        	//never hit
	        		h.limitInfo.setText("Set on: " + record.getAlertDate());
		        	h.limitInfo.setTextColor(Color.parseColor("#000000"));
		        	h.limitInfo.setBackgroundColor(Color.parseColor("#FFFFFF"));
			    	
		    	} else if ( record.getUpperStatus() == 1 ) {
		    		//hit
			    	h.limitInfo.setText("Executed on: " + record.getAlertDate());
			    	h.limitInfo.setTextColor(Color.parseColor("#FFFFFF"));
			    	h.limitInfo.setBackgroundColor(Color.parseColor("#337DE6"));  	
			    }
	        }

	        //lower limit alert
	        if ( (record.getLower() > 0) || 
	        		((record.getLowerChg() < 0) ||  
        				(record.getLowerPct() < 0)) ) {
	        	
	        	final StringBuilder bufval = new StringBuilder();
	        	if ( record.getLowerPct() < 0) {        	
	        		bufval.append(nf.format(record.getLowerPct())).append(" %");
	        		h.updownInfo.setText(" Lose ");
	        		
	        	} else if ( record.getLowerChg() < 0) {
	        		bufval.append(nf.format(record.getLowerChg()));
	        		h.updownInfo.setText(" Lose ");
	        		
	        	}else {
	        		bufval.append(nf.format(record.getLower()));
	        		h.updownInfo.setText("Move\nbelow");
	        	}
	        	h.limitVal.setText(bufval);

	        	if ( record.getLowerStatus() == 0 ) {
		        	//never hit
	        		h.limitInfo.setText("Set on: " + record.getAlertDate());
		        	
		        	h.limitInfo.setTextColor(Color.parseColor("#000000"));
		        	h.limitInfo.setBackgroundColor(Color.parseColor("#FFFFFF"));
			    	
		    	} else if ( record.getLowerStatus() == 1 ) {
		    		//hit
			    	h.limitInfo.setText("Executed on: " + record.getAlertDate());
			    	h.limitInfo.setTextColor(Color.parseColor("#FFFFFF"));
			    	h.limitInfo.setBackgroundColor(Color.parseColor("#337DE6"));
			    	
			    }
	        }

        	// Resets both margins so a recycled row that was left dragged appears back in place;
        	// the cast requires mainView to sit inside a RelativeLayout.
        	RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) h.mainView.getLayoutParams();
        	layoutParam.rightMargin = 0;
        	layoutParam.leftMargin = 0;
        	h.mainView.setLayoutParams(layoutParam);
        	    	    		
        	// A new listener per bind ties the gesture to this row's holder and position.
        	_view.setOnTouchListener(new SwipeListener(h, position));
        }
        return _view;
    }	
    
    static class ViewHolder {
        LinearLayout mainView;
        RelativeLayout deleteView;
        RelativeLayout shareView;
        ImageView delete_img;
        ImageView editImage;
        TextView symbolName;
        TextView symbolText;
        TextView lastPrice;
        TextView limitVal;
        TextView limitInfo;
        TextView updownInfo;
        TextView notes_tv;
    }

    /**
     * Finds the row by asking the ListView for the position of the image's parent, then hands the
     * record's symbol and position to the activity to confirm the delete.
     */
    private final View.OnClickListener rmvStockImgListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	final View vwParentRow = (View)view.getParent();
        	final int whichItemAt = item_lv.getPositionForView(vwParentRow);
        	((AlertActivity)ctx).doConfirmDelete(items_arrList.get(whichItemAt).getSymbol(),
        			items_arrList.get(whichItemAt).getRecPos());
        }
    };

    private final View.OnClickListener editStockImgListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

        	final View vwParentRow = (View)view.getParent();
        	final int whichItemAt = item_lv.getPositionForView(vwParentRow);
        	
        	// Sends the upper limit, falling back to the lower limit only when the upper is
        	// exactly 0.
        	int up_val = items_arrList.get(whichItemAt).getUpper();
        	if ( up_val == 0 )
        		up_val = items_arrList.get(whichItemAt).getLower();
        	
        	((AlertActivity)ctx).doEditAlert(items_arrList.get(whichItemAt).getSymbol(),
        			items_arrList.get(whichItemAt).getLast(),
        				up_val,
        					items_arrList.get(whichItemAt).getRecPos(),
        										items_arrList.get(whichItemAt).getNotes());
        }
    };
    
    /**
     * Tracks one horizontal drag on a row; downX is set on ACTION_DOWN and read by the later move
     * and up events.
     */
    public class SwipeListener implements View.OnTouchListener {

        /**
         * Distance in pixels a release must pass to leave the row open, and also how far the row
         * stays shifted.
         */
        private static final int MIN_DISTANCE = 350;
        private static final int MIN_LOCK_DISTANCE = 30; // disallow motion intercept
        /**
         * Set once the list has been told not to intercept, so that request is made only once per
         * drag.
         */
        private ViewHolder holder = null;
        private int position = -1;
        private float downX;
        private boolean motionInterceptDisallowed = false;

        SwipeListener ( final ViewHolder _holder, final int pos) {
            holder = _holder;
            position = pos;
        }
        
        @Override
        public boolean onTouch(final View view, final MotionEvent event) {
        	
        	// On ACTION_MOVE deltaX is downX minus the current x, but on ACTION_UP it is the
        	// current x minus downX, so the two signs are opposite.
        	float deltaX = 0;
            switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            	downX = event.getX();
	            	return true;
	            
	            case MotionEvent.ACTION_UP:
	            	deltaX = event.getX() - downX;
	                // A finger down at 100 and up at 500 gives 400, which is past 350, so the row
	                // stays shifted right by 350; up at 300 gives 200, which is too short, so the
	                // row springs back to 0.
	                if (Math.abs(deltaX) > MIN_DISTANCE) {
	                	// left or right
	                	if (deltaX > 0) {
	               			// swipe RIGHT
	                		Log.d("AlertActivity#", "green delete shown");
	                		swipeTo(MIN_DISTANCE);
	                	}
	                	else if (deltaX < 0) {
	                		// swipe LEFT
	                		Log.d("AlertActivity#", "yellow delete shown");
	                		swipeTo(-MIN_DISTANCE);
	                	}
	                } else {
	                    swipeTo(0);
	                }
	                
	                // allow scrollbar to intercept touch events again after releasing finger
	                if (item_lv != null) {
	                	item_lv.requestDisallowInterceptTouchEvent(false);
	                	motionInterceptDisallowed = false;
	                }
	                return true;
	                
	            case MotionEvent.ACTION_MOVE:
	            	// Positive while the finger moves left of where it went down.
	            	deltaX = downX - event.getX();
	            	
	                // After more than 30 pixels of horizontal travel the list is told not to
	                // intercept, so a sideways drag is not taken over by vertical scrolling.
	                if (Math.abs(deltaX) > MIN_LOCK_DISTANCE && item_lv != null && !motionInterceptDisallowed) {
	                	item_lv.requestDisallowInterceptTouchEvent(true);
	                	// will cause the parent views to not intercept touch events in scrollbar
	                	motionInterceptDisallowed = true;
	                }
	                
	                if (deltaX > 0)
	                	holder.deleteView.setVisibility(View.GONE);
	                else
	                	holder.deleteView.setVisibility(View.VISIBLE);
		            
	                // Negating deltaX makes the main view follow the finger, so a drag 50 pixels
	                // to the left sets a left margin of -50.
	                swipeTo(-(int)deltaX); // MOVE
	            	
	            	return true;
	            	
	            // Returns false, unlike the other handled actions, after restoring interception
	            // and snapping the row back.
	            case MotionEvent.ACTION_CANCEL:
	            	Log.d("AlertActivity#", "ACTION_CANCEL");
	            	
	            	// allow scrollbar to intercept touch events again after releasing finger
	            	if (item_lv !=null) {
	            		item_lv.requestDisallowInterceptTouchEvent(false);
	            		motionInterceptDisallowed = false;
	            	}
	            	swipeTo(0);
	            	return false;
	            	
            }
            return true;
        }
        
        /**
         * @param where left margin to apply
         */
        private void swipeTo(final int where) {

        	RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) holder.mainView.getLayoutParams();
	        layoutParam.rightMargin = -where;
	        layoutParam.leftMargin = where;
	        holder.mainView.setLayoutParams(layoutParam);
        }

        /**
         * Removes the item at the bound position through ArrayAdapter and asks the list to redraw.
         */
        private void swipeRemove() {  
        	remove(getItem(position));	        
	        notifyDataSetChanged();	
        }
    }  
}
