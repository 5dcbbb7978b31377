/*
 * Builds a horizontally scrolling shelf of six cameras, each with a front bitmap, a label, an
 * about image, an explanation string and a stored count of pictures taken. onCreateView builds the
 * camera list and hands it to the inner adapter. The adapter wires each item's "use" button to the
 * fragment's onClick and its "about" button to aboutListener. Both handlers act on the gallery's
 * selected position, not on the item whose button was pressed. The bottom counter text exists only
 * after setupAds has run, and onDestroy recycles the camera bitmaps the adapter holds.
 */
package org.brivinia.android.tools.vintagecam.fragments;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qriously.client.android.html.QriouslyView;

import java.util.Vector;

import org.brivinia.android.tools.vintagecam.BaseAnimationListener;
import org.brivinia.android.tools.vintagecam.model.Camera;
import org.brivinia.android.tools.vintagecam.model.Constants;
import org.brivinia.android.tools.vintagecam.model.Storage;
import org.brivinia.android.tools.vintagecam.model.effect.BaerblEffect;
import org.brivinia.android.tools.vintagecam.model.effect.Effect;
import org.brivinia.android.tools.vintagecam.model.effect.FudgeEffect;
import org.brivinia.android.tools.vintagecam.model.effect.HipsterokuEffect;
import org.brivinia.android.tools.vintagecam.model.effect.PinholeEffect;
import org.brivinia.android.tools.vintagecam.model.effect.WostokEffect;
import org.brivinia.android.tools.vintagecam.model.effect.ZolaroidEffect;
import org.brivinia.android.tools.vintagecam.payed.R;

public class CameraShelfFragment extends Fragment implements View.OnClickListener
{

	/**
	 * Tag passed to Constants.log by the selection handler.
	 */
	private static final String LOG_TAG = "SHELFACT";
	private RelativeLayout contentView;
	private Gallery gallery;
	/**
	 * Stays null until setCameraChangedListener is called; onClick then sends no notification.
	 */
	private CameraChangedListener listener;
	private ImageAdapter adapter;
	private LinearLayout adLayout;

	private QriouslyView qriouslyViewHtml;

	private Handler handler;

