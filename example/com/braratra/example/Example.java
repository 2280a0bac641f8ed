/*
 * Runs the extension once with arguments from the command line and prints what the screen shows
 * and does. It opens the screen through AirHost and asks the WebView's client whether it answers
 * the loaded URL itself. It then reports a finished page by hand and presses back if the screen is
 * still open. Last it runs the rest of the activity's lifecycle, so the status events it prints
 * include those from closing.
 */
package com.braratra.example;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.braratra.Webview;

/**
 * Starts the extension with the eight arguments of showWebview, given as the system properties
 * example.arg0 to example.arg7 (example.sh sets them from its command line), and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws IOException {
		String[] arg = new String[8];
		for (int i = 0; i < arg.length; i++) {
			// A missing property gives "", and Boolean.parseBoolean("") is false, so the
			// navigation bar stays hidden unless example.arg1 is "true".
			arg[i] = System.getProperty("example.arg" + i, "");
		}
		AirHost host = new AirHost();
		Webview screen = host.showWebview(arg[0], Boolean.parseBoolean(arg[1]), arg[2], arg[3], arg[4], arg[5],
				arg[6], arg[7]);
		String url = host.loadedUrl();
		System.out.println("loads: " + url);
		View header = host.find("headerid");
		TextView title = host.find("activityTitle");
		System.out.println(header.getVisibility() == View.VISIBLE
				? "header: shown, title: " + title.getText() : "header: hidden");

		WebView webView = host.webView();
		WebViewClient client = shadowOf(webView).getWebViewClient();
		WebResourceResponse response = client.shouldInterceptRequest(webView, url);
		if (response == null) {
			System.out.println("the WebView loads " + url + " itself");
		} else {
			System.out.println("the client answers " + url + " as " + response.getMimeType() + ":");
			System.out.println(new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
		}
		// Robolectric's WebView loads nothing, so the page's finish is reported to the client by
		// hand.
		client.onPageFinished(webView, url);
		if (!screen.isFinishing()) {
			System.out.println("pressing back");
			screen.onBackPressed();
		}
		host.screen.pause().stop().destroy();
		for (String event : host.events) {
			System.out.println("status event: " + event);
		}
	}
}
