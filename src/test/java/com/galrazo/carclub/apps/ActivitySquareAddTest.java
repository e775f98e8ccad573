/*
 * Tests of publishing a post from the square. They use an in-memory MediaStore provider so the
 * picture picker sees real files written to external storage. album() writes picture files and
 * inserts their rows, and pick() drives the picker, the album list, the grid and the confirm
 * button, then hands the picker's result to the publishing screen. relay() puts an HttpServer
 * between the app and the backend that records every upload block and can drop or refuse blocks.
 * The tests check that posts reach the wall with byte-identical pictures, that uploads retry or
 * fail as expected, and that invalid text is refused.
 */
package com.galrazo.carclub.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galrazo.carclub.AppTestSupport;
import com.galrazo.carclub.R;
import com.galrazo.carclub.core.MyApp;
import com.galrazo.carclub.model.ClubPost;
import com.galrazo.carclub.utils.MediaListGetter;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import backend.Backend;

/** Publishing a post from the square: text, pictures picked from the phone's albums, uploads. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySquareAddTest {

	/**
	 * The phone's MediaStore as the picker reads it: the external images, a row per real file,
	 * asked for by album (bucket). Its thumbnails are Robolectric's (a file descriptor handed
	 * through a provider cannot be closed on this JVM without opening java.io).
	 */
	public static class Albums extends ContentProvider {
		/**
		 * An in-memory database, filled by album() through insert() and read back by the picker
		 * through query().
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path makes SQLite create the database in memory, so every provider instance
			// starts empty.
			db = SQLiteDatabase.create(null);
			// These column names are the string values of the MediaStore.Images.Media constants
			// that album() puts, so inserted values land in matching columns.
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT,"
					+ " bucket_id TEXT, bucket_display_name TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args,
				String sort) {
			// Only the external images path is answered; any other path yields a null cursor.
			if (!uri.getPath().startsWith("/external/images")) {
				return null;
			}
			SQLiteQueryBuilder query = new SQLiteQueryBuilder();
			query.setTables("images");
			// A caller that adds distinct=true to the uri gets SELECT DISTINCT, so identical
			// projected rows, such as one bucket's id and name repeated per picture, collapse into
			// one.
			query.setDistinct("true".equals(uri.getQueryParameter("distinct")));
			// Selection, arguments and sort order pass straight through; no grouping or having
			// clause is applied.
			return query.query(db, projection, selection, args, null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new row id is appended to the uri. SQLite returns -1 for a failed insert, which
			// would yield an id of -1.
			return ContentUris.withAppendedId(uri, db.insert("images", null, values));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = AppTestSupport.startBackend();
		AppTestSupport.useServer(backend.address());
		// Registering under MediaStore's authority makes content resolver queries for MediaStore
		// uris reach Albums instead of Robolectric's default.
		Robolectric.setupContentProvider(Albums.class, MediaStore.AUTHORITY);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** Makes the phone's album "旅行" of the given pictures, in that order. */
	private static File[] album(byte[]... pictures) throws Exception {
		return album(new File(Environment.getExternalStorageDirectory(), "DCIM/旅行"), pictures);
	}

	/** Makes the phone's album in the folder of the given pictures, in that order. */
	private static File[] album(File folder, byte[]... pictures) throws Exception {
		// Files are named by their index, so the insert order, and with it the _id order, follows
		// the order of the arguments.
		folder.mkdirs();
		File[] files = new File[pictures.length];
		for (int i = 0; i < pictures.length; i++) {
			files[i] = new File(folder, i + ".png");
			Files.write(files[i].toPath(), pictures[i]);
			ContentValues row = new ContentValues();
			row.put(MediaStore.Images.Media.DATA, files[i].getPath());
			row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
			// Every picture in one folder gets the same bucket id, derived from the folder's
			// lower-cased path, so together they form a single album.
			row.put(MediaStore.Images.Media.BUCKET_ID,
					String.valueOf(folder.getPath().toLowerCase().hashCode()));
			row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder.getName());
			RuntimeEnvironment.getApplication().getContentResolver()
					.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		}
		// Every thumbnail Robolectric hands out is the first picture decoded, so the thumbnail
		// views always have an image.
		ShadowMediaStore.setStubBitmapForThumbnails(BitmapFactory.decodeFile(files[0].getPath()));
		return files;
	}

	private static byte[] seeded(String picture) throws Exception {
		// Seeded pictures are read from the backend stub's post files, relative to the working
		// directory of the test run.
		return Files.readAllBytes(new File("stubs/backend/files/posts/" + picture).toPath());
	}

	/** Opens the publishing screen from the square's "new post" button. */
	private static ActivitySquareAdd openAdd(ActivitySquare square) throws Exception {
		square.findViewById(R.id.btn_add).performClick();
		return Robolectric.buildActivity(ActivitySquareAdd.class,
				AppTestSupport.nextStartedActivity(square)).setup().get();
	}

	/**
	 * From the publishing screen, opens the picker, goes to the albums, opens the album and
	 * checks the pictures at the given places of its grid (1 = the newest), then confirms.
	 */
	private static void pick(ActivitySquareAdd add, int... places) throws Exception {
		add.findViewById(R.id.layout_add).performClick();
		Intent toPicker = AppTestSupport.nextStartedActivity(add);
		// The controller is kept so the picker can later receive the album screen's intent as a
		// new intent rather than be built again.
		ActivityController<PhotoPickupActivity> controller = Robolectric.buildActivity(
				PhotoPickupActivity.class, toPicker).setup();
		PhotoPickupActivity picker = controller.get();
		picker.findViewById(R.id.btn_album).performClick();
		AlbumActivity albums = Robolectric.buildActivity(AlbumActivity.class,
				AppTestSupport.nextStartedActivity(picker)).setup().get();
		ListView list = albums.findViewById(R.id.album_list);
		// The album list fills asynchronously; the wait requires exactly one album.
		AppTestSupport.waitFor("the album", () -> list.getCount() == 1);
		list.performItemClick(null, 0, 0);
		// Delivering the album's intent to the existing picker keeps the picker whose result is
		// read after btn_ok.
		controller.newIntent(AppTestSupport.nextStartedActivity(albums));
		GridView grid = picker.findViewById(R.id.myGrid);
		// Place 0 of the grid is not a picture, so with places 1, 2 and 3 the wait needs at least
		// 4 cells: the three pictures plus place 0.
		AppTestSupport.waitFor("its pictures", () -> grid.getCount() > places.length);
		for (int place : places) {
			// getView with no recycled view builds a fresh row for that place; clicking its toggle
			// selects the picture behind it.
			grid.getAdapter().getView(place, null, grid).findViewById(R.id.toggle_button)
					.performClick();
		}
		picker.findViewById(R.id.btn_ok).performClick();
		// Robolectric keys request codes by intent filter, which the album's reopening of the
		// picker overwrote; the picker's result goes back under the code the screen used.
		ReflectionHelpers.callInstanceMethod(add, "onActivityResult", ClassParameter.from(
				int.class, 0), ClassParameter.from(int.class, shadowOf(picker).getResultCode()),
				ClassParameter.from(Intent.class, shadowOf(picker).getResultIntent()));
	}

	/** The bytes served at the url. */
	private static byte[] download(String url) throws Exception {
		// Reads the whole response into memory.
		return new URL(url).openStream().readAllBytes();
	}

	/** A PNG of random pixels, between three and four upload blocks (128 KiB) long. */
	private static byte[] noisePicture() throws Exception {
		// Random pixels barely compress, so 400×400×3 = 480000 raw bytes stay above 393216 (three
		// 128 KiB blocks) and below 524288 (four).
		BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
		// A fixed seed gives the same picture on every run.
		Random random = new Random(1);
		for (int x = 0; x < 400; x++) {
			for (int y = 0; y < 400; y++) {
				image.setRGB(x, y, random.nextInt());
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/**
	 * A relay in front of the backend, as the network between it and the phone. For each upload
	 * block it notes where the block starts and the offset that the backend's 201 answer tells
	 * the phone to go on from (-1 for any other answer); it drops the connection of the block at
	 * index cut or, given a status, answers that block and every later one with it.
	 */
	private HttpServer relay(final int cut, final int status, final List<long[]> blocks)
			throws Exception {
		// Port 0 lets the system pick a free loopback port; tests read the chosen port from
		// getAddress().
		HttpServer relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				0), 0);
		relay.createContext("/", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("X-Content-Range");
			long[] block = { -1, -1 };
			if (range != null) {
				// For a header such as "bytes 131072-262143/480123", the characters from index 6
				// up to the dash give 131072.
				block[0] = Long.parseLong(range.substring(6, range.indexOf('-')));
				// The block is recorded before its fate is decided, so dropped and refused blocks
				// also appear in the list.
				blocks.add(block);
				// With no status, only the block at index cut is dropped and later blocks pass
				// through. With cut 2, blocks 0 and 1 are forwarded and the third connection is
				// closed unanswered.
				if (blocks.size() == cut + 1 && status == 0) {
					exchange.close();
					return;
				}
				// With a status, the block at index cut and every later one get that status with
				// no body (-1); with cut 0 that is every block.
				if (blocks.size() > cut && status != 0) {
					exchange.sendResponseHeaders(status, -1);
					exchange.close();
					return;
				}
			}
			// Path and query are forwarded unchanged together with three headers; other request
			// headers are not copied. Requests without a range header are always forwarded.
			HttpURLConnection server = (HttpURLConnection) new URL("http://" + backend.address()
					+ exchange.getRequestURI()).openConnection();
			server.setRequestMethod(exchange.getRequestMethod());
			for (String name : new String[] { "Content-Type", "Session-ID", "X-Content-Range" }) {
				server.setRequestProperty(name, exchange.getRequestHeaders().getFirst(name));
			}
			byte[] body = exchange.getRequestBody().readAllBytes();
			// A body is written only when the request carried one.
			if (body.length > 0) {
				server.setDoOutput(true);
				server.getOutputStream().write(body);
			}
			byte[] reply = server.getInputStream().readAllBytes();
			if (server.getResponseCode() == 201) {
				String received = new String(reply, "UTF-8");
				// A 201 reply such as "0-131071/480123" gives the text between the first dash and
				// the slash, plus one: 131072, the offset the next block should start at.
				block[1] = Long.parseLong(received.substring(received.indexOf('-') + 1,
						received.indexOf('/'))) + 1;
			}
			// The backend's status and body go back to the app unchanged.
			exchange.sendResponseHeaders(server.getResponseCode(), reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		relay.start();
		return relay;
	}

	@Test
	public void postWithTwoAlbumPicturesShowsOnTheWallWithBothFromTheBackend() throws Exception {
		// The three seeded pictures become files 0, 1 and 2 in one album; file 2 is the newest.
		File[] files = album(seeded("hill1.png"), seeded("hill2.png"), seeded("hill3.png"));
		// The seeded wall holds two posts before publishing.
		final ActivitySquare square = ActivitySquareTest.openSquare(2);
		ActivitySquareAdd add = openAdd(square);
		EditText text = add.findViewById(R.id.input_weibo);
		text.append("棋盘山的云");
		// Moving the cursor to the end makes the emoticon chosen next land after the text.
		text.setSelection(text.length());
		add.findViewById(R.id.layout_emotion).performClick();
		((GridView) add.findViewById(R.id.emotion_view)).performItemClick(null, 0, 0);
		pick(add, 1, 2, 3); // the newest first: files 2, 1, 0
		LinearLayout thumbnails = add.findViewById(R.id.selected_image_layout);
		assertEquals(4, thumbnails.getChildCount()); // and the "add" tile
		assertNotNull(((ImageView) thumbnails.getChildAt(0).findViewById(R.id.img)).getDrawable());
		// Removing the first thumbnail drops file 2, leaving files 1 and 0 in that order for
		// upload.
		thumbnails.getChildAt(0).findViewById(R.id.img_del).performClick();
		assertEquals(3, thumbnails.getChildCount());

		add.findViewById(R.id.bt_function).performClick();
		AppTestSupport.waitForToast("发布成功");
		assertTrue(add.isFinishing());
		// After publishing, the wall reloads to three posts with the new one first.
		AppTestSupport.waitFor("the post", () -> ActivitySquareTest.posts(square).size() == 3);
		ClubPost post = ActivitySquareTest.posts(square).get(0);
		assertEquals("棋盘山的云[微笑]", post.getDescription());
		// The post's pictures are stored as a ';'-separated list of urls in thumbnail order.
		String[] pictures = post.getPic().split(";");
		assertEquals(2, pictures.length);
		assertArrayEquals(Files.readAllBytes(files[1].toPath()), download(pictures[0]));
		assertArrayEquals(Files.readAllBytes(files[0].toPath()), download(pictures[1]));
		ListView wall = square.findViewById(R.id.lv_square);
		GridView grid = ((HeaderViewListAdapter) wall.getAdapter()).getWrappedAdapter().getView(0,
				null, wall).findViewById(R.id.gridview);
		assertEquals(2, grid.getAdapter().getCount());
	}

	@Test
	public void uploadCutOffFailsThenTheRetryGoesOnFromTheOffsetsTheBackendReports()
			throws Exception {
		// One noise picture spans four upload blocks.
		File[] files = album(noisePicture());
		final ActivitySquare square = ActivitySquareTest.openSquare(2);
		ActivitySquareAdd add = openAdd(square);
		pick(add, 1);
		List<long[]> blocks = new CopyOnWriteArrayList<long[]>();
		HttpServer relay = relay(2, 0, blocks);
		// The app's offlineurl is pointed at the relay, so requests built from it pass through the
		// relay.
		MyApp.offlineurl = "http://127.0.0.1:" + relay.getAddress().getPort();
		try {
			add.findViewById(R.id.bt_function).performClick();
			AppTestSupport.waitForToast("文件上传失败，请重试");
			add.findViewById(R.id.bt_function).performClick();
			AppTestSupport.waitForToast("发布成功");
			// Blocks 0 and 1 succeeded and block 2 was dropped, so index 3 is the first block of
			// the retry; it must start at offset 0.
			assertEquals(0, blocks.get(3)[0]); // the retry starts afresh
			for (int i = 1; i < blocks.size(); i++) {
				// Blocks without a 201 answer (-1) are skipped, so the jump from the dropped block
				// back to 0 is not checked. Every other block must start where the previous answer
				// said.
				if (blocks.get(i - 1)[1] >= 0) {
					assertEquals(blocks.get(i - 1)[1], blocks.get(i)[0]);
				}
			}
			AppTestSupport.waitFor("the post", () -> ActivitySquareTest.posts(square).size() == 3);
			assertArrayEquals(Files.readAllBytes(files[0].toPath()), download(ActivitySquareTest
					.posts(square).get(0).getPic().split(";")[0]));
		} finally {
			relay.stop(0);
		}
	}

	@Test
	public void uploadAnsweredWithAnErrorThreeTimesFails() throws Exception {
		album(seeded("hill1.png"));
		ActivitySquareAdd add = openAdd(ActivitySquareTest.openSquare(2));
		pick(add, 1);
		List<long[]> blocks = new CopyOnWriteArrayList<long[]>();
		// Cut 0 with 503 refuses every block.
		HttpServer relay = relay(0, 503, blocks);
		MyApp.offlineurl = "http://127.0.0.1:" + relay.getAddress().getPort();
		try {
			add.findViewById(R.id.bt_function).performClick();
			AppTestSupport.waitForToast("文件上传失败，请重试");
			// The app gives up after three refused attempts, and the screen stays open for another
			// try.
			assertEquals(3, blocks.size());
			assertFalse(add.isFinishing());
		} finally {
			relay.stop(0);
		}
	}

	@Test
	public void postWithNeitherTextNorPictureIsRefused() throws Exception {
		ActivitySquareAdd add = openAdd(ActivitySquareTest.openSquare(2));

		add.findViewById(R.id.bt_function).performClick();
		AppTestSupport.waitForToast("内容不能为空");
		// An empty post is refused before any request, and the screen stays open.
		assertFalse(add.isFinishing());
	}

	@Test
	public void forbiddenWordIsRefusedAndTheTextKept() throws Exception {
		final ActivitySquare square = ActivitySquareTest.openSquare(2);
		ActivitySquareAdd add = openAdd(square);
		AppTestSupport.setText(add, R.id.input_weibo, "代开发票");

		add.findViewById(R.id.bt_function).performClick();
		AppTestSupport.waitForToast("内容含有不合法词语");
		assertFalse(add.isFinishing());
		// A refused post leaves the typed text in place.
		assertEquals("代开发票", AppTestSupport.text(add, R.id.input_weibo));
	}

	@Test
	public void textOverTheLimitIsRefusedFromTheKeyboardsDoneToo() throws Exception {
		ActivitySquareAdd add = openAdd(ActivitySquareTest.openSquare(2));
		EditText text = add.findViewById(R.id.input_weibo);
		// 141 characters is one over the 140 limit.
		text.setText("棋".repeat(141));

		// The keyboard's done action runs the same length check as the publish button.
		text.onEditorAction(EditorInfo.IME_ACTION_DONE);
		AppTestSupport.waitForToast("最多只能输入140个字");
		assertFalse(add.isFinishing());
	}

	@Test
	public void cameraAlbumIsListedOnce() throws Exception {
		// The album folder is the relative path named by the camera bucket constant, with one
		// picture in it.
		album(new File(MediaListGetter.CAMERA_IMAGE_BUCKET_NAME), seeded("hill1.png"));
		ActivitySquareAdd add = openAdd(ActivitySquareTest.openSquare(2));
		add.findViewById(R.id.layout_add).performClick();
		PhotoPickupActivity picker = Robolectric.buildActivity(PhotoPickupActivity.class,
				AppTestSupport.nextStartedActivity(add)).setup().get();

		picker.findViewById(R.id.btn_album).performClick();
		AlbumActivity albums = Robolectric.buildActivity(AlbumActivity.class,
				AppTestSupport.nextStartedActivity(picker)).setup().get();
		ListView list = albums.findViewById(R.id.album_list);
		AppTestSupport.waitFor("the albums", () -> list.getCount() > 0);
		// The camera album must appear once, not twice.
		assertEquals(1, list.getCount());
	}
}
