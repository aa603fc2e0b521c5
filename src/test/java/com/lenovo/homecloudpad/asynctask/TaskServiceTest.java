/*
 * Each test empties DATA and the local download folder, starts a BoxHost serving DATA, signs in as
 * admin over SOAP and creates a TaskService, shared through the static HomeCloudData.taskService.
 * Tests hand it TaskFileData for downloads (flag 1) and uploads (flag 2), or start a sync or
 * camera backup, then poll with until, which drains the main looper every 20 ms for up to 30 s.
 * Status broadcasts are gathered by states. Results are checked by comparing bytes and times on
 * the box's disk and the tablet's. signIn and delete are public static for use by other tests.
 */
package com.lenovo.homecloudpad.asynctask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.lenovo.homecloudpad.BeaconApplication;

import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.content.TaskFileData;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.data.HomeCloudPreferences;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.utils.TaskDBUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.function.BooleanSupplier;

import box.BoxHost;

import static org.robolectric.Shadows.shadowOf;

/** Transfers through the task service against the box stand-in, checking the bytes on both sides. */
@RunWith(RobolectricTestRunner.class)
public class TaskServiceTest {
	private static final File DATA = new File("target/box-transfer");
	private BoxHost box;
	private TaskService service;
	private ServiceController<TaskService> controller;

	/**
	 * The box is started before signIn, which calls it, and sign-in comes before the service is
	 * created, so the address and access id are already stored.
	 */
	@Before
	public void start() throws Exception {
		delete(DATA);
		delete(new File(Constant.LOCAL_DOWNLOAD_FOLDER));
		new File(DATA, "Public").mkdirs();
		Properties settings = new Properties();
		settings.setProperty("box.data", DATA.getPath());
		settings.setProperty("box.init", "language,admin,wifi,lenovo_id");
		box = new BoxHost(settings);
		box.start();
		signIn();
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("tablet-1");
		HomeCloudData.syscTime = "0"; // sync after each sync, the schedule that registers no alarm receiver
		controller = Robolectric.buildService(TaskService.class).create();
		service = controller.get();
		HomeCloudData.taskService = service;
	}

	@After
	public void stop() {
		HomeCloudData.taskService = null;
		if (box != null) {
			box.stop();
		}
		if (controller != null) {
			controller.destroy(); // its file observers hold inotify instances
		}
	}

	@Test
	public void downloadsABoxFile() throws Exception {
		// 300 * 1024 + 7 = 307207 bytes, a length that is not a multiple of 1024.
		byte[] bytes = put("Public/song.bin", 300 * 1024 + 7);
		service.addDownLoad(download("Public/song.bin", bytes.length));
		File local = new File(Constant.LOCAL_DOWNLOAD_FOLDER, "song.bin");
		until(local::exists);
		assertArrayEquals(bytes, Files.readAllBytes(local.toPath()));
		// A finished download leaves no .tmp beside the file.
		assertFalse(new File(local.getPath() + ".tmp").exists());
	}

	@Test
	public void aPausedDownloadResumesWhereItStopped() throws Exception {
		// 48 MiB, so the transfer is still running when the pause is sent.
		byte[] bytes = put("Public/film.bin", 48 * 1024 * 1024);
		TaskFileData data = download("Public/film.bin", bytes.length);
		service.addDownLoad(data);
		File tmp = new File(Constant.LOCAL_DOWNLOAD_FOLDER, "film.bin.tmp");
		until(() -> tmp.length() > 0);
		service.pauseTask(data);
		long paused = tmp.length();
		Thread.sleep(300);
		assertTrue(paused < bytes.length);
		// The pause flag reads "0" once paused, against the "1" a running task starts with.
		assertEquals("0", data.getPause());
		long kept = tmp.length();
		// The same TaskFileData is added again to resume; kept being above 0 shows there was
		// partial data to continue from.
		service.addDownLoad(data);
		File local = new File(Constant.LOCAL_DOWNLOAD_FOLDER, "film.bin");
		until(local::exists);
		assertTrue(kept > 0);
		assertArrayEquals(bytes, Files.readAllBytes(local.toPath()));
	}

	/** A resumed download whose earlier part differs from the box's file fails the MD5 check and is fetched again whole. */
	@Test
	public void anMd5MismatchFetchesTheFileAgain() throws Exception {
		byte[] bytes = put("Public/doc.bin", 500 * 1024);
		File tmp = new File(Constant.LOCAL_DOWNLOAD_FOLDER, "doc.bin.tmp");
		tmp.getParentFile().mkdirs();
		// 250 KiB of zeros, unlike the box's random bytes, so continuing from this .tmp alone
		// would give a different file.
		Files.write(tmp.toPath(), new byte[250 * 1024]);
		service.addDownLoad(download("Public/doc.bin", bytes.length));
		File local = new File(Constant.LOCAL_DOWNLOAD_FOLDER, "doc.bin");
		until(local::exists);
		assertArrayEquals(bytes, Files.readAllBytes(local.toPath()));
	}

