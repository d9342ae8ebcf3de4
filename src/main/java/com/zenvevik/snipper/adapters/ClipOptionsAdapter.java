/*
 * Adapts a list of ClipOptionItem entries to rows that each show an icon and a caption in an
 * ImageTextButton.
 */
package com.zenvevik.snipper.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.views.ImageTextButton;

public class ClipOptionsAdapter extends ArrayAdapter<ClipOptionsAdapter.ClipOptionItem> {

	/**
	 * Immutable option entry holding an icon resource, caption text and a click listener.
	 */
	public static class ClipOptionItem {
		public final int mIconRes;
		public final String mCaption;
		public final View.OnClickListener mOnClickListener;

		public ClipOptionItem(final int iconRes, final String caption,
				final View.OnClickListener onClickListener) {
			mIconRes = iconRes;
			mCaption = caption;
			mOnClickListener = onClickListener;
		}
	}

	public ClipOptionsAdapter(final Context context) {
		// Resource id 0 is never inflated by the base class, since getView inflates its own
		// layout.
		super(context, 0);
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		final View view;
		if (convertView == null) {
			view = LayoutInflater.from(getContext()).inflate(
					R.layout.clip_option_item, null);
		} else {
			view = convertView;
		}

		// The cast requires the root of clip_option_item to be an ImageTextButton, and a recycled
		// view is assumed to come from that same layout.
		final ImageTextButton itemView = (ImageTextButton) view;
		final ClipOptionItem item = getItem(position);

		itemView.setImageResource(item.mIconRes);
		itemView.setText(item.mCaption);
		return itemView;
	}

}
