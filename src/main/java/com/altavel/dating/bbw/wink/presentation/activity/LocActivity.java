/*
 * Lets the user pick a country, state and city, then hands the three choices back to the calling
 * screen. onCreate reads the incoming ids and a preference-mode flag from the launch intent and
 * stores them in the shared nodes. It then places a LocationListFragment in the frame. Code that
 * holds this activity reads and replaces the nodes through the getters and setters, and calls
 * returnResult to send them back as a RESULT_OK result. The nested LocationAdapter shows a list of
 * nodes, each with a first-letter header, and puts a check mark on the selected id.
 */
package com.altavel.dating.bbw.wink.presentation.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.model.LocationNode;
import com.altavel.dating.bbw.wink.presentation.activity.base.ToolbarActivity;
import com.altavel.dating.bbw.wink.fragment.LocationListFragment;

import java.util.ArrayList;
import java.util.List;

public class LocActivity extends ToolbarActivity {
	/**
	 * These start as empty nodes from the constructor and are swapped through the setters;
	 * returnResult sends whichever nodes are held at that moment.
	 */
	private LocationNode country, state, city;
	private boolean preferenceMode;

	private void initFragment() {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_in_left);
		fragmentTransaction.replace(R.id.activity_location_frame, new LocationListFragment());
		fragmentTransaction.commit();
	}

	/**
	 * The nodes are created here, before onCreate runs, so onCreate can write the incoming ids
	 * straight into them without null checks.
	 */
	public LocActivity() {
		country = new LocationNode();
		state = new LocationNode();
		city = new LocationNode();
		preferenceMode = false;
	}

	public LocationNode getCity() {
		return city;
	}

	public LocationNode getCountry() {
		return country;
	}

	public LocationNode getState() {
		return state;
	}

	public boolean isPreferenceMode() {
		return preferenceMode;
	}

	/**
	 * Packs the current nodes under the same three keys used for the incoming ids, so the caller
	 * reads results with the names it sent.
	 */
	public void returnResult() {
		Intent intent = new Intent();
		intent.putExtra("country", country);
		intent.putExtra("state", state);
		intent.putExtra("city", city);
		setResult(Activity.RESULT_OK, intent);
		finishActivity();
		applyTransitionPreset(3);
	}

	public void setCity(LocationNode city) {
		this.city = city;
	}

	public void setCountry(LocationNode country) {
		this.country = country;
	}

	public void setState(LocationNode state) {
		this.state = state;
	}

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.a_loc);

		Intent intent = getIntent();
		// A missing extra leaves the matching id null, and preferenceMode falls back to false.
		country.id = intent.getStringExtra("country");
		state.id = intent.getStringExtra("state");
		city.id = intent.getStringExtra("city");
		preferenceMode = intent.getBooleanExtra("preferenceMode", false);

		// Called last, after the ids and the mode have been filled from the intent.
		initFragment();
	}

	/**
	 * Caches a row's three child views so that recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		TextView capLetter;
		TextView label;
		ImageView checked;

		private ViewHolder() {
		}
	}

	public static class LocationAdapter extends BaseAdapter implements SectionIndexer {
		private Context context;
		private LayoutInflater inflater;
		private List<LocationNode> nodes = new ArrayList<>();
		/**
		 * Id of the node that gets the check icon; null marks no row.
		 */
		private String selectedId;

		public LocationAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Keeps the caller's list itself, not a copy, and does not notify the list view, so the
		 * caller refreshes it.
		 */
		public void setNodes(List<LocationNode> list) {
			nodes = list;
		}

		public void setSelectedId(String selectedId) {
			this.selectedId = selectedId;
		}

		@Override
		public int getCount() {
			return nodes.size();
		}

		@Override
		public Object getItem(int position) {
			return nodes.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so an id changes when the list is reordered.
			return position;
		}

		@Override
		public int getPositionForSection(int section) {
			// The section is compared as a character code against each name's uppercased first
			// letter; for example, section 'B' (66) returns the index of the first name starting
			// with b or B, and no match returns 0.
			for (int i = 0; i < getCount(); i++) {
				if (((LocationNode) getItem(i)).name.toUpperCase().charAt(0) == section) {
					return i;
				}
			}
			return 0;
		}
		
		@Override
		public Object[] getSections() {
			return null;
		}

		@Override
		public int getSectionForPosition(int arg0) {
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Only a fresh row is inflated and given a holder; a recycled row reuses the holder
			// stored in its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.l_loc_list_item, null);
				holder.label = (TextView) convertView.findViewById(R.id.location_node_label);
				holder.checked = (ImageView) convertView.findViewById(R.id.location_node_checked);
				holder.capLetter = (TextView) convertView.findViewById(R.id.location_node_cap_letter);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			LocationNode node = nodes.get(pos);
			// Row 0 always shows its letter. A later row shows one only when its raw first
			// character differs from the previous row's, so "Boston" after "Austin" shows "B" and
			// "Berlin" after "Boston" hides it.
			if (pos == 0) {
				holder.capLetter.setVisibility(View.VISIBLE);
				holder.capLetter.setText(node.name.substring(0, 1).toUpperCase());
			} else {
				char prevCap = nodes.get(pos - 1).name.charAt(0);
				if (node.name.charAt(0) == prevCap) {
					holder.capLetter.setVisibility(View.GONE);
				} else {
					holder.capLetter.setVisibility(View.VISIBLE);
					holder.capLetter.setText(node.name.substring(0, 1).toUpperCase());
				}
			}
			holder.label.setText(node.name);
			// A row is checked only when selectedId is set and equals the node's id; every other
			// row, recycled ones included, is reset to hidden.
			if (selectedId == null || !selectedId.equals(node.id)) {
				holder.checked.setVisibility(View.GONE);
			} else {
				holder.checked.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}
}
