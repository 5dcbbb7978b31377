/*
 * Shows saved photos in a horizontal gallery. reloadImages loads them off the main thread with an
 * AsyncTask and swaps them into the inner adapter. The selected photo's last-modified time is
 * formatted by Constants.formatDateGallery into a colon-separated string, and its four parts fill
 * the bottom date views that setupAds creates. A click records curSelectedImagePos and notifies
 * OnImageSelectedListener; the host then uses getCurrentPhoto, hasNextImage and
 * hideGallery/showGallery to page through photos. Bitmaps are recycled before each reload and on
 * destroy.
 */
package org.brivinia.android.tools.vintagecam.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qriously.client.android.html.QriouslyView;

import java.util.ArrayList;
import java.util.Vector;

import org.brivinia.android.tools.vintagecam.model.Constants;
import org.brivinia.android.tools.vintagecam.model.Photo;
import org.brivinia.android.tools.vintagecam.payed.R;

public class GalleryFragment extends Fragment implements AdapterView.OnItemClickListener
{

	private static final String LOG_TAG = "GALLERYFRAGMENT";


	private Handler handler;


	/**
	 * Captured in onCreate; the loader reads it for storage access and strings, and the
	 * first-start dialog is built on it.
	 */
	private Activity ctx;

	private RelativeLayout fragmentView;
	private Gallery gallery;

	private ProgressBar waiting;
	private TextView errorText;

	private ImageAdapter adapter;
	private QriouslyView qriouslyViewHtml;

	private LinearLayout adLayout;

	/**
	 * -1 means no photo has been clicked yet; getCurrentPhoto then throws, because the adapter's
	 * elementAt rejects -1.
	 */
	private int curSelectedImagePos = -1;

	private ArrayList<String> emailsChoosen = null;


	private Animation pushTopIn;
	private Animation pushTopOut;

	private boolean tabletLayout = false;