	/** The size of a box file comes back with the success code. */
	@Test
	public void theSizeOfABoxFileComesBackAsASuccess() throws Exception {
		put("Public/size.bin", 1234);
		List<String> answer = new ArrayList<String>();
		// Only the four-argument onComplete records; the expected "0 1234" shows the path argument
		// carries the file's size.
		HC_Action.getInstance().getFileSize("Public/size.bin", new HC_Action.AsyCallBackWithPathListener() {
			public void onComplete(int api, int code, String response, String path) {
				answer.add(code + " " + path);
			}
			public void onComplete(int api, int code, String response) {
			}
			public void onPreExecute(int api) {
			}
			public void onCancelled(int api) {
			}
		});
		until(() -> !answer.isEmpty());
		assertEquals("0 1234", answer.get(0));
	}

	@Test
	public void uploadsALocalFile() throws Exception {
		File src = new File(Constant.LOCAL_DOWNLOAD_FOLDER, "notes.bin");
		src.getParentFile().mkdirs();
		byte[] bytes = random(450 * 1024 + 3);
		Files.write(src.toPath(), bytes);
		// An hour ago, cut to the whole second: at 7200500 ms this gives (7200 - 3600) * 1000 =
		// 3600000 ms.
		long written = (System.currentTimeMillis() / 1000 - 3600) * 1000;
		src.setLastModified(written);
		TaskFileData data = new TaskFileData();
		// Flag 2 marks an upload; pause "1" matches what download() sets for a running task.
		data.setFlag(2);
		data.setPause("1");
		data.setTransmissionSize(0);
		data.setFileName("notes.bin");
		data.setFileSize(bytes.length);
		data.setUri("Public/notes.bin");
		data.setSrc(src.getAbsolutePath());
		service.addUpLoad(data);
		File remote = new File(DATA, "Public/notes.bin");
		// the box file gets the local file's time after the upload's end is told
		until(() -> TaskDBUtil.queryTable(service, 2, null).isEmpty() && remote.lastModified() == written);
		assertArrayEquals(bytes, Files.readAllBytes(remote.toPath()));
	}

	/** A local folder goes up as it is: its folders made in one dirAddV2, then one upload task a file. */
	@Test
	public void uploadsALocalFolder() throws Exception {
		File folder = new File(Constant.LOCAL_DOWNLOAD_FOLDER, "trip");
		new File(folder, "day1/empty").mkdirs();
		byte[] a = random(1234), b = random(210 * 1024);
		Files.write(new File(folder, "list.txt").toPath(), a);
		Files.write(new File(folder, "day1/photo.jpg").toPath(), b);
		FolderOperate op = new FolderOperate(folder.getPath(), "|/Public");
		op.uploadFolder();
		// Two tasks, one per file; the empty folder day1/empty yields no task but is made on the
		// box, as checked below.
		assertEquals(2, op.getTaskFileDatas().size());
		for (TaskFileData data : op.getTaskFileDatas()) {
			service.addUpLoad(data);
		}
		until(() -> TaskDBUtil.queryTable(service, 2, null).isEmpty());
		assertTrue(new File(DATA, "Public/trip/day1/empty").isDirectory());
		assertArrayEquals(a, Files.readAllBytes(new File(DATA, "Public/trip/list.txt").toPath()));
		assertArrayEquals(b, Files.readAllBytes(new File(DATA, "Public/trip/day1/photo.jpg").toPath()));
	}

