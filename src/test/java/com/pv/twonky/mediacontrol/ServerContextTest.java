/*
 * Builds a small media tree in a temporary folder and registers it as server "t" through the
 * twonky.server.* system properties. It then browses that tree with ServerContext by bookmark,
 * index and directory, and through the well-known music and picture views. The tests check titles,
 * object types, MIME type, size and width read from the files, and resource URIs made from the
 * configured url plus the file's relative path. They also check that bookmarks and metadata
 * strings parse back to equal values.
 */
package com.pv.twonky.mediacontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pv.twonky.metadata.MediaItemMetadata;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.pv.twonky.metadata.MediaResource;
import com.pv.twonky.metadata.Metadata;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** Browses a server's folder the way MediaListForOtherDmsActivity and the media pages do. */
@RunWith(RobolectricTestRunner.class)
public class ServerContextTest {
	private static final String UDN = "uuid:test-dms";

	@Rule public TemporaryFolder mFolder = new TemporaryFolder();

	@Before
	public void setUp() throws IOException {
		// Each media file holds only the leading signature bytes of its format (an ID3 header, an
		// MP4 "ftyp" box); the PNG is complete so that its width can be read.
		write("Music/Band/First/song.mp3", new byte[] { 'I', 'D', '3', 3, 0 });
		write("Photos/Trip/beach.png", png(4, 3));
		write("Videos/clip.mp4", new byte[] { 0, 0, 0, 8, 'f', 't', 'y', 'p' });
		// Videos is listed as "clip" alone, so this non-media file must be left out of listings.
		write("Videos/readme.txt", new byte[] { 'x' });
		// twonky.servers names the server ids, and each id has its own udn, folder and url
		// properties.
		System.setProperty("twonky.servers", "t");
		System.setProperty("twonky.server.t.udn", UDN);
		System.setProperty("twonky.server.t.folder", mFolder.getRoot().getPath());
		System.setProperty("twonky.server.t.url", "http://127.0.0.1:18130/media");
	}

	@After
	public void tearDown() { System.clearProperty("twonky.servers"); }

	/** The media share page lists the server's top level; a row opens it as MediaItemSelect does. */
	@Test
	public void browsesFolderItemsWithTheirTypes() {
		ServerContext top = MediaControl.createServerContext();
		// The && chain stops at the first false, so a server that cannot be selected or entered
		// fails here.
		assertTrue(top.goBookmark(Bookmark.toBookmark(UDN)) && top.isDirectory() && top.goDirectory());
		List<String[]> rows = rows(top);
		assertEquals("Music Photos Videos", titles(rows));
		assertEquals("FOLDER", rows.get(0)[2]);

		ServerContext context = MediaControl.createServerContext();
		assertTrue(context.goBookmark(Bookmark.toBookmark(UDN)));
		// rows.get(2)[0] is the Videos folder's bookmark string, resolved after first selecting
		// the server.
		assertTrue(context.goBookmark(Bookmark.toBookmark(rows.get(2)[0])));
		assertTrue(context.isDirectory() && context.goDirectory());
		assertFalse(context.getLevel() > 2);
		rows = rows(context);
		assertEquals("clip", titles(rows));
		assertEquals(ObjectType.VIDEO, ObjectType.fromString(rows.get(0)[2]));
		// The URI is the configured url plus "/" plus the path relative to the folder.
		assertEquals("http://127.0.0.1:18130/media/Videos/clip.mp4", rows.get(0)[1]);

		// Goes back to the top listing, then into index 1 (Photos), then into its index 0 (Trip).
		assertTrue(context.goParent() && context.goIndex(1) && context.goDirectory() && context.goIndex(0) && context.goDirectory());
		assertTrue(context.getLevel() > 2);
		assertTrue(context.goIndex(0));
		assertEquals(ObjectType.IMAGE, ObjectType.fromString(context.extractMetadata(MediaObjectMetadata.OBJECT_TYPE, 0)));
		assertEquals("image/png", context.extractMetadata(MediaResource.RESOURCE_MIME_TYPE, 0));
		// A width of 4 comes from the IHDR of png(4, 3).
		assertEquals(4, ((MediaObjectMetadata) context.loadMetadata()).getResources().get("0").getWidth());
		assertEquals(String.valueOf(new File(mFolder.getRoot(), "Photos/Trip/beach.png").length()),
				context.extractMetadata(MediaResource.RESOURCE_SIZE, 0));

		// An item bookmark resolves in a fresh context, as the play-to task reads the item's type.
		ServerContext fresh = MediaControl.createServerContext();
		// A bookmark's string form must parse back to an equal bookmark.
		Bookmark item = Bookmark.toBookmark(context.getBookmark().toString());
		assertTrue(item.equals(context.getBookmark()) && item.matches(context.getBookmark().toString()));
		assertTrue(fresh.goBookmark(item));
		assertEquals(MediaType.IMAGE, MediaType.fromString(fresh.extractMetadata(MediaObjectMetadata.OBJECT_TYPE, 0)));
	}

