/*
 * Provides one app-wide bar that slides down inside a host ViewGroup to show an HTML message, with
 * an icon and background picked by Style or an explicit colour. attachTo inflates the bar into the
 * parent, hidden, with a height from action_bar_size or 56dp. detachFrom removes it and drops the
 * view references, and show does nothing while the bar is detached. The close button slides the
 * bar up, and when that animation ends it forwards the click to the listener from the latest show.
 */
package app.location;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import anim.EaseInterpolator;

import com.taltaro.cityss.R;

public class MessageBar {

	/**
	 * Created lazily by getInstance; the same bar object is reused across every attach and detach
	 * cycle.
	 */
	private static MessageBar instance;
	private static final Interpolator interpolator = new EaseInterpolator();
	private final int animDuration = 250;
	private final int barHeightDp = 56;
	/**
	 * Height in pixels, computed once by resolveBarHeight; -1 until then. Later attaches reuse it
	 * even when a different context is passed.
	 */
	private int cachedHeight = -1;
	private View.OnClickListener actionListener;

	private LinearLayout container;
	private AppCompatTextView messageText;
	private ImageView iconView;
	private View root;

	/**
	 * The style sets the icon, and sets its default background only when no colour is given. A
	 * colour that parses to a nonzero int replaces the background: "#FF0000" gives 0xFFFF0000.
	 * "#00000000" parses to 0, and an unparsable string throws and is caught. In both of those
	 * cases no background is applied, so the container keeps its previous one.
	 */
	private void applyStyle(Style style, String color, View.OnClickListener listener) {
		this.actionListener = listener;

		switch (style) {
			case Informativo:
				this.iconView.setImageResource(R.drawable.ic_white_visibility);
				if (color == null)
					this.container.setBackgroundResource(R.color.toast_info_background);
				break;

			case Error:
				this.iconView.setImageResource(R.drawable.ic_white_error);
				if (color == null)
					this.container.setBackgroundResource(R.color.toast_error_background);
				break;

			default:
				break;
		}

		try {
			if (color != null && Color.parseColor(color) != 0) {
				this.container.setBackgroundColor(Color.parseColor(color));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.slideIn();
	}

	private void slideIn() {
		// Made visible before the animation starts so the slide is drawn.
		this.root.setVisibility(View.VISIBLE);
		Context context = this.root.getContext();
		Animation slideInAnim = AnimationUtils.loadAnimation(context, R.anim.slide_from_top);
		slideInAnim.setInterpolator(interpolator);
		slideInAnim.setDuration(animDuration);
		slideInAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				MessageBar.this.root.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		this.root.startAnimation(slideInAnim);
	}

	// Hides the bar, then forwards the click to the registered listener
	private void slideOut(final View clickedView) {
		// The bar that slides out, kept for the end of the animation: detachFrom may clear root
		// before then.
		final View bar = this.root;
		Context context = bar.getContext();
		Animation slideOutAnim = AnimationUtils.loadAnimation(context, R.anim.slide_to_top);
		slideOutAnim.setInterpolator(interpolator);
		slideOutAnim.setDuration(animDuration);
		slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The bar is GONE before the listener runs, so the listener sees it already
				// hidden.
				bar.setVisibility(View.GONE);
				if (MessageBar.this.actionListener != null && clickedView != null) {
					MessageBar.this.actionListener.onClick(clickedView);
				}
			}
		});
		bar.startAnimation(slideOutAnim);
	}

	/**
	 * Returns the 56dp height in pixels plus 0.5, which the int cast rounds. At density 2.0 that
	 * is 56 × 2 + 0.5 = 112.5, cast to 112.
	 */
	private float dpToPx(Context context) {
		Resources res = context.getResources();
		float density = res.getDisplayMetrics().density;
		return this.barHeightDp * density + 0.5F;
	}

	public static synchronized MessageBar getInstance() {
		if (instance == null) {
			instance = new MessageBar();
		}
		return instance;
	}

	// Uses the action_bar_size dimension if present, else 56dp
	private int resolveBarHeight(Context context) {
		if (cachedHeight > 0) {
			return cachedHeight;
		}

		Resources res = context.getResources();
		int resId = AlertHelper.getIntFieldValue("action_bar_size", R.dimen.class);

		int height;
		if (resId > 0) {
			height = res.getDimensionPixelSize(resId);
		} else {
			height = (int) this.dpToPx(context);
		}

		// Only a positive height is reused by the check above; a zero result is recomputed on
		// every call.
		cachedHeight = height;
		return height;
	}

	void attachTo(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// Inflated without attaching, so the layout params below are set before addView.
		root = inflater.inflate(R.layout.toast_negative, parent, false);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.resolveBarHeight(parent.getContext()));
		root.setLayoutParams(lp);
		// Starts hidden; applyStyle reveals it through slideIn.
		root.setVisibility(View.GONE);
		parent.addView(root);
		this.container = (LinearLayout) root.findViewById(R.id.toast_negative_layout);
		this.messageText = (AppCompatTextView) root.findViewById(R.id.toast_negative_text);
		this.iconView = (ImageView) root.findViewById(R.id.toast_negative_icon);
		ImageButton closeButton = (ImageButton) root.findViewById(R.id.toast_negative_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The close button is passed along as the clicked view the listener will receive.
				MessageBar.this.slideOut(v);
			}
		});
	}

	void detachFrom(ViewGroup parent) {
		if (root != null) {
			parent.removeView(root);
		}
		// Clearing root makes show a no-op until the next attachTo. The views go with it, so the
		// bar keeps no screen that has gone.
		root = null;
		container = null;
		messageText = null;
		iconView = null;
	}

	/**
	 * Only one message is shown at a time; a second show overwrites the text and listener and
	 * slides in again.
	 */
	public void show(String htmlText, String bgColor, Style style, View.OnClickListener listener) {
		if (this.root == null) {
			return;
		}

		// From API 24 compact HTML mode is requested; older releases use the single-argument
		// fromHtml.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			this.messageText.setText(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_COMPACT));
		} else {
			this.messageText.setText(Html.fromHtml(htmlText));
		}
		this.applyStyle(style, bgColor, listener);
	}

	public enum Style {
		Informativo,
		Error;
	}
}