	/** A file new on each side, and one the box changed since the last sync, end up alike on both. */
	@Test
	public void syncCarriesAChangeOnEachSide() throws Exception {
		BeaconApplication app = (BeaconApplication) RuntimeEnvironment.getApplication();
		File local = new File(Constant.SYNC_FOLDER_ROOT + "/box/admin"), remote = new File(DATA, "Private/admin/Auto_Sync");
		delete(local);
		app.setHccSyncFolder("Private/admin/Auto_Sync");
		app.setSyncFolder(local.getPath());
		onWifi();
		local.mkdirs();
		// Gives external storage 2^20 blocks, with 2^19 free and 2^19 available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		byte[] mine = random(1000), theirs = put("Private/admin/Auto_Sync/plan.txt", 2000);
		Files.write(new File(local, "tablet.txt").toPath(), mine);
		// Registered before syncDirCheck so no status broadcast of this run is missed.
		List<Integer> states = states(".Sync", "sync_status");
		service.syncDirCheck();
		// Waits for at least two statuses with the latest being 0.
		until(() -> states.size() > 1 && states.get(states.size() - 1) == 0);
		assertEquals(-1, service.getSyncErroe());
		assertArrayEquals(mine, Files.readAllBytes(new File(remote, "tablet.txt").toPath()));
		assertArrayEquals(theirs, Files.readAllBytes(new File(local, "plan.txt").toPath()));
		assertEquals(-1, service.getSyncErroe());

		// the box's copy changes, keeping its size, the tablet gets a new file: the next sync carries each
		byte[] changed = theirs.clone(), more = random(700);
		// Only the first byte changes, so the size stays the same and the 60 s newer time shows
		// the box's copy is newer.
		changed[0]++;
		File plan = new File(remote, "plan.txt");
		Files.write(plan.toPath(), changed);
		plan.setLastModified(plan.lastModified() + 60000);
		Files.write(new File(local, "more.txt").toPath(), more);
		// Cleared so the wait below sees only this sync's statuses.
		states.clear();
		service.syncDirCheck();
		until(() -> states.size() > 1 && states.get(states.size() - 1) == 0);
		assertArrayEquals(changed, Files.readAllBytes(new File(local, "plan.txt").toPath()));
		assertArrayEquals(more, Files.readAllBytes(new File(remote, "more.txt").toPath()));
		assertArrayEquals(mine, Files.readAllBytes(new File(remote, "tablet.txt").toPath()));
	}

	/** Signs in on the box as admin, leaving its address and the access id where the app reads them. */
	public static void signIn() throws Exception {
		// userLogin on the securitymanager page; its response is JSON whose access_id is stored
		// below.
		SoapObject call = new SoapObject("http://lenovo.com/hcc/securitymanager", "userLogin");
		call.addProperty("username", "admin");
		call.addProperty("password", "admin");
		SoapSerializationEnvelope env = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		env.bodyOut = call;
		new HttpTransportSE("http://" + BoxHost.HOST + "/wsc/securitymanager.php?", 10000).call("", env);
		HomeCloudPreferences.load(org.robolectric.RuntimeEnvironment.getApplication());
		HomeCloudPreferences.setIp(BoxHost.HOST);
		HomeCloudPreferences.setPort(BoxHost.HTTP_PORT);
		// %1$s in the URL takes the name of each page called.
		HomeCloudPreferences.setUrl("http://" + BoxHost.HOST + "/wsc/%1$s.php?");
		HomeCloudPreferences.save();
		HomeCloudData.setAccessId(new JSONObject(env.getResponse().toString()).getString("access_id"));
		HomeCloudData.setUserName("admin");
		HomeCloudData.setPassword("admin");
	}

	/** A picture the camera took an hour ago, to the second, for admin's backup on Wi-Fi. */
	private File cameraShot(BeaconApplication app, String name, byte[] bytes) throws Exception {
		app.setFolderPath("admin");
		onWifi();
		File shot = new File(app.getCamaraFolder(), "Camera/" + name);
		shot.getParentFile().mkdirs();
		Files.write(shot.toPath(), bytes);
		// Cut to the whole second, as in uploadsALocalFile, so it can be compared exactly with the
		// box file's time.
		shot.setLastModified((System.currentTimeMillis() / 1000 - 3600) * 1000);
		return shot;
	}

	/** The camera's new pictures go to the box's backup folder, once: a second run finds them there. */
	@Test
	public void backsUpTheCameraAlbum() throws Exception {
		BeaconApplication app = (BeaconApplication) RuntimeEnvironment.getApplication();
		byte[] bytes = random(90 * 1024);
		File shot = cameraShot(app, "shot1.jpg", bytes);
		long taken = shot.lastModified();
		List<Integer> states = states(".BackUp", "backup_status");
		service.checkBackUp();
		File up = new File(DATA, app.getBacKUpPath() + "/shot1.jpg");
		// the box file gets the picture's time after the backup's end is told
		until(() -> states.size() > 1 && states.get(states.size() - 1) == 0 && up.lastModified() == taken);
		assertArrayEquals(bytes, Files.readAllBytes(up.toPath()));
		long at = up.lastModified();
		states.clear();
		service.checkBackUp();
		until(() -> states.size() > 1 && states.get(states.size() - 1) == 0);
		// The backup folder still holds one file, and its unchanged time shows the second run sent
		// nothing.
		assertEquals(1, up.getParentFile().list().length);
		assertEquals(at, up.lastModified());
	}

