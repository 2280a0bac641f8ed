/*
 * Checks the Webview screen end to end under Robolectric. Each test opens it through its own
 * AirHost, as the AIR app would, then reads its views, drives its WebView clients or presses back.
 * Together the tests pin the header's look and hiding, the 40-character title, closing only once,
 * reporting a redirect that carries a code, the /mnt retry, the database quota cap, console
 * logging and the progress bar.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.braratra.example.AirHost;

@RunWith(RobolectricTestRunner.class)
public class WebviewTest {
	private static final String PAGE = "https://example.com/page.html";
	/**
	 * JUnit makes a new instance for each test, so every test gets its own host, context and event
	 * list.
	 */
	private final AirHost host = new AirHost();

	private Webview open(String url, boolean showNavigationBar, String toolbarImg, String backImg, String title) {
		return host.showWebview(url, showNavigationBar, "/data/app/", toolbarImg, backImg, title, "", "temp");
	}

	/**
	 * Gives the drawable resource a view was made with: its background, or, when background is
	 * false, the ImageView's image. Robolectric's shadow records the resource id the drawable came
	 * from.
	 */
	private int drawableOf(View view, boolean background) {
		return shadowOf(background ? view.getBackground() : ((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void opensThePageWithTheDefaultHeader() {
		// Empty toolbar and back image names leave the built-in webview_topbar and webview_back
		// drawables, and the title shows white and bold.
		open(PAGE, true, "", "", "Chapter one");
		assertEquals(PAGE, host.loadedUrl());
		assertFalse(host.webView().getSettings().getAllowUniversalAccessFromFileURLs());
		View header = host.find("headerid");
		assertEquals(View.VISIBLE, header.getVisibility());
		TextView title = host.find("activityTitle");
		assertEquals("Chapter one", title.getText().toString());
		assertEquals(0xFFFFFFFF, title.getCurrentTextColor());
		assertEquals(Typeface.BOLD, title.getTypeface().getStyle() & Typeface.BOLD);
		assertEquals(R.drawable.webview_topbar, drawableOf(header, true));
		assertEquals(R.drawable.webview_back, drawableOf(host.find("back"), false));
	}

	@Test
	public void namedDrawablesReplaceTheHeaderAndBackImages() {
		// Names given for the toolbar and back images are looked up as drawables with those names.
		open(PAGE, true, "toolbar", "back", "Title");
		assertEquals(R.drawable.toolbar, drawableOf(host.find("headerid"), true));
		assertEquals(R.drawable.back, drawableOf(host.find("back"), false));
	}

	@Test
	public void aLongTitleIsCutTo40Characters() {
		// The first 40 characters are digits, so a cut at 40 leaves exactly them.
		String title = "0123456789012345678901234567890123456789 and more";
		open(PAGE, true, "", "", title);
		assertEquals(title.substring(0, 40), ((TextView) host.find("activityTitle")).getText().toString());
	}

	@Test
	public void withoutTheNavigationBarTheHeaderIsGoneAndTheBackKeyCloses() {
		Webview screen = open(PAGE, false, "", "", "");
		assertEquals(View.GONE, host.find("headerid").getVisibility());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		// Closing dispatches exactly one event, which AirHost records as "unloaded".
		assertEquals(Arrays.asList("unloaded"), host.events);
	}

	@Test
	public void theBackButtonClosesOnce() {
		Webview screen = open(PAGE, true, "", "", "Title");
		WebView webView = host.webView();
		ImageView back = host.find("back");
		// The second click must not close the screen again: the list still holds a single event,
		// and the WebView was sent to about:blank and destroyed.
		back.performClick();
		back.performClick();
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
		assertTrue(shadowOf(webView).wasDestroyCalled());
		assertTrue(screen.isFinishing());
		assertEquals(Arrays.asList("unloaded"), host.events);
	}

	@Test
	public void aRedirectWithACodeIsReportedThenTheScreenCloses() {
		Webview screen = open(PAGE, true, "", "", "Sign in");
		WebView webView = host.webView();
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// A finished page with no code in its URL dispatches nothing.
		client.onPageFinished(webView, PAGE);
		assertTrue(host.events.isEmpty());
		String redirect = "https://example.com/done?code=4/abc";
		// A finished page whose URL carries code= is sent to the app as locationChanged with the
		// whole URL. The screen then closes and sends unloaded.
		client.onPageFinished(webView, redirect);
		assertEquals(Arrays.asList("locationChanged " + redirect, "unloaded"), host.events);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aLoadErrorUnderMntRetriesWithoutIt() {
		open("file:///mnt/sdcard/book/index.html", false, "", "", "");
		WebView webView = host.webView();
		// After a load error, a URL containing /mnt/ is loaded again with that segment removed.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -6, "failed", host.loadedUrl());
		assertEquals("file:///sdcard/book/index.html", host.loadedUrl());
	}

	@Test
	public void databaseQuotaIsGrantedUpTo100MB() {
		open(PAGE, false, "", "", "");
		WebChromeClient chrome = shadowOf(host.webView()).getWebChromeClient();
		List<Long> granted = new ArrayList<Long>();
		// The arguments are the current quota, 1000, then the estimated size. A 50 MB estimate
		// (52428800 bytes) is granted as it is; a 200 MB one is over the 100 MB cap, so the quota
		// stays at 1000.
		chrome.onExceededDatabaseQuota(PAGE, "db", 1000, 50L * 1024 * 1024, 0, granted::add);
		chrome.onExceededDatabaseQuota(PAGE, "db", 1000, 200L * 1024 * 1024, 0, granted::add);
		assertEquals(Arrays.asList(50L * 1024 * 1024, 1000L), granted);
	}

	@Test
	public void consoleMessagesAreLoggedAndTheProgressBarHidesOnceThePageDraws() throws Exception {
		Webview screen = open(PAGE, false, "", "", "");
		WebView webView = host.webView();
		assertTrue(shadowOf(webView).getWebChromeClient().onConsoleMessage(
				new ConsoleMessage("hello", "page.js", 7, ConsoleMessage.MessageLevel.LOG)));
		// Each console message is logged under the tag "console" as the message, then its line
		// number and source file.
		assertEquals("hello -- From line 7 of page.js", ShadowLog.getLogsForTag("console").get(0).msg);

		View progressBar = host.find("progressBar");
		assertEquals(View.VISIBLE, progressBar.getVisibility());
		// the WebView's engine calls the listener that Webview sets; Robolectric's WebView keeps none, so make it here
		WebView.PictureListener listener = (WebView.PictureListener) Class.forName("com.braratra.Webview$MyPictureListener")
				.getConstructor(Webview.class).newInstance(screen);
		listener.onNewPicture(webView, null);
		assertEquals(View.GONE, progressBar.getVisibility());
		assertFalse(screen.isFinishing());
	}
}