	public void setCameraChangedListener(CameraChangedListener cameraChangedListener)
	{
		this.listener = cameraChangedListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.handler = new Handler();
		// No parent is passed to inflate, so the root's layout params from the XML are not applied
		// against the container.
		this.contentView = (RelativeLayout)inflater.inflate(R.layout.camera_shelf, null);
		this.gallery = (Gallery)contentView.findViewById(R.id.gallery_image_holder);

		Vector<Camera> cams = new Vector<Camera>();

		// Each front bitmap is decoded here and stays in memory until onDestroy calls
		// adapter.recycleImages.
		Camera baerbl = new Camera(BaerblEffect.getLabelResId(), BitmapFactory.decodeResource(getResources(), BaerblEffect.getCameraFrontRessource()), Effect.BAERBL_CAMERA, R.drawable.baerbl_about_image);
		baerbl.setBottomTextResId(R.string.shelf_baerbl_bottom_explanation);
		// The count comes from the Storage singleton, keyed by the camera's effect id.
		baerbl.setPicsTaken(Storage.getInstance(getActivity().getApplicationContext()).getPicsTakenWith(Effect.BAERBL_CAMERA));
		cams.add(baerbl);

		Camera wostok = new Camera(WostokEffect.getLabelResId(), BitmapFactory.decodeResource(getResources(), WostokEffect.getCameraFrontRessource()), Effect.WOSTOK_CAMERA, R.drawable.wostok_about_image);
		wostok.setBottomTextResId(R.string.shelf_wostok_bottom_explanation);
		wostok.setPicsTaken(Storage.getInstance(getActivity().getApplicationContext()).getPicsTakenWith(Effect.WOSTOK_CAMERA));
		cams.add(wostok);

		Camera zolaroid = new Camera(ZolaroidEffect.getLabelResId(), BitmapFactory.decodeResource(getResources(), ZolaroidEffect.getCameraFrontRessource()), Effect.ZOLAROID_CAMERA, R.drawable.zolaroid_about_image);
		zolaroid.setBottomTextResId(R.string.shelf_zolaroid_bottom_explanation);
		zolaroid.setPicsTaken(Storage.getInstance(getActivity().getApplicationContext()).getPicsTakenWith(Effect.ZOLAROID_CAMERA));
		cams.add(zolaroid);

		Camera pinhole = new Camera(PinholeEffect.getLabelResId(), BitmapFactory.decodeResource(getResources(), PinholeEffect.getCameraFrontRessource()), Effect.PINHOLE_CAMERA, R.drawable.pinhole_about_image);
		pinhole.setBottomTextResId(R.string.shelf_pinhole_bottom_explanation);
		pinhole.setPicsTaken(Storage.getInstance(getActivity().getApplicationContext()).getPicsTakenWith(Effect.PINHOLE_CAMERA));
		cams.add(pinhole);

		Camera fudge = new Camera(FudgeEffect.getLabelResId(), BitmapFactory.decodeResource(getResources(), FudgeEffect.getCameraFrontRessource()), Effect.FUDGE_CAMERA, R.drawable.fudge_about_image);
		fudge.setBottomTextResId(R.string.shelf_fudge_bottom_explanation);
		fudge.setPicsTaken(Storage.getInstance(getActivity().getApplicationContext()).getPicsTakenWith(Effect.FUDGE_CAMERA));
		cams.add(fudge);

		Camera hipsteroku = new Camera(HipsterokuEffect.getLabelResId(), BitmapFactory.decodeResource(getResources(), HipsterokuEffect.getCameraFrontRessource()), Effect.HIPSTEROKU_CAMERA, R.drawable.hipsteroku_about_image);
		hipsteroku.setBottomTextResId(R.string.shelf_hipsteroku_bottom_explanation);
		hipsteroku.setPicsTaken(Storage.getInstance(getActivity().getApplicationContext()).getPicsTakenWith(Effect.HIPSTEROKU_CAMERA));
		cams.add(hipsteroku);


		// Refreshes the picture counter whenever the centred camera changes; bottomCounterText is
		// null until setupAds has run, hence the check.
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Constants.log(LOG_TAG, "pics taken with cam " + adapter.getItem(position).getEffectId() + ": " + adapter.getItem(position).getPicsTaken());
				if(bottomCounterText != null) {
					bottomCounterText.setText(Constants.padNumber(adapter.getItem(position).getPicsTaken()));
				}

			}
		});


		// aboutListener is a field initializer, so it already exists here; the fragment itself is
		// passed as the "use" listener.
		adapter = new ImageAdapter(getActivity().getApplicationContext(), cams, aboutListener, this);
		this.gallery.setAdapter(adapter);

		int lastSelected = Constants.getLastSelectedCam(getActivity().getApplicationContext());
		// The stored value is treated as one-based: a stored 1 selects the first camera at index
		// 0.
		gallery.setSelection(lastSelected-1, false);

		pushTopIn = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.push_top_in);
		aboutImage = (ImageView)contentView.findViewById(R.id.about_image);
		// The image becomes visible only when the slide-in starts, so it stays hidden until the
		// about button is pressed.
		pushTopIn.setAnimationListener(new BaseAnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				aboutImage.setVisibility(View.VISIBLE);
			}
		});

		pushTopOut = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.push_top_out);
		// Visibility is dropped only at the end, so the image stays on screen while it slides out.
		pushTopOut.setAnimationListener(new BaseAnimationListener()
		{

			@Override
			public void onAnimationEnd(Animation animation)
			{
				aboutImage.setVisibility(View.INVISIBLE);
			}
		});

		// Tapping the shown about image dismisses it.
		aboutImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				aboutImage.startAnimation(pushTopOut);		
			}
		});


		// Sets the counter for the initial selection, which may not fire the selection listener;
		// this only takes effect if setupAds already ran on this instance.
		if(bottomCounterText != null) {
			bottomCounterText.setText(Constants.padNumber(adapter.getItem(gallery.getSelectedItemPosition()).getPicsTaken()));
		}

		return this.contentView;
	}


	/**
	 * Shows the about image of the gallery's selected camera, whatever item's button was pressed,
	 * because the adapter does not pass a position.
	 */
	private View.OnClickListener aboutListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			aboutImage.setImageResource(adapter.getItem(gallery.getSelectedItemPosition()).getAboutImageRessource());
			aboutImage.startAnimation(pushTopIn);

		}
	};

	private ImageView aboutImage;
	private Animation pushTopIn;
	private Animation pushTopOut;



	/**
	 * Receives "use" clicks from every shelf item and reports the selected camera's effect id.
	 */
	@Override
	public void onClick(View view) {
		if(listener != null) {
			listener.cameraChanged(adapter.getItem(gallery.getSelectedItemPosition()).getEffectId());
		}		
	}


	@Override
	public void onDestroy() {
		// Recycling releases the bitmaps' pixel memory, so any view still showing them can no
		// longer draw them.
		if(adapter != null) {
			adapter.recycleImages();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void onResume() {
		super.onResume();
	}


	/**
	 * Implemented by the host to switch to the camera whose effect id is given.
	 */
	public static interface CameraChangedListener {
		void cameraChanged(int effectId);
	}



	private TextView bottomCounterText;
	/**
	 * Must run after onCreateView, because setupCamInfo looks up the ad holder inside contentView.
	 */
	public void setupAds() {
		if(adLayout == null) {
			setupCamInfo();
		}
	}


	/**
	 * Fills the ad holder with the bottom layout on a black background and keeps its counter
	 * TextView so selection changes can update it.
	 */
	private void setupCamInfo() {
		LinearLayout adLayout = (LinearLayout)this.contentView.findViewById(R.id.ad_holder);
		adLayout.setBackgroundColor(Color.BLACK);
		LinearLayout ll = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.shelf_bottom_payed, null);

		bottomCounterText = (TextView)ll.findViewById(R.id.shelf_bottom_payed_counter);
		adLayout.addView(ll);
	}


	@Override
	public void onDestroyView() {
		Constants.onDestroyAdViews();
		super.onDestroyView();
	}




	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private View.OnClickListener aboutListener;
		private View.OnClickListener useListener;

		/**
		 * The same Vector built in onCreateView, so recycleImages acts on the cameras the fragment
		 * created.
		 */
		private Vector<Camera> cams;

		public ImageAdapter(Context context, Vector<Camera> cams, View.OnClickListener aboutListener, View.OnClickListener useListener) {
			mContext = context;
			this.cams = cams;
			this.aboutListener = aboutListener;
			this.useListener = useListener;
		}

		public int getCount() {
			return cams.size();
		}

		/**
		 * Safe to call with no cameras; each Camera recycles its own bitmap.
		 */
		public void recycleImages() {
			if(cams != null) {
				for(Camera cam : cams) {
					cam.recycleImage();
				}
			}
		}

		/**
		 * Vector.elementAt throws ArrayIndexOutOfBoundsException for an out-of-range index such as
		 * -1, which the gallery reports when nothing is selected.
		 */
		public Camera getItem(int position) {
			return cams.elementAt(position);
		}

		public long getItemId(int position) {
			return position;
		}


		public class ViewHolder {
			public ImageView image;
			public ImageView label;
			public Button aboutCam;
			public Button useCam;
		}



		/**
		 * Recycles a convertView by reading its ViewHolder tag instead of inflating and searching
		 * the layout again.
		 */
		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder holder;
			if(view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.camera_shelf_item, null);
				holder = new ViewHolder();
				holder.image = (ImageView)view.findViewById(R.id.camera_shelf_item_image);
				holder.label = (ImageView)view.findViewById(R.id.camera_shelf_item_label);
				holder.aboutCam = (Button)view.findViewById(R.id.camera_shelf_about_cam_button);
				holder.useCam = (Button)view.findViewById(R.id.camera_shelf_use_cam_button);
				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();
			}

			// Image and label are set on every call because a recycled view may still show another
			// camera.
			holder.image.setImageBitmap(cams.elementAt(position).getImage());
			holder.label.setImageResource(cams.elementAt(position).getLabel());

			// Every item shares the same two listeners, so the handlers read the gallery selection
			// to know which camera was meant.
			holder.useCam.setOnClickListener(useListener);

			holder.aboutCam.setOnClickListener(aboutListener);

			return view;
		}
	}



}
