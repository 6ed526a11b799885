/*
 * Builds the about panel from the about layout inside the owning activity and handles its two
 * buttons. One button opens a fixed web page, and the other opens a purchase page chosen by
 * whether the app reports a large screen.
 */
package com.brivirex.RD3;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public final class AboutView extends FrameLayout implements View.OnClickListener {

	private RD3App app;

	public AboutView(Activity owner) {
		super(owner.getWindow().getContext());
		// The owner must be an RD3App, or the cast fails; the reference is kept so the purchase
		// handler can ask about screen size.
		app = (RD3App)owner;

		owner.getLayoutInflater().inflate(R.layout.about, this);
		onFinishInflate();

		Button visitHomepageButton = (Button)findViewById(R.id.VisitHomepage);
		if (visitHomepageButton != null)
			visitHomepageButton.setOnClickListener(this);
		Button buyButton = (Button)findViewById(R.id.Buy);
		if (buyButton != null)
			buyButton.setOnClickListener(this);
	}

	@Override
	public final void onClick(View view) {
		switch (view.getId()) {
			case R.id.VisitHomepage:
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.homepage.example"));
				// The activity is started from the view's context, which is the window context of
				// the owning activity passed to super.
				getContext().startActivity(intent);
				break;

			case R.id.Buy:
				String destination;
				if (app.isLargeScreen())
					destination = getContext().getString(R.string.url_full_version_hd);
				else
					destination = getContext().getString(R.string.url_full_version);
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(destination));
				getContext().startActivity(intent);
		}
	}

	@Override
	protected final void onFinishInflate() {
	}
}
