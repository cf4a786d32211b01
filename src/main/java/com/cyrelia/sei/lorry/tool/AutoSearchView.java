/*
 * As text is typed, AutoCompleteTextView calls performFiltering, which starts an MKSearch POI
 * search in the city of the last location fix. The search listener answers later: it refills the
 * shared list, refreshes the adapter and opens or closes the drop-down. Because the adapter, its
 * filter and the click handler all read that one list, a row position indexes it directly. Picking
 * a row stores that PoiAddress. The search key or enter builds a fresh PoiAddress from the text
 * alone and starts NaviDetailActivity for a result.
 */
package com.cyrelia.sei.lorry.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.cyrelia.sei.lorry.MyApplication;
import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.bean.PoiAddress;
import com.cyrelia.sei.lorry.ui.NaviDetailActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Address field of the route screen. Typed text is searched in the current city and the places
 * found are offered in the drop-down; the picked one is kept as the field's PoiAddress. The search
 * key (or enter) opens NaviDetailActivity with the typed text and the city instead.
 */
public class AutoSearchView extends AutoCompleteTextView {

	/**
	 * Null until a row is picked or setPoiAddress is called; typing afterwards does not clear it.
	 */
	PoiAddress poiAddress;
	/**
	 * Created on the first search and reused for later ones.
	 */
	MKSearch search;
	List<PoiAddress> list = new ArrayList<PoiAddress>();
	AddrAdapter adapter = new AddrAdapter();

	public AutoSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAdapter(adapter);
		// Gives the keyboard a search action, which the editor listener below handles the same way
		// as enter.
		setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The text was already replaced with the place's address (convertResultToString).
				poiAddress = list.get(position);
			}
		});
		setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// event can be null when the action comes from the keyboard's action button, so it
				// is checked before its key code is read.
				boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
				// A hardware enter sends both a down and an up event; acting only on ACTION_DOWN
				// opens the detail screen once, while the return still reports both as handled.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| enter && event.getAction() == KeyEvent.ACTION_DOWN) {
					showDetail();
				}
				// Returning true consumes the action, so the default enter or search handling does
				// not also run.
				return actionId == EditorInfo.IME_ACTION_SEARCH || enter;
			}
		});
	}

	/** The place picked from the drop-down, or null. */
	public PoiAddress getPoiAddress() {
		return poiAddress;
	}

	public void setPoiAddress(PoiAddress poiAddress) {
		this.poiAddress = poiAddress;
	}

	static String currentCity() {
		BDLocation location = MyApplication.getLastKnownLocation();
		// Before the first fix this is null, and the search and the detail intent then get a null
		// city.
		return location == null ? null : location.getCity();
	}

	/** Searches the typed text in the current city; the answer fills the drop-down. */
	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		if (search == null) {
			search = new MKSearch();
		}
		// init runs before every search, binding the same listener to the application's map
		// manager.
		search.init(MyApplication.getInstance().getMapManager(), searchListener);
		// The results are not returned here; they arrive later in onGetPoiResult.
		search.poiSearchInCity(currentCity(), text.toString().trim());
	}

	void showDetail() {
		String text = getText().toString().trim();
		// Blank or whitespace-only text opens nothing.
		if (text.length() == 0) {
			return;
		}
		// Only address and city are set; latitude and longitude stay 0.0.
		PoiAddress addr = new PoiAddress();
		addr.setAddress(text);
		addr.setCity(currentCity());
		Intent intent = new Intent(getContext(), NaviDetailActivity.class);
		intent.putExtra("key_end_poiaddr", addr);
		// Request code 1: NaviInputActivity passes an OK result of it on to its own caller.
		((Activity) getContext()).startActivityForResult(intent, 1);
	}

	private final MKSearchListener searchListener = new MKSearchListener() {

		@Override
		public void onGetPoiResult(MKPoiResult res, int type, int error) {
			// The list is cleared first, so a failed search (error not 0 or no result) leaves it
			// empty and the drop-down closes.
			list.clear();
			if (error == 0 && res != null) {
				for (MKPoiInfo info : res.getAllPoi()) {
					PoiAddress item = new PoiAddress();
					item.setAddress(info.address);
					item.setCity(info.city);
					// setPoint converts microdegrees to degrees; district is never set here, so
					// the rows show only the city.
					item.setPoint(info.pt);
					list.add(item);
				}
			}
			adapter.notifyDataSetChanged();
			if (list.isEmpty()) {
				dismissDropDown();
			} else if (hasFocus() && getWindowToken() != null) {
				showDropDown();
			}
		}

		// The remaining callbacks are left empty; only POI results are used.
		@Override
		public void onGetPoiDetailSearchResult(int type, int error) {
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
		}

		@Override
		public void onGetAddrResult(MKAddrInfo res, int error) {
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult res, int error) {
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult res, int error) {
		}

		@Override
		public void onGetShareUrlResult(MKShareUrlResult res, int type, int error) {
		}
	};

	/**
	 * Drop-down rows (addr_list_item, as NaviInputActivity.AddrAdapter binds them) over the places
	 * the last search found. The search already matched the text, so its filter keeps them all.
	 */
	class AddrAdapter extends BaseAdapter implements Filterable {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids change whenever the list is refilled.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PoiAddress item = list.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.addr_list_item,
						null);
			}
			TextView cityTV = (TextView) convertView.findViewById(R.id.city);
			TextView keyTV = (TextView) convertView.findViewById(R.id.key);
			// With a null city the row shows nothing, even when a district is set; otherwise the
			// district is appended directly after the city with no separator.
			cityTV.setText(item.getCity() == null ? "" : item.getCity()
					+ (item.getDistrict() == null ? "" : item.getDistrict()));
			keyTV.setText(item.getAddress() == null ? "" : item.getAddress());
			return convertView;
		}

		@Override
		public Filter getFilter() {
			return new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					// Hands back the current list whatever the constraint, so every place from the
					// last search stays in the drop-down.
					results.values = list;
					results.count = list.size();
					return results;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					notifyDataSetChanged();
				}

				@Override
				public CharSequence convertResultToString(Object resultValue) {
					// This text replaces the field's content when a row is picked, so the field
					// then shows that place's address.
					return ((PoiAddress) resultValue).getAddress();
				}
			};
		}
	}
}