	/** With "delete after backup" on, a backed-up picture leaves the tablet and keeps its own time on the box. */
	@Test
	public void aBackupThatDeletesThePictureKeepsItsTimeOnTheBox() throws Exception {
		BeaconApplication app = (BeaconApplication) RuntimeEnvironment.getApplication();
		byte[] bytes = random(30 * 1024);
		File shot = cameraShot(app, "shot3.jpg", bytes);
		long taken = shot.lastModified();
		// "0" turns deleting the local picture on; the finally puts back "1", since the field is
		// static and outlives the test.
		HomeCloudData.delLocalPicAfterUpload = "0";
		media.MediaStoreProvider.register();
		try {
			List<Integer> states = states(".BackUp", "backup_status");
			service.checkBackUp();
			File up = new File(DATA, app.getBacKUpPath() + "/shot3.jpg");
			until(() -> states.size() > 1 && states.get(states.size() - 1) == 0 && up.lastModified() == taken);
			assertArrayEquals(bytes, Files.readAllBytes(up.toPath()));
			assertFalse(shot.exists());
		} finally {
			HomeCloudData.delLocalPicAfterUpload = "1";
			shot.delete();
		}
	}

	/** Wi-Fi only: the backup waits while Wi-Fi is off, and the system's connectivity news resumes it. */
	@Test
	public void aBackupWaitingForWifiResumesWhenWifiReturns() throws Exception {
		BeaconApplication app = (BeaconApplication) RuntimeEnvironment.getApplication();
		app.setFolderPath("admin");
		// The box's backup folder for admin exists before the run.
		new File(DATA, "Camera_Auto_Upload/admin").mkdirs();
		File shot = new File(app.getCamaraFolder(), "Camera/shot2.jpg");
		shot.getParentFile().mkdirs();
		byte[] bytes = random(20 * 1024);
		Files.write(shot.toPath(), bytes);
		// With "0" and no Wi-Fi registered yet, the backup must wait, reporting status 4.
		HomeCloudData.wifiSetting = "0";
		try {
			List<Integer> states = states(".BackUp", "backup_status");
			service.checkBackUp();
			until(() -> states.contains(4));
			File up = new File(DATA, app.getBacKUpPath() + "/shot2.jpg");
			assertFalse(up.exists());
			onWifi();
			// Sent after onWifi, so the service sees a connected Wi-Fi when it reacts.
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			until(() -> states.get(states.size() - 1) == 0);
			assertArrayEquals(bytes, Files.readAllBytes(up.toPath()));
		} finally {
			// Reset to null, since the static field outlives the test.
			HomeCloudData.wifiSetting = null;
			shot.delete();
		}
	}

	/**
	 * Registers a connected Wi-Fi NetworkInfo with the shadow ConnectivityManager, which is what
	 * the service reads.
	 */
	private static void onWifi() {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
	}

	/** The task service's status broadcasts of one kind, as they come. */
	private static List<Integer> states(String action, String extra) {
		List<Integer> states = new ArrayList<Integer>();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// -9 when the extra is missing, a value none of the waits look for.
				states.add(intent.getIntExtra(extra, -9));
			}
		}, new IntentFilter("com.lenovo.homecloud.TaskDownLoadProgressReceiver" + action));
		return states;
	}

	/**
	 * A download task for one box path, named after the text past its last '/': "Public/song.bin"
	 * gives "song.bin".
	 */
	private static TaskFileData download(String uri, long size) {
		TaskFileData data = new TaskFileData();
		data.setFlag(1);
		data.setPause("1");
		data.setTransmissionSize(0);
		data.setFileName(uri.substring(uri.lastIndexOf('/') + 1));
		data.setFileSize(size);
		data.setUri(uri);
		return data;
	}

	/**
	 * 1500 rounds of a 20 ms sleep, about 30 s; the looper is drained again after success so
	 * callbacks posted by the last step run before the assertions.
	 */
	private void until(BooleanSupplier done) throws InterruptedException {
		for (int t = 0; t < 30000; t += 20) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			Thread.sleep(20);
		}
		fail("not reached");
	}

	/**
	 * Writes seeded random bytes at path under DATA, making parent folders, and returns them for
	 * comparison.
	 */
	private static byte[] put(String path, int size) throws IOException {
		File f = new File(DATA, path);
		f.getParentFile().mkdirs();
		byte[] b = random(size);
		Files.write(f.toPath(), b);
		return b;
	}

	private static byte[] random(int size) {
		byte[] b = new byte[size];
		// Seeded with the size, so equal sizes give equal bytes; mine (1000) and theirs (2000)
		// therefore differ.
		new Random(size).nextBytes(b);
		return b;
	}

	/**
	 * Deletes children first; listFiles is null for a plain file or a missing path, and
	 * deleteIfExists ignores a missing one.
	 */
	public static void delete(File f) throws IOException {
		File[] c = f.listFiles();
		for (File x : c == null ? new File[0] : c) {
			delete(x);
		}
		Files.deleteIfExists(f.toPath());
	}
}
