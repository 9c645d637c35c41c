/*
 * Hosts CloudDocUploadFragment in content_main. onCreate wraps the intent's Uri in the fragment's
 * arguments. onResponse and onClick do nothing here.
 */
package com.belvivo.dataschool;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.HttpResponse;

import java.net.URL;

/**
 * 上传文件
 */
public class CloudDocActivity extends CommonActivity {
	private void showFragment(Bundle args) {
		Fragment f = null;
		f = new CloudDocUploadFragment();
		if(args != null) {
			f.setArguments(args);
		}
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// replace leaves a single fragment in the container.
		ft.replace(R.id.content_main, f);
		ft.commit();
	}

	@Override
	public void onResponse(Message msg, HttpResponse response) {}

	@Override
	public void onClick(View v) {}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_only);
		// On recreation the fragment manager restores the existing fragment, so a second one is
		// not added on top of it.
		if (savedInstanceState != null)
			return;
		Bundle args = new Bundle();
		// The intent's data Uri (or, for a share, its EXTRA_STREAM) is stored under the simple name
		// of java.net.URL, which is the key CloudDocUploadFragment reads as uploadUri.
		args.putParcelable(URL.class.getSimpleName(), this.getIntent().getData() != null ? this.getIntent().getData() : this.getIntent().getParcelableExtra(android.content.Intent.EXTRA_STREAM));
		showFragment(args);
	}
}
