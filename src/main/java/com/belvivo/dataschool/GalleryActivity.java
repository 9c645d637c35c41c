/*
 * Full-screen viewer that steps through image URLs passed in the intent, starting at a given
 * index, with horizontal swipes moving between images. Teachers get a delete button that sends the
 * current image's id with request code 14. On success, onResponse removes the entry from both
 * parallel lists and chooses which image to show next.
 */
package com.belvivo.dataschool;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class GalleryActivity extends CommonActivity {
	private static final String tag = GalleryActivity.class.getSimpleName();

	private String albumName;
	private ArrayList<String> imageIds;
	private ArrayList<String> imageUrls;
	/**
	 * Index into imageUrls and imageIds, which are kept parallel.
	 */
	private int currentIndex;
	private int pendingDeleteIndex;
	private SimpleDraweeView photoView;
	private TextView indicatorView;
	private TextView deleteView;
	private float touchDownX;
	private float touchDownY;
	
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onResponse(Message msg, HttpResponse response) {
		switch(msg.what){
		case 14:			
			dismissLoading();
			
			if (response.getErrorCode() != 10000) {
				showRemindDialog(response.getMessage());
			} else {
				Toast.makeText(this, response.getMessage(), Toast.LENGTH_LONG).show();
				// Both lists drop the same index, so URLs and ids stay aligned.
				imageUrls.remove(pendingDeleteIndex);
				imageIds.remove(pendingDeleteIndex);
				// Deleting an earlier image shifts the shown one down by one, so the index follows
				// it.
				if (pendingDeleteIndex < currentIndex) {
					currentIndex--;
				}
				if (imageUrls.size() == 0){
					onBackPressed();
				}else if (currentIndex >= imageUrls.size()){
					showPrevious();
				}else{
					showCurrentImage();
				}
			}
				
			break;
		default:
			break;
		}
	}	
		

	void deleteCurrent() {
		hideKeyboard();
		ApiRequester request = new ApiRequester(this);
		// The id at currentIndex is sent, and its index is kept so onResponse removes that same
		// entry even if the user swipes while the request is pending.
		pendingDeleteIndex = currentIndex;
		request.deleteAlbumImage(handler, 14, ++retryCount, albumName, imageIds.get(currentIndex));
	}
	
	void showNext() {
		if (currentIndex + 1 > imageUrls.size() - 1) {
			return;
		}
		currentIndex++;
		showCurrentImage();
	}
	
	void showPrevious() {
		if (currentIndex - 1 < 0) {
			return;
		}
		currentIndex--;
		showCurrentImage();
	}

	void showCurrentImage() {
		Uri imgUri = Uri.parse(imageUrls.get(currentIndex));
		Log.d(tag, "uri=" + imgUri);
		photoView.setImageURI(imgUri);
		// The indicator is one-based: index 1 of 5 images shows 2/5.
		indicatorView.setText(String.valueOf(currentIndex + 1) + "/" + String.valueOf(imageUrls.size()));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);

		albumName = getIntent().getStringExtra("album");
		imageUrls = getIntent().getStringArrayListExtra("urls");
		imageIds = getIntent().getStringArrayListExtra("ids");
		currentIndex = getIntent().getIntExtra("index", 0);

		photoView = (SimpleDraweeView) findViewById(R.id.profile_pic);
		indicatorView = (TextView) findViewById(R.id.indicator);
		// The delete button appears only for teacher profiles.
		if (AppHelper.getSchoolProfile(this).isTeacher()){
			deleteView = (TextView) findViewById(R.id.delete);
			deleteView.setVisibility(View.VISIBLE);
			deleteView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					deleteCurrent();
				}});
		}

		showCurrentImage();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchDownX = event.getX();
			touchDownY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			float moveX = event.getX() - touchDownX;
			float moveY = event.getY() - touchDownY;
			// only mostly horizontal swipes switch the image
			if (Math.abs(moveX) > Math.abs(moveY)) {
				// A rightward move of more than 20 px goes back and a leftward one goes forward;
				// shorter moves change nothing.
				if (moveX > 20) {
					showPrevious();
				} else if (moveX < -20) {
					showNext();
				}
			}
			return true;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

}
