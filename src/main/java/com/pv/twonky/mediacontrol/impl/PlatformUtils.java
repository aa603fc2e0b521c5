/*
 * Android implementation of the platform layer, held as one process-wide instance that is bound to
 * the application Context. It supplies the executable and data paths, unpacks zip assets, reports
 * whether DTCP is available and reads the installer version. It also relays Wi-Fi changes to the
 * base class. init must run before any path method, because getExeDirectory dereferences mContext.
 * installLicense remembers its asset name so that installResources can unpack it again after the
 * base resources are reinstalled.
 */
package com.pv.twonky.mediacontrol.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.pv.twonky.localserver.LocalServerSettings;
import com.pv.twonky.localserver.impl.TwonkyLocalServerImpl;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.util.Log;
import com.pv.wifi.PVWifiManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PlatformUtils extends PlatformUtilsBase<Context> implements PVWifiManager.Observer
{
    private static final String TAG = "PlatformUtils";

    static private PlatformUtils
                sInstance = new PlatformUtils();

    private static String mLicense = null;

    static public PlatformUtils instance()          { return sInstance; }

    static public void init(Context _context)
    {
        // Only the first call binds a context; later calls are ignored. Keeping the application
        // context stops the singleton from holding a shorter-lived Activity.
        if (instance().mContext == null)
        {
            instance().mContext = _context.getApplicationContext();
            // The data directory is the same as the executable directory, so the license,
            // resources and the chmod target all land under data_twonky.
            instance().setDataDir(sInstance.getExeDirectory());
        }
    }

    public void installLicense(String _license) throws IOException
    {
        // Remembered so that reInstallLicense can unpack the same asset again after
        // installResources has rewritten the directory.
        mLicense = _license;
        String dir = sInstance.getExeDirectory();
        instance().unpackZip(_license, dir);
    }

    private void reInstallLicense() throws IOException
    {
       // Does nothing if installLicense has never been called in this process.
       if (mLicense != null)
       {
        Log.d(TAG, "Reinstall license...");
        installLicense(mLicense);
       }
    }

    private PlatformUtils() {}
    public String getDefaultLogFileDirectory()  { return "/sdcard";}
    /**
     * Takes the parent of the app's files dir, the app's private root, and appends data_twonky; a
     * files dir of /data/data/pkg/files gives /data/data/pkg/data_twonky.
     */
    public String getExeDirectory()       { return mContext.getFilesDir().getParentFile().getAbsolutePath() + "/data_twonky"; }
    public String getExePath()            { return getExeDirectory() + "/twonkyserver"; }
    public LocalServerSettings newDefaultMediaServerSettings()
    {
        return TwonkyLocalServerImpl.newDefaultSettings(mContext);
    }

    public String getDefaultSecureFolderPath()
    {
        String path = null;
        // Returns null when DTCP is absent, so callers must handle a missing secure folder.
        if (packageHasDtcp())
        {
            Log.d(TAG, "DTCP Supported");
            path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                   "/secured_" + mContext.getPackageName();
            Log.d(TAG, "Default secure folder: '" + path + "'");
        }
        else
        {
            Log.d(TAG, "DTCP NOT Supported!!");
        }
        return path;
    }

    @Override public boolean packageHasDtcp()
    {
        boolean ret = false;
        try
        {
            // DTCP support is decided only by whether this class can be loaded; any Exception
            // leaves ret false.
            Class.forName("com.pv.twonky.dtcpu.DTCPUWrapper");
            ret = true;
        }
        catch (Exception e)
        {
            // Nothing to do: ret = false already
        }
        return ret;
    }

    @Override protected int getInstallerVersion()
    {
        PackageInfo pi = null;
        // Stays -1 when the package lookup fails, and the error is also recorded through setError.
        int version = -1;
        try
        {
            pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = pi.versionCode;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            setError(MediaControlResult.FAILED, "Error getting installer version.");
        }
        return version;
    }

    @Override public void unpackZip(String _Zipname, String _directory) throws IOException
    {
        Log.d(TAG, _Zipname);
        // _Zipname is an asset name, not a file path. Each entry is handed to writeFile with the
        // target directory. Closing the ZipInputStream also closes the asset stream; if open
        // throws, there is nothing to close.
        InputStream         is = mContext.getAssets().open(_Zipname);
        ZipInputStream      zis = new ZipInputStream(is);
        ZipEntry            ze = null;

        try
        {
            while((ze = zis.getNextEntry()) != null)
            {
               writeFile(zis, ze.getName(), _directory);
            }
        }
        finally
        {
            zis.close();
        }
    }

    @Override protected void installResources() throws IOException, InterruptedException
    {
        super.installResources();
        // Runs after the base install, so the license files are written over freshly installed
        // resources.
        reInstallLicense();
        // Limits the ini file to owner read/write. exec returns at once and the chmod process is
        // not waited on.
        Runtime.getRuntime().exec("chmod 600 " + getDataDir()+File.separatorChar+"twonky-default.ini");
    }


    @Override public boolean hasServerResources()
    {
        try
        {
            // Scans only the top level of the assets. An IOException is swallowed and gives false.
            String[] foundfiles = mContext.getAssets().list("");
            for (String f : foundfiles)
            {
                if (f.equals("device_resources.zip"))
                    return true;
            }
        }
        catch (IOException e) {}
        return false;
    }

    @Override public void startWifiMonitor(Object _context)
    {
        try
        {
            PVWifiManager wifiMgr = PVWifiManager.getInstance();
            wifiMgr.init(instance().hostContext(_context));
            // Registering this object is what routes network changes into onNetworkChanged; any
            // failure is only logged.
            wifiMgr.getObservers().add(this);
        }
        catch (Exception e)
        {
            Log.w(TAG, "Exception Starting WiFi Monitor", e);
        }
    }

    @Override public void stopWifiMonitor()
    {
        try
        {
            PVWifiManager wifiMgr = PVWifiManager.getInstance();
            // Unregisters before closing, so no callback reaches this object during shutdown.
            wifiMgr.getObservers().remove(this);
            wifiMgr.close();
        }
        catch (Exception e)
        {
            Log.w(TAG, "Exception Stopping WiFi Monitor", e);
        }
    }

    @Override public void onNetworkChanged(String ssid, String bssid)
    {
        Log.d(TAG, "onNetworkChanged, IN");
        // ssid and bssid are ignored; the base class does the reaction.
        super.onNetworkChanged();
    }

}
