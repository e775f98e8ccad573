package com.galrazo.carclub;

import android.content.Intent;

import com.galrazo.carclub.apps.ActivityInit;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import backend.Backend;

/**
 * The start: runs the app under Robolectric against the backend replacement, from the launcher
 * screen to the screen it reaches, prints that screen's texts and saves it as target/start.png.
 * Run with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Backend backend = AppTestSupport.startBackend();
		try {
			AppTestSupport.useServer(backend.address());
			ActivityInit splash = Robolectric.buildActivity(ActivityInit.class).setup().get();
			Intent next = AppTestSupport.nextStartedActivity(splash);
			ActivityController<?> screen = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class),
					next).setup();
			File png = new File("target/start.png");
			AppTestSupport.savePng(screen.get(), png);
			System.out.println("Screen: " + next.getComponent().getShortClassName());
			for (String text : AppTestSupport.texts(screen.get().getWindow().getDecorView())) {
				System.out.println("  " + text);
			}
			System.out.println("Saved " + png.getAbsolutePath());
		} finally {
			backend.stop();
		}
	}
}
