/*
 * Holds media server container ids and the key names of media list entry fields. Each id is built
 * by appending "$n" segments to ID_ROOT, so ID_PICTURES_ALL is "0" + "$2" + "$20" = "0$2$20". The
 * fields are public static and not final, and derived ids are computed once at class
 * initialization. Reassigning ID_ROOT later therefore does not change ID_MUSIC or any other
 * derived id.
 */
package com.lenovo.homecloudpad.mediaData;

public class WSClientDataConstant {
	public static String ID_ROOT = "0";
	
	/**
	 * Music children below each end in their own segment, so ID_MUSIC_ALL is "0$1$8".
	 */
	public static String ID_MUSIC = ID_ROOT +"$1";
	public static String ID_MUSIC_ALL = ID_MUSIC + "$8";
	public static String ID_MUSIC_PLAYLISTS = ID_MUSIC + "$9";
	public static String ID_MUSIC_GENRE = ID_MUSIC + "$10";
	public static String ID_MUSIC_ARTISTS = ID_MUSIC + "$11";
	public static String ID_MUSIC_ALBUMS = ID_MUSIC +"$12";
	public static String ID_MUSIC_FOLDERS = ID_MUSIC +"$13";
	public static String ID_MUSIC_RATING = ID_MUSIC +"$14";	
	public static String ID_MUSIC_ARTISTINDEX = ID_MUSIC +"$15";
	public static String ID_MUSIC_GENREALBUM = ID_MUSIC +"$17";
	/**
	 * Declared after ID_MUSIC_GENREALBUM but with a lower segment, "$16"; order in the source does
	 * not matter because each id depends only on ID_MUSIC.
	 */
	public static String ID_MUSIC_ARTISALBUM = ID_MUSIC +"$16";
	public static String ID_MUSIC_GENREARTISTALBUM = ID_MUSIC +"$18";
	public static String ID_MUSIC_COMPOSERS = ID_MUSIC +"$19";
	
	/**
	 * The picture children use segments "$20" to "$26", giving ids "0$2$20" to "0$2$26".
	 */
	public static String ID_PICTURES = ID_ROOT+"$2";
	public static String ID_PICTURES_ALL = ID_PICTURES +"$20";
	public static String ID_PICTURES_PLAYLISTS = ID_PICTURES +"$21";
	public static String ID_PICTURES_FOLDERS = ID_PICTURES +"$22";
	public static String ID_PICTURES_DATE = ID_PICTURES +"$23";
	public static String ID_PICTURES_ALBUMS = ID_PICTURES + "$24";
	public static String ID_PICTURES_KEYWORDS= ID_PICTURES +"$25";
	public static String ID_PICTURES_RATING = ID_PICTURES +"$26";
	
	/**
	 * Video segments are not consecutive: "$27", "$28", "$30", "$33", "$34", "$35".
	 */
	public static String ID_VIDEO = ID_ROOT+"$3";
	public static String ID_VIDEO_ALL = ID_VIDEO + "$27";
	public static String ID_VIDEO_PLAYLISTS= ID_VIDEO +"$28";
	public static String ID_VIDEO_DATE = ID_VIDEO +"$30";
	public static String ID_VIDEO_FOLDERS = ID_VIDEO +"$33";
	public static String ID_VIDEO_RATING = ID_VIDEO + "$34";
	public static String ID_VIDEO_ALBUMS = ID_VIDEO +"$35";
	
	
	/**
	 * Key names for the fields of each media list entry.
	 */
	public static String MEDIALIST_CONTAINERTITLE="containerTitle";
	public static String MEDIALIST_PARENTID= "parentId";
	public static String MEDIALIST_OBJID = "objId";
	public static String MEDIALIST_CONTAINERCONTENTS = "containerContents";
	public static String MEDIALIST_INDEX = "index";
	public static String MEDIALIST_LINK = "link";
	/**
	 * Holds "mime", the same string as MEDIALIST_MIME below, so both constants read the same
	 * field.
	 */
	public static String MEDIALIST_MINE = "mime";
	public static String MEDIALIST_THUMBNAIL = "thumbnail";
    public static String MEDIALIST_TITLE="title";
    public static String MEDIALIST_OBJTYPE="objType";
    public static String MEDIALIST_NODETYPE="nodeType";
    public static String MEDIALIST_EXTENSION="extension";
    public static String MEDIALIST_ADDEDTIME="addedTime";
    public static String MEDIALIST_LASTUPDATED="lastUpdated";
    public static String MEDIALIST_ALBUM="album";
    public static String MEDIALIST_GENRE="genre";
    public static String MEDIALIST_DURATION="duration";
    public static String MEDIALIST_CONTENTSIZE="contentsize";
    public static String MEDIALIST_DATE="date";
    public static String MEDIALIST_YEAR="year";
    public static String MEDIALIST_RESOLUTION="resolution";
    public static String MEDIALIST_BITRATE="bitrate";
    public static String MEDIALIST_FILENAME="filename";
    public static String MEDIALIST_RES="res";
    public static String MEDIALIST_MODIFICATIONTIME="modificationTime";
    public static String MEDIALIST_ARTIST="artist";
    public static String MEDIALIST_CREATOR="creator";
    public static String MEDIALIST_ALBUMARTIST="albumartist";
    public static String MEDIALIST_COMPOSER="composer";
    public static String MEDIALIST_TRACKNUMBER="tracknumber";
    public static String MEDIALIST_CHILDCOUNT="childCount";
    public static String MEDIALIST_PLAYCOUNT="playcount";
    public static String MEDIALIST_MIME="mime";

}
