/*
 * List adapter that shows each friend's email in a row inflated from the layout given at
 * construction, reusing recycled rows when they are offered. Each row is tagged with its
 * FriendInfo.
 */
package com.pelrivo.toyfimessaging;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelrivo.toyfi.R;
import com.pelrivo.toyfimessaging.friends.FriendInfo;

import java.util.List;

class FriendListAdapter extends ArrayAdapter<FriendInfo>
implements View.OnClickListener
{
	private int layoutId;

	//-------------------------------------------------------------
	public FriendListAdapter(Context context, int inLayoutId, List<FriendInfo> models) {
		super(context, inLayoutId, models);
		layoutId = inLayoutId;
	}

	//-------------------------------------------------------------
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if(null == view) {
			// Casts the context to Activity, so the adapter must be built with an Activity
			// context.
			LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
			view = inflater.inflate(layoutId, parent, false);
		}//if null == view

		FriendInfo item = getItem(position);
		TextView textEmail = (TextView)view.findViewById(R.id.textEmail);
		textEmail.setText(item.getEmail());

		// The tag lets a click handler read the FriendInfo back from the row view without a
		// position lookup.
		view.setTag(item);	// tag the row
		return view;
	}

	//-------------------------------------------------------------
	@Override
	public void onClick(View widget) {
	}// onClick
}// class FriendListAdapter
