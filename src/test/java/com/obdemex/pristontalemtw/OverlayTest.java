/*
 * Tests the overlays that RCLMainActivity's static calls place on the game's main layout: a web
 * view and a video view, plus the browser and the clipboard. Each create call returns an Object
 * handle that the later move, show, load and destroy calls take. start() launches the activity and
 * finds main_layout, the parent each overlay must join.
 */
package com.obdemex.pristontalemtw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.eldeto.rcl.R;
import com.eldeto.rcl.RCLMainActivity;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 9-12: web view and video overlays, the browser, the clipboard. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest
{
	private MainActivity activity;
	private RelativeLayout layout;

	@Before
	public void start()
	{
		activity = Engine.launch().get();
		layout = activity.findViewById(R.id.main_layout);
	}

	/**
	 * Placement is read as RelativeLayout margins plus width and height; building one string shows
	 * all four values when any differs.
	 */
	private static void assertPlaced(View view, int x, int y, int width, int height)
	{
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		assertEquals(x + "," + y + " " + width + "x" + height, params.leftMargin + "," + params.topMargin + " " + params.width + "x" + params.height);
	}

	@Test
	public void webViewOverlay()
	{
		// Arguments are x, y, width and height, in the order assertPlaced checks them.
		Object handle = RCLMainActivity.create_web_view(10, 20, 300, 400);
		WebView webView = (WebView) handle;
		assertSame(layout, webView.getParent());
		assertPlaced(webView, 10, 20, 300, 400);
		assertTrue(webView.getSettings().getJavaScriptEnabled());

		RCLMainActivity.move_web_view(handle, 5, 6, 70, 80);
		assertPlaced(webView, 5, 6, 70, 80);
		// Hiding uses INVISIBLE, not GONE, so the view keeps its place and size in the layout.
		RCLMainActivity.show_or_hide_web_view(handle, false);
		assertEquals(View.INVISIBLE, webView.getVisibility());
		RCLMainActivity.show_or_hide_web_view(handle, true);
		assertEquals(View.VISIBLE, webView.getVisibility());

		// The '#' and '%' in this markup check that it reaches the page whole, whichever encoding
		// load_html_string picks.
		RCLMainActivity.load_html_string(handle, "<p style='color:#f00'>100% news</p>");
		ShadowWebView.LoadData loaded = shadowOf(webView).getLastLoadData();
		// What the page reads: base64 data decoded, other data as a data URL, which ends at '#'.
		String read = "base64".equals(loaded.encoding) ? new String(Base64.decode(loaded.data, Base64.DEFAULT), StandardCharsets.UTF_8) : Uri.decode(loaded.data.split("#")[0]);
		assertEquals("<p style='color:#f00'>100% news</p>", read);
		RCLMainActivity.load_url(handle, "https://example.org/notice");
		assertEquals("https://example.org/notice", shadowOf(webView).getLastLoadedUrl());
		RCLMainActivity.set_web_view_scroll_position(handle, 120);
		// The position is applied as the view's vertical scroll offset.
		assertEquals(120, webView.getScrollY());

		RCLMainActivity.destroy_web_view(handle);
		assertNull(webView.getParent());
	}

	@Test
	public void videoOverlay()
	{
		Object handle = RCLMainActivity.create_video_view(0, 0, 640, 360);
		VideoView video = (VideoView) handle;
		assertSame(layout, video.getParent());
		assertPlaced(video, 0, 0, 640, 360);
		RCLMainActivity.move_video_view(handle, 10, 10, 320, 180);
		assertPlaced(video, 10, 10, 320, 180);

		// Playing sets the path and starts; hiding then suspends playback, and showing starts it
		// again.
		RCLMainActivity.play_video(handle, "/data/intro.mp4");
		ShadowVideoView shadow = shadowOf(video);
		assertEquals("/data/intro.mp4", shadow.getVideoPath());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		RCLMainActivity.show_or_hide_video_view(handle, false);
		assertEquals(View.INVISIBLE, video.getVisibility());
		assertEquals(ShadowVideoView.SUSPEND, shadow.getCurrentVideoState());
		RCLMainActivity.show_or_hide_video_view(handle, true);
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

		RCLMainActivity.destroy_video_view(handle);
		assertNull(video.getParent());
	}

	@Test
	public void urlOpensInTheBrowser()
	{
		// The URL leaves the app as an ACTION_VIEW intent instead of opening in an overlay.
		RCLMainActivity.open_full_webview("https://example.org/event");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://example.org/event"), intent.getData());
	}

	@Test
	public void clipboardRoundTrip()
	{
		// The exact text must come back from the system clipboard.
		RCLMainActivity.set_utf8string_to_clipboard("guild invite 42");
		assertEquals("guild invite 42", RCLMainActivity.get_utf8string_from_clipboard());
	}
}
