/*
 * Checks reading a password-protected book zip under Robolectric. openBook builds the zip in a
 * temporary folder with zip4j, adds a library folder and a file outside it, and opens the screen
 * through AirHost with JSON options. It keeps the WebView, its client and the media server's base
 * URL for the tests. The tests check that pages come from the zip, that a file missing from the
 * zip comes only from inside the library folder, that bad options or a missing zip leave the URL
 * as given, and that media goes over HTTP until the screen closes.
 */
package com.braratra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.braratra.example.AirHost;

@RunWith(RobolectricTestRunner.class)
public class ZipBookTest {
	private static final String LAUNCHER = "OEBPS/index.html";
	private static final String PAGE = "<html><body>Chapter one</body></html>";
	private static final String STYLE = "body { color: black; }";
	private final byte[] audio = new byte[70000];

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final AirHost host = new AirHost();
	private File zipFile;
	private String localHost;
	private WebView webView;
	private WebViewClient client;

	/** A password-protected book, a library folder beside it, and a file outside that folder. */
	private void openBook(String zipOptions) throws Exception {
		// A fixed seed fills the 70000 audio bytes the same way on every run.
		new Random(5).nextBytes(audio);
		zipFile = new File(folder.getRoot(), "book.zip");
		ZipFile zip = new ZipFile(zipFile);
		ZipParameters parameters = new ZipParameters();
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
		parameters.setPassword("secret");
		// External-stream mode lets addStream store bytes under the name set by setFileNameInZip,
		// encrypted with the password.
		parameters.setSourceExternalStream(true);
		String[] names = { LAUNCHER, "OEBPS/style.css", "OEBPS/audio/track.mp3" };
		byte[][] data = { PAGE.getBytes(StandardCharsets.UTF_8), STYLE.getBytes(StandardCharsets.UTF_8), audio };
		for (int i = 0; i < names.length; i++) {
			parameters.setFileNameInZip(names[i]);
			zip.addStream(new ByteArrayInputStream(data[i]), parameters);
		}
		File aeLib = folder.newFolder("aelib");
		Files.writeString(new File(aeLib, "reader.js").toPath(), "var reader = 1;");
		// private.txt sits beside aelib, not inside it, so reaching it through aelib/.. would mean
		// leaving the library folder.
		Files.writeString(folder.newFile("private.txt").toPath(), "not for the book");
		if (zipOptions == null) {
			// The default options name the launcher page, the library folder's absolute path and
			// the zip password.
			zipOptions = "{\"launcherFilePath\":\"" + LAUNCHER + "\",\"aeLibPath\":\"" + aeLib + "\",\"password\":\"secret\"}";
		}
		host.showWebview(zipFile.getPath(), true, "", "", "", "Book", zipOptions, "temp");
		webView = host.webView();
		client = shadowOf(webView).getWebViewClient();
		// Null when no media server has been created.
		localHost = EpubMediaManager.getInstance() == null ? null : EpubMediaManager.getInstance().getLocalHostPath();
	}

	private String text(WebResourceResponse response) throws IOException {
		return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
	}

	private HttpURLConnection get(String path) throws IOException {
		return (HttpURLConnection) new URL(localHost + "/" + path).openConnection();
	}

	@Test
	public void theLauncherAndTheBookAreServedFromTheZip() throws Exception {
		openBook(null);
		assertTrue(localHost.startsWith("http://127.0.0.1:"));
		// With a readable zip, the launcher path is loaded under the media server's base URL
		// instead of as a file.
		assertEquals(localHost + "/" + LAUNCHER, host.loadedUrl());

		WebResourceResponse page = client.shouldInterceptRequest(webView, host.loadedUrl());
		assertEquals("text/html", page.getMimeType());
		assertEquals(PAGE, text(page));
		assertEquals(STYLE, text(client.shouldInterceptRequest(webView, localHost + "/OEBPS/style.css")));
	}

	@Test
	public void whatTheZipLacksUnderAelibComesFromTheLibraryFolderOnly() throws Exception {
		openBook(null);
		assertEquals("var reader = 1;", text(client.shouldInterceptRequest(webView, localHost + "/aelib/reader.js")));
		// A path that climbs out of the library folder, or a file that isn't there, gets no
		// answer, so the WebView is left to load it.
		assertNull(client.shouldInterceptRequest(webView, localHost + "/aelib/../private.txt"));
		assertNull(client.shouldInterceptRequest(webView, localHost + "/aelib/missing.js"));
	}

	@Test
	public void optionsThatCantBeReadOrAZipThatCantBeOpenedLeaveTheUrlAsGiven() throws Exception {
		openBook("{not json");
		// Options that aren't JSON leave the zip's path as the URL, and nothing under that path is
		// intercepted.
		assertEquals(zipFile.getPath(), host.loadedUrl());
		assertNull(client.shouldInterceptRequest(webView, zipFile.getPath()));

		String missing = new File(folder.getRoot(), "missing.zip").getPath();
		host.showWebview(missing, false, "", "", "", "", "{\"launcherFilePath\":\"index.html\",\"aeLibPath\":\"\","
				+ "\"password\":\"\"}", "temp");
		assertEquals(missing, host.loadedUrl());
	}

	@Test
	public void mediaIsLeftToTheWebViewAndServedOverHttpUntilTheScreenCloses() throws Exception {
		openBook(null);
		String track = "OEBPS/audio/track.mp3";
		// The client declines media, so the WebView fetches it from the HTTP server, which sends
		// all 70000 bytes with their length.
		assertNull(client.shouldInterceptRequest(webView, localHost + "/" + track));

		HttpURLConnection connection = get(track);
		assertEquals(200, connection.getResponseCode());
		assertEquals(audio.length, connection.getContentLength());
		try (InputStream in = connection.getInputStream()) {
			assertArrayEquals(audio, in.readAllBytes());
		}
		assertEquals(404, get("OEBPS/audio/missing.mp3").getResponseCode());

		// Back closes the screen, which must stop the server. The AssertionError from fail isn't
		// an IOException, so it escapes the catch.
		host.screen.get().onBackPressed();
		try {
			get(track).getResponseCode();
			fail("the server still answers after back");
		} catch (IOException expected) {
		}
	}
}