	/**
	 * ctx must be set before onCreateView, because reloadImages' task uses it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.ctx = getActivity();
		this.handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		this.fragmentView = (RelativeLayout)inflater.inflate(R.layout.gallery, null);
		this.gallery = (Gallery)fragmentView.findViewById(R.id.gallery_image_holder);
		this.gallery.setOnItemClickListener(this);
		this.waiting = (ProgressBar)fragmentView.findViewById(R.id.gallery_waiting);
		this.errorText = (TextView)fragmentView.findViewById(R.id.gallery_error_text);
		
		
		
		// onPostExecute runs later on the main thread, after this method returns, so setupAds
		// below has already created the date views by then.
		reloadImages();
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{

			}

			@Override
			public void onItemSelected(AdapterView<?> arg0, View view, int pos, long id)
			{
				if(bottomPayedDay != null) {

					String tmp;

					// A last-modified time of 0 is replaced by the current time before formatting.
					if(adapter.getItem(gallery.getSelectedItemPosition()).getLastModified() != 0) {
						tmp = Constants.formatDateGallery(adapter.getItem(gallery.getSelectedItemPosition()).getLastModified());
					} else {
						tmp = Constants.formatDateGallery(System.currentTimeMillis());
					}
					
					
					if(tmp != null) {
						// The formatter's result is split on ":" and must have at least four
						// parts, or the indexing throws; for "a:b:c:d", "a" fills the day string,
						// "b" the day, "c" the month and "d" the year.
						String[] dateParts = tmp.split(":");
						bottomPayedString.setText(dateParts[0]);
						bottomPayedDay.setText(dateParts[1]);
						bottomPayedMonth.setText(dateParts[2]);
						bottomPayedYear.setText(dateParts[3]);

					}
				}
			}

		});


		setupAds();

		return this.fragmentView;

	}



	/**
	 * The dialog cannot be cancelled, and the first-start flag is cleared only when "ok" is
	 * pressed.
	 */
	public void showPopupIfFirstStart()
	{
		if(Constants.isFirstStart(ctx))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(R.string.first_start_title);
			builder.setCancelable(false);
			builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Constants.setFirstStart(ctx, false);
				}
			});
			builder.setMessage(R.string.first_start_text);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

	}


	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onDestroy() {
		if(adapter != null) {
			adapter.releaseBitmaps();
		}
		// Only a request to the VM after the bitmaps were recycled; collection is not guaranteed.
		System.gc();
		super.onDestroy();
	}








	/**
	 * Must run after onCreateView, because it uses the progress bar and gallery. Releasing first
	 * empties the adapter, so the gallery shows nothing while loading.
	 */
	public void reloadImages()
	{
		waiting.setVisibility(View.VISIBLE);
		if(adapter != null)  {
			adapter.releaseBitmaps();
		}

		final AsyncTask<Integer, Integer, Vector<Photo>> task = new AsyncTask<Integer, Integer, Vector<Photo>>()
		{
			// Set when the storage read throws; a null result is treated as the same error.
			private boolean error = false;

			@Override
			protected Vector<Photo> doInBackground(Integer... params)
			{
				Vector<Photo> fromStorage = null;
				try {
					fromStorage = Constants.getFromStorage(ctx);		
				} catch (Exception e) {
					error = true;
				}

				return fromStorage;

			}

			@Override
			protected void onPostExecute(Vector<Photo> images)
			{
				if(images == null || error)
				{
					errorText.setText(ctx.getString(R.string.sd_card_error));
					errorText.setVisibility(View.VISIBLE);
				}
				else
				{
					if(images.size() == 0)
					{
						errorText.setText(ctx.getString(R.string.no_pics_error));
						errorText.setVisibility(View.VISIBLE);
					}
					else
					{
						errorText.setVisibility(View.GONE);
						// The first load creates the adapter; later loads copy into the existing
						// one, so the gallery keeps one adapter instance.
						if(adapter == null)
						{
							adapter = new ImageAdapter(ctx, images);
							gallery.setAdapter(adapter);
						} else
						{
							adapter.setImages(images);
							adapter.notifyDataSetChanged();
						}
						

						gallery.setEnabled(true);
						gallery.setSelection(0);
						if(bottomPayedDay != null) {

							// Unlike the selection listener, this passes lastModified through even
							// when it is 0.
							String tmp = Constants.formatDateGallery(adapter.getItem(gallery.getSelectedItemPosition()).getLastModified());

							String[] dateParts = tmp.split(":");
							bottomPayedString.setText(dateParts[0]);
							bottomPayedDay.setText(dateParts[1]);
							bottomPayedMonth.setText(dateParts[2]);
							bottomPayedYear.setText(dateParts[3]);
						}
					}
				}
				// Reached on every branch, so the spinner hides whether the load failed, was empty
				// or succeeded.
				waiting.setVisibility(View.GONE);
			}
		};
		task.execute();
	}


	public class ImageAdapter extends BaseAdapter
	{
		private Context mContext;
		private Vector<Photo> images;

		public ImageAdapter(Context context, Vector<Photo> images)
		{
			mContext = context;
			this.images = images;
		}


		public class ViewHolder
		{
			public ImageView image;
		}

		/**
		 * Recycles every photo bitmap and empties the vector in place, so getCount drops to 0
		 * until new images arrive.
		 */
		private void releaseBitmaps()
		{
			if(images != null)
			{
				for(Photo photo : images)
				{
					photo.recycleBitmap();
				}
				images.removeAllElements();
				this.notifyDataSetChanged();
				System.gc();
			}
		}

		/**
		 * After releaseBitmaps empties the current vector, the new photos are copied into it, so
		 * this.images stays the same Vector object.
		 */
		public void setImages(Vector<Photo> images)
		{
			releaseBitmaps();
			if(this.images == null) {
				this.images = images;
			} else {	
				this.images.removeAllElements();
				this.images.addAll(images);
			}
		}

		@Override
		public int getCount()
		{
			return images.size();
		}

		@Override
		public Photo getItem(int position)
		{
			return images.elementAt(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			ViewHolder holder;
			if(view == null)
			{
				view = LayoutInflater.from(mContext).inflate(R.layout.gallery_photo_item, null);
				holder = new ViewHolder();
				holder.image  = (ImageView)view.findViewById(R.id.gallery_image_item_image);
				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)view.getTag();
			}

			// Preview bitmaps must still be alive here; getView after releaseBitmaps cannot reach
			// them, because the vector is emptied.
			Bitmap img = images.elementAt(position).getPreview();

			// portrait previews get a padding
			if(img.getWidth() < img.getHeight()) {
				holder.image.setPadding(10, 10, 10, 10);
			} else {
				// Reset is needed because a recycled view may still carry the padding of a
				// portrait preview.
				holder.image.setPadding(0, 0, 0, 0);
			}

			holder.image.setImageBitmap(img);

			return view;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
	{
		curSelectedImagePos = pos;
		// The last item only notifies if it has a path; with 5 items, clicking position 4 with a
		// null path just records the position. The listener gets the gallery's selected view, not
		// the clicked one.
		if (pos != adapter.getCount() - 1 || adapter.getItem(pos).getPath() != null) {
			if(this.onImageSelectedListener != null) {
				onImageSelectedListener.onImageSelected(this.adapter.getItem(pos),gallery.getSelectedView());
			}

		}	
	}


	public void setupAds() {
		if(adLayout == null) {
			setupBottomInfo();
		}
	}



	private TextView bottomPayedYear;
	private TextView bottomPayedMonth;

	private TextView bottomPayedDay;
	private TextView bottomPayedString;
	private void setupBottomInfo() {
		LinearLayout adLayout = (LinearLayout)this.fragmentView.findViewById(R.id.ad_holder);
		adLayout.setBackgroundColor(Color.BLACK);
		LinearLayout ll = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.gallery_bottom_payed, null);


		bottomPayedYear = (TextView)ll.findViewById(R.id.gallery_bottom_payed_year);
		bottomPayedMonth = (TextView)ll.findViewById(R.id.gallery_bottom_payed_month);
		bottomPayedDay = (TextView)ll.findViewById(R.id.gallery_bottom_payed_day);
		bottomPayedString = (TextView)ll.findViewById(R.id.gallery_bottom_payed_day_string);

		// Clearing first means repeated calls leave a single bottom layout.
		adLayout.removeAllViews();

		adLayout.addView(ll);
	}





	public void setEmailsChoosen(ArrayList<String> emails) {
		this.emailsChoosen = emails;
	}

	private OnImageSelectedListener onImageSelectedListener;
	public static interface OnImageSelectedListener {
		void onImageSelected(Photo photo, View view);
	}


	public void setOnImageSelectedListener(OnImageSelectedListener onImageSelectedListener) {
		this.onImageSelectedListener = onImageSelectedListener;
	}


	public void hideGallery()
	{
		gallery.setVisibility(View.GONE);
		// Restores the gallery to the last recorded position without animation while it is hidden.
		gallery.setSelection(curSelectedImagePos, false);
	}


	public void showGallery()
	{
		gallery.setVisibility(View.VISIBLE);
	}


	/**
	 * Returns the last clicked photo, or the one set through setCurrentImagePos.
	 */
	public Photo getCurrentPhoto() {
		return adapter.getItem(this.curSelectedImagePos);

	}

	/**
	 * Changes only the recorded index; the gallery follows it on the next hideGallery.
	 */
	public void setCurrentImagePos(int pos) {
		this.curSelectedImagePos = pos;

	}


	public int getCurrentImagePos() {
		return curSelectedImagePos;
	}





	public void invalidateGallery() {
		gallery.invalidate();

	}


	/**
	 * 
	 * @param direction -1/+1 
	 * @return whether an image exists in that direction, the last item not counted
	 */
	public boolean hasNextImage(int direction) {
		// With 5 items and position 2, +1 gives 3 < 4, which is true; from position 3, +1 gives 4
		// >= 4, which is false; from position 0, -1 gives false.
		return ((curSelectedImagePos+direction < 0) || (curSelectedImagePos + direction >= adapter.getCount()-1) ? false : true);
	}


	@Override
	public void onDestroyView()
	{
		// Called before super so the ad views are torn down while this fragment's views still
		// exist.
		Constants.onDestroyAdViews();

		super.onDestroyView();
	}






}