	/** The music and picture views are built from the files, as GetMediaData reads them. */
	@Test
	public void wellKnownViewsGroupTheFiles() {
		ServerContext context = MediaControl.createServerContext();
		assertTrue(context.goBookmark(Bookmark.toBookmark(UDN)));
		// The MP3 carries no tag text, so the expected title, album and artist come from the file
		// name and its two parent folders, Music/Band/First/song.mp3.
		assertTrue(context.goBookmark(WellKnownBookmark.MUSIC_ALL) && context.goDirectory());
		assertEquals(1, context.getCount());
		assertTrue(context.goIndex(0));
		assertEquals("song", context.extractMetadata(MediaItemMetadata.TITLE, 0));
		assertEquals("First", context.extractMetadata(MediaItemMetadata.ALBUM, 0));
		assertEquals("Band", context.extractMetadata(MediaItemMetadata.ARTIST, 0));
		// The raw metadata string must parse back to the same type and bookmark.
		MediaObjectMetadata parsed = (MediaObjectMetadata) Metadata.parse(context.getMetadata());
		assertEquals(ObjectType.AUDIO, parsed.getObjectType());
		assertEquals(context.getBookmark(), parsed.getBookmark());

		assertTrue(context.goBookmark(WellKnownBookmark.MUSIC_ARTISTS) && context.goDirectory() && context.goIndex(0));
		assertEquals("Band", context.extractMetadata(Metadata.TITLE, 0));
		assertEquals("1", context.extractMetadata(Metadata.CHILD_COUNT, 0));

		// Enters the first date group and then its first child; that level has two entries, and
		// index 1 holds one picture.
		assertTrue(context.goBookmark(WellKnownBookmark.PICTURES_DATE) && context.goDirectory() && context.goIndex(0));
		assertTrue(context.goDirectory());
		assertEquals(2, context.getCount());
		assertTrue(context.goIndex(1));
		assertEquals("1", context.extractMetadata(Metadata.CHILD_COUNT, 0));
		assertTrue(context.extractMetadata(MediaObjectMetadata.ALBUM_ART_URI, 0).contains("scale="));
		assertFalse(context.goIndex(-1));
	}

	/**
	 * Each row holds the bookmark string, resource URI, object type and title; an index whose
	 * goIndex fails is skipped.
	 */
	private static List<String[]> rows(ServerContext c) {
		List<String[]> rows = new ArrayList<String[]>();
		for (int i = 0; i < c.getCount(); i++)
			if (c.goIndex(i)) rows.add(new String[] { c.getBookmark().toString(), c.extractMetadata(MediaResource.RESOURCE_URI, 0),
					c.extractMetadata(MediaObjectMetadata.OBJECT_TYPE, 0), c.extractMetadata(MediaObjectMetadata.TITLE, 0) });
		return rows;
	}

	private static String titles(List<String[]> rows) {
		StringBuilder b = new StringBuilder();
		// Joins the titles with single spaces, giving "" for no rows.
		for (String[] r : rows) b.append(b.length() > 0 ? " " : "").append(r[3]);
		return b.toString();
	}

	private void write(String path, byte[] data) throws IOException {
		File f = new File(mFolder.getRoot(), path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}

	/** A black PNG of the given size. */
	private static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		new DataOutputStream(header).writeLong(((long) width << 32) | height);
		header.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", header.toByteArray());
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(pixels);
		// Each scanline is one filter byte plus 3 bytes per pixel, so 4x3 gives (1+12)*3 = 39 zero
		// bytes; DeflaterOutputStream writes the zlib format that IDAT expects.
		z.write(new byte[(1 + 3 * width) * height]);
		z.close();
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		d.writeBytes(type);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		// The CRC covers the type and data but not the length, and the cast keeps its low 32 bits,
		// which hold the whole value.
		d.writeInt((int) crc.getValue());
	}
}
