/*
 * Robolectric tests of the app's start path, each against a fresh local backend that setUp starts
 * and tearDown stops. setUp passes that backend's address to AppTestSupport.useServer before any
 * screen is built, so the splash's version request goes to it. Each test builds ActivityInit and
 * then checks what follows. Depending on the case, that is the next started intent, the latest
 * toast or the update dialog. Tests that need a failing or odd version answer either stop the
 * backend or point MyApp.updateService at a throwaway HTTP server.
 */
package com.galrazo.carclub.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.galrazo.carclub.AppTestSupport;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.utils.FileUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** The start path: splash, version check against the backend, then the main screen or an update. */
@RunWith(RobolectricTestRunner.class)
public class ActivityInitTest {

	/**
	 * A new backend for each test, so versions that one test publishes never reach another test.
	 */
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		// Started before useServer, because useServer needs the address the backend got.
		backend = AppTestSupport.startBackend();
		AppTestSupport.useServer(backend.address());
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void splashChecksVersionThenOpensMainScreen() throws Exception {
		// setup() drives the activity through create, start and resume, which is where the splash
		// begins its version check.
		ActivityInit splash = Robolectric.buildActivity(ActivityInit.class).setup().get();
		Intent next = AppTestSupport.nextStartedActivity(splash);

		assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// The main screen is built from the splash's own intent, so it gets whatever extras the
		// splash passed on.
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
		// hideMenu reports whether a shown menu was hidden: false on a fresh screen, true right
		// after showMenu.
		assertFalse(main.hideMenu());
		main.showMenu();
		assertTrue(main.hideMenu());
	}

	@Test
	public void unreachableBackendShowsMessageThenOpensMainScreen() throws Exception {
		// Stopping the backend before the splash exists makes its version request fail to connect.
		backend.stop();
		final ActivityInit splash = Robolectric.buildActivity(ActivityInit.class).setup().get();
		// The toast only appears once the failed request comes back, so the test polls for it
		// instead of reading it at once.
		AppTestSupport.waitFor("the error toast", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});

		assertEquals("版本信息读取异常，请检查网络或稍后再试", ShadowToast.getTextOfLatestToast());
		Intent next = AppTestSupport.nextStartedActivity(splash);
		assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	/** The version file's address answers with a web page, as a network's login page does. */
	@Test
	public void versionAnsweredWithWebPageShowsMessageThenOpensMainScreen() throws Exception {
		// Port 0 lets the system pick a free port, and the server listens on the loopback address
		// only.
		HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				0), 0);
		// The handler takes every path and answers 200 with an HTML body. The request therefore
		// succeeds at the HTTP level but returns no usable version data.
		portal.createContext("/", exchange -> {
			byte[] page = "<html><body>请先登录网络</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		portal.start();
		// Set directly as host:port with no scheme, the same form the splash reads from this
		// field.
		MyApp.updateService = "127.0.0.1:" + portal.getAddress().getPort();
		try {
			ActivityInit splash = Robolectric.buildActivity(ActivityInit.class).setup().get();
			Intent next = AppTestSupport.nextStartedActivity(splash);

			assertEquals("版本信息读取异常，请检查网络或稍后再试", ShadowToast.getTextOfLatestToast());
			assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
		} finally {
			// Stopped in finally with no delay, so the port is freed even when an assertion fails.
			portal.stop(0);
		}
	}

	/**
	 * The stale file is 1024 bytes longer than the real APK. The byte comparison at the end
	 * therefore also proves the download replaces the file rather than writing over its start and
	 * leaving an old tail.
	 */
	@Test
	public void newerVersionOffersUpdateAndDownloadsApk() throws Exception {
		// An earlier update's APK, longer than this one, is still in the download folder.
		Files.write(new File(FileUtils.getFilePathByFileName("carclub.apk")).toPath(),
				new byte[(int) backend.apkFile().length() + 1024]);
		// The published version's message is the text the update dialog must show.
		backend.publishVersion(2, "新的俱乐部版本", 0);
		ActivityInit splash = Robolectric.buildActivity(ActivityInit.class).setup().get();
		AlertDialog dialog = AppTestSupport.alertDialog();
		assertEquals("新的俱乐部版本", shadowOf(dialog).getMessage().toString());

		// The positive button starts the download; when it completes, the splash starts an install
		// intent.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent install = AppTestSupport.nextStartedActivity(splash);

		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The intent's data path points at the downloaded file, and its bytes must equal the
		// backend's APK exactly.
		assertArrayEquals(Files.readAllBytes(backend.apkFile().toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void updatePutOffGoesOnToMainScreen() throws Exception {
		backend.publishVersion(2, "新的俱乐部版本", 0);
		ActivityInit splash = Robolectric.buildActivity(ActivityInit.class).setup().get();
		// The negative button declines the update, and the splash goes on exactly as when no
		// update exists.
		AppTestSupport.alertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		Intent next = AppTestSupport.nextStartedActivity(splash);
		assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
