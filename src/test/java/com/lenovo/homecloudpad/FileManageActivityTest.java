package com.lenovo.homecloudpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.homecloudpad.content.FileListAdatperData;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.data.HomeCloudPreferences;
import com.lenovo.homecloudpad.view.DataManagerPage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import box.BoxHost;

/**
 * The file jobs from the data-manager page (the main screen's page) into the public and private file lists,
 * against the box stand-in, checking the box's data folder afterwards.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class FileManageActivityTest {
	/**
	 * The box's data folder, relative to the working directory. It is rebuilt before each test, so
	 * every test sees only the seeded files.
	 */
	private static final File DATA = new File("target/box-files");
	private AppHost host;
	private String accessId;

	@Before
	public void start() throws Exception {
		// Deleting first removes what earlier tests left behind, including share links.
		delete(DATA);
		put("Photo/a.jpg");
		put("Public/Document/notes.txt");
		put("Private/admin/work/plan.txt");
		Properties settings = new Properties();
		settings.setProperty("box.data", DATA.getPath());
		settings.setProperty("box.init", "language,admin,wifi,lenovo_id");
		host = new AppHost();
		// Setting current lets the host's bindService shadow route binds to this host. Because
		// launch() is skipped, there is no launcher screen on the stack.
		AppHost.current = host;
		host.box = new BoxHost(settings);
		host.box.start();
		signIn();
	}

	@After
	public void stop() {
		if (host != null) {
			host.stop();
		}
	}

	@Test
	public void browsesFoldersAndGoesBackUp() throws Exception {
		// An 8x8 red PNG, so its thumbnail can be checked by the centre pixel at (4, 4).
		Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(new File(DATA, "Photo/red.png"))) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		open(1);
		assertEquals("[Camera_Auto_Upload, Photo, Public]", names().toString());
		item("Photo");
		host.until(() -> names().contains("red.png"));
		View row = ((GridView) host.find("file_list")).getChildAt(names().indexOf("red.png"));
		ImageView logo = (ImageView) row.findViewById(id("file_logo"));
		// The logo is filled after the listing appears, so the test waits until its drawable is a
		// BitmapDrawable.
		host.until(() -> logo.getDrawable() instanceof BitmapDrawable);
		assertEquals(Color.RED, ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(4, 4));
		host.click("left_button");
		host.until(() -> names().contains("Public"));
		// A second page screen goes on top and taps into the private list, where work is the
		// seeded folder of admin.
		open(2);
		host.until(() -> names().contains("work"));
		item("work");
		host.until(() -> names().contains("plan.txt"));
	}

	@Test
	public void newFolderAtThePublicRootIsNoMediaShare() throws Exception {
		open(1);
		// right_button opens the folder-name screen, and rename confirms the name.
		host.click("right_button");
		type("new_name", "Trip");
		host.click("rename");
		// Two screens means only the page and the list are left after the name screen closed. The
		// title then reads Trip.
		host.until(() -> host.screens.size() == 2 && "Trip".equals(title()));
		assertTrue(new File(DATA, "Trip").isDirectory());
		assertEquals("-A", host.box.state.dirTypes.get("Trip"));

		// A second folder with the same name is refused with a toast, and the name screen stays on
		// top.
		host.click("left_button");
		host.until(() -> names().contains("Trip"));
		host.click("right_button");
		type("new_name", "Trip");
		host.click("rename");
		host.runFor(500);
		assertEquals("The folder exists", ShadowToast.getTextOfLatestToast());
		assertEquals("NewFileActivity", host.top().getClass().getSimpleName());
	}

	/** Typed far into the name, then the whole name replaced by one over 254 bytes: it is cut to fit and the screen stays. */
	@Test
	public void overLongNameAfterAnEditFarInIsCut() throws Exception {
		open(1);
		host.click("right_button");
		// 100 'a' characters, then a 'b' inserted at offset 100, which is the end of the text, so
		// the edit lands far into the name.
		type("new_name", new String(new char[100]).replace('\0', 'a'));
		EditText name = (EditText) host.find("new_name");
		name.getText().insert(100, "b");
		// 90 copies of one CJK character take 270 bytes in UTF-8, which is over 254, so the field
		// has to cut the name.
		name.setText(new String(new char[90]).replace('\0', '\u6587'));
		assertTrue(name.getText().toString().getBytes().length <= 254);
		assertEquals("NewFileActivity", host.top().getClass().getSimpleName());
	}

	@Test
	public void renamesAFile() throws Exception {
		open(1);
		item("Public");
		item("Document");
		// select turns on multi-select and ticks notes.txt; the rename button then acts on that
		// selection.
		select("notes.txt");
		host.click("muti_rename");
		// A name containing '?' is refused with the invalid-name toast. The field is then retyped
		// and sent again.
		type("new_name", "minutes.txt?");
		host.click("rename");
		assertEquals(host.app.getString(R.string.file_name_invalid), ShadowToast.getTextOfLatestToast());
		type("new_name", "minutes.txt");
		host.click("rename");
		host.until(() -> names().contains("minutes.txt"));
		assertTrue(new File(DATA, "Public/Document/minutes.txt").isFile());
		assertFalse(new File(DATA, "Public/Document/notes.txt").exists());
	}

	@Test
	public void deletesSeveral() throws Exception {
		put("Photo/b.jpg");
		// An empty folder is deleted together with a file, so b.jpg should be the only entry left.
		new File(DATA, "Photo/old").mkdir();
		open(1);
		item("Photo");
		select("a.jpg");
		select("old");
		host.click("muti_delete");
		// dialog_button2 confirms the delete.
		host.click("dialog_button2");
		host.until(() -> names().toString().equals("[b.jpg]"));
		assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(DATA, "Photo/a.jpg").exists() || new File(DATA, "Photo/old").exists());
	}

	/** An entry that is no longer a file answers 9997; the run still ends, with a reload and the failure shown. */
	@Test
	public void deleteRunEndsWhenOneFails() throws Exception {
		put("Photo/b.jpg");
		open(1);
		item("Photo");
		select("a.jpg");
		select("b.jpg");
		// After the selection is made, b.jpg is replaced by a folder of the same name, so the box
		// fails on that entry while a.jpg is still deleted.
		new File(DATA, "Photo/b.jpg").delete();
		new File(DATA, "Photo/b.jpg").mkdir();
		host.click("muti_delete");
		host.click("dialog_button2");
		host.until(() -> "Delete failed".equals(ShadowToast.getTextOfLatestToast()));
		// The reload lists b.jpg as a folder, which shows the listing was fetched from the box
		// again.
		host.until(() -> names().toString().equals("[b.jpg]") && entry("b.jpg").isFolder());
		assertFalse(new File(DATA, "Photo/a.jpg").exists());
	}

	@Test
	public void movesAFolderIntoAnother() throws Exception {
		open(1);
		item("Public");
		// Document is the only entry in Public, so an empty listing back on two screens marks the
		// end of the move.
		select("Document");
		host.click("muti_moveto");
		// In the picker, public_list chooses the public tree, and start confirms the folder now
		// shown as the target.
		host.click("public_list");
		host.until(() -> names().contains("Photo"));
		item("Photo");
		host.click("start");
		host.until(() -> host.screens.size() == 2 && names().isEmpty());
		assertTrue(new File(DATA, "Photo/Document/notes.txt").isFile());
		assertFalse(new File(DATA, "Public/Document").exists());
	}

	/** A folder of the same name at the target: the move fails and the picker stays open. */
	@Test
	public void moveOntoAnExistingNameFails() throws Exception {
		// Creating Photo/Document beforehand makes the move collide with an existing name.
		new File(DATA, "Photo/Document").mkdir();
		open(1);
		item("Public");
		select("Document");
		host.click("muti_moveto");
		host.click("public_list");
		host.until(() -> names().contains("Photo"));
		item("Photo");
		host.click("start");
		host.until(() -> "Move failed".equals(ShadowToast.getTextOfLatestToast()));
		// The extra wait gives any screen time to close before the count; the page, the list and
		// the picker's screens make four.
		host.runFor(300);
		assertEquals(4, host.screens.size());
		assertTrue(new File(DATA, "Public/Document/notes.txt").isFile());
	}

	@Test
	public void copiesAFile() throws Exception {
		open(2);
		item("work");
		select("plan.txt");
		host.click("muti_copyto");
		host.click("public_list");
		host.until(() -> names().contains("Public"));
		item("Public");
		host.click("start");
		host.until(() -> host.screens.size() == 2);
		// runFor gives the copy time to finish before the files are checked on disk.
		host.runFor(300);
		assertTrue(new File(DATA, "Public/plan.txt").isFile());
		// The copy leaves the source file where it was.
		assertTrue(new File(DATA, "Private/admin/work/plan.txt").isFile());
	}

	@Test
	public void sharesAPrivateFolderAndCancels() throws Exception {
		open(2);
		select("work");
		host.click("muti_share");
		// The entry's mask changes once the share is done, and the box has linked the folder under
		// Public/share/admin.
		host.until(() -> "2".equals(entry("work").getMask()));
		assertTrue(Files.isSymbolicLink(new File(DATA, "Public/share/admin/work").toPath()));
		// Selecting the folder again and pressing share a second time undoes the share and removes
		// the link.
		select("work");
		host.click("muti_share");
		host.until(() -> "0".equals(entry("work").getMask()));
		assertFalse(new File(DATA, "Public/share/admin/work").exists());
	}

	@Test
	public void searchesAndOpensAResult() throws Exception {
		open(1);
		host.click("search_button");
		type("title_search", "doc");
		host.click("file_search");
		// The search for doc matches only the Document folder. find is checked for null first
		// because the grid may not exist yet.
		host.until(() -> host.find("search_list") != null && ((GridView) host.find("search_list")).getCount() == 1);
		((GridView) host.find("search_list")).performItemClick(null, 0, 0);
		host.until(() -> "Document".equals(title()) && names().contains("notes.txt"));
	}

	/** Signed out on the box, the private root is refused and stays unlisted; search still opens from there. */
	@Test
	public void searchOpensAtAnUnlistedPrivateRoot() throws Exception {
		// Logging this access id out on the box makes later calls that use it be refused.
		security("userLogout", "access_id", accessId);
		// show is used instead of open because the private list stays empty, and open would wait
		// for the full ten seconds.
		show(2);
		host.until(() -> "Access denied".equals(ShadowToast.getTextOfLatestToast()));
		host.click("search_button");
		host.runFor(200);
		assertEquals("FileSearchList", host.top().getClass().getSimpleName());
	}

	/** Searched from the public root, the results follow a rename and a copy; an empty keyword is sent as it is. */
	@Test
	public void searchResultsFollowRenameAndCopy() throws Exception {
		put("Public/Document/memo1.txt");
		put("Photo/memo2.txt");
		open(1);
		host.click("search_button");
		// With an empty keyword, the results include notes.txt.
		type("title_search", "");
		host.click("file_search");
		host.until(() -> found().contains("notes.txt"));
		type("title_search", "memo");
		host.click("file_search");
		// memo matches one file in each tree, and the results are listed in this order.
		host.until(() -> found().toString().equals("[memo1.txt, memo2.txt]"));
		pick("memo1.txt");
		host.click("muti_rename");
		type("new_name", "memo3.txt");
		host.click("rename");
		// The renamed file takes the place of its old name in the results without a new search.
		host.until(() -> found().toString().equals("[memo2.txt, memo3.txt]"));
		pick("memo3.txt");
		host.click("muti_copyto");
		host.click("public_list");
		host.until(() -> names().contains("Photo"));
		item("Photo");
		host.click("start");
		// The copy into Photo appears as a second memo3.txt in the same results.
		host.until(() -> found().toString().equals("[memo2.txt, memo3.txt, memo3.txt]"));
		assertTrue(new File(DATA, "Photo/memo3.txt").isFile());
	}

	private List<String> found() {
		return names(host, "search_list");
	}

	private void pick(String name) throws InterruptedException {
		select(host, "search_list", name);
	}

	private String title() {
		return ((TextView) host.find("title")).getText().toString();
	}

	/** Opens the public (1) or private (2) file list from the data-manager page, on a screen of its own. */
	private void open(int tree) throws Exception {
		show(tree);
		host.until(() -> !names().isEmpty());
	}

	private void show(int tree) throws Exception {
		show(host, tree);
	}

	/** Taps the public (1) or private (2) files button of the data-manager page, shown on a screen of its own. */
	static void show(AppHost host, int tree) throws Exception {
		// A bare Robolectric Activity holds the page. It is added as a screen with no caller and
		// request code -1, so ending it sends no result.
		ActivityController<Activity> main = Robolectric.buildActivity(Activity.class).setup();
		main.get().setContentView(new DataManagerPage(main.get()));
		host.screens.add(new AppHost.Screen(main, null, -1));
		// The click goes through AppHost, and drive() starts on top the list activity the page
		// asks for.
		host.click(tree == 1 ? "public_file_btn" : "private_file_btn");
	}

	private List<String> names() {
		return names(host, "file_list");
	}

	/** The names that this file grid on screen lists. */
	static List<String> names(AppHost host, String gridId) {
		List<String> out = new ArrayList<String>();
		GridView grid = (GridView) host.find(gridId);
		// A grid that is not on screen yet gives an empty list, which the until() waits rely on.
		for (int i = 0; grid != null && i < grid.getCount(); i++) {
			out.add(((FileListAdatperData) grid.getItemAtPosition(i)).getFileName());
		}
		return out;
	}

	private FileListAdatperData entry(String name) {
		return (FileListAdatperData) ((GridView) host.find("file_list")).getItemAtPosition(names().indexOf(name));
	}

	/** Taps a folder and waits for its listing. */
	private void item(String name) throws Exception {
		GridView grid = (GridView) host.find("file_list");
		// The item is clicked by position with a null view, then the test waits for the title to
		// name the folder.
		grid.performItemClick(null, names().indexOf(name), 0);
		host.until(() -> name.equals(title()));
	}

	private void select(String name) throws InterruptedException {
		select(host, "file_list", name);
	}

	/** Long-presses into multi-select (once) and ticks this entry's box in this file grid. */
	static void select(AppHost host, String gridId, String name) throws InterruptedException {
		GridView grid = (GridView) host.find(gridId);
		int at = names(host, gridId).indexOf(name);
		// The menu is visible once multi-select is on, so only the first pick does a long-press.
		if (host.find("menu").getVisibility() != View.VISIBLE) {
			grid.getOnItemLongClickListener().onItemLongClick(grid, null, at, 0);
		}
		// The adapter builds the row for that position afresh, and the click goes to that row's
		// selected box.
		grid.getAdapter().getView(at, null, grid).findViewById(grid.getResources().getIdentifier("selected", "id", host.app.getPackageName())).performClick();
		host.runFor(100);
	}

	private void type(String idName, String text) throws InterruptedException {
		// The looper runs first, so the screen holding the field has been started before the text
		// is set.
		host.runFor(100);
		((EditText) host.find(idName)).setText(text);
	}

	private int id(String name) {
		return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
	}

	/** Signs in on the box as the login screen would and leaves the address and access id where the app reads them. */
	private void signIn() throws Exception {
		// userLogin replies with JSON text that holds access_id. The id is kept for tests that
		// sign out on the box.
		accessId = new JSONObject(security("userLogin", "username", "admin", "password", "admin")).getString("access_id");
		HomeCloudPreferences.load(host.app);
		HomeCloudPreferences.setIp(BoxHost.HOST);
		HomeCloudPreferences.setPort(BoxHost.HTTP_PORT);
		// The %1$s slot takes a service name, in the same form as the securitymanager URL in
		// security().
		HomeCloudPreferences.setUrl("http://" + BoxHost.HOST + "/wsc/%1$s.php?");
		HomeCloudPreferences.save();
		// The access id and the user name go where the app reads them for its calls.
		HomeCloudData.setAccessId(accessId);
		HomeCloudData.setUserName("admin");
	}

	private static String security(String action, String... properties) throws Exception {
		SoapObject call = new SoapObject("http://lenovo.com/hcc/securitymanager", action);
		// properties holds name and value pairs; an odd count fails on the last index.
		for (int i = 0; i < properties.length; i += 2) {
			call.addProperty(properties[i], properties[i + 1]);
		}
		SoapSerializationEnvelope env = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		env.bodyOut = call;
		env.dotNet = true;
		// Sends SOAP 1.1 with dotNet set, an empty SOAPAction and a 10-second timeout to the box's
		// security endpoint.
		new HttpTransportSE("http://" + BoxHost.HOST + "/wsc/securitymanager.php?", 10000).call("", env);
		return env.getResponse().toString();
	}

	private static void put(String path) throws IOException {
		File f = new File(DATA, path);
		f.getParentFile().mkdirs();
		// Each file holds its own relative path as its bytes, so every file's content is
		// different.
		Files.write(f.toPath(), path.getBytes());
	}

	private static void delete(File f) throws IOException {
		// A symbolic link is removed as a link without entering it, so a share link into Private
		// leaves its target alone. deleteIfExists lets a missing folder pass.
		if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
			for (File c : f.listFiles()) {
				delete(c);
			}
		}
		Files.deleteIfExists(f.toPath());
	}
}
