/*
 * Wraps an SFDeviceInfo with per-device session data (pid, IP, token, password, session id) and
 * the refresh and cloud flags that DeviceCache reads and sets, plus a set of device-profile
 * fields. It implements Parcelable, so it can be passed across a Parcel. Only the device info, the
 * four session strings, the session id and the two flags are written and read back. The profile
 * fields are not part of the parcel and come back as null, 0 or false after a round trip.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.igrs;

import android.os.Parcel;
import android.os.Parcelable;

import com.lenovo.meplus.deviceservice.SFDeviceInfo;

public class EnhanceDevice implements Parcelable {
    /**
     * The default constructor fills this with a new SFDeviceInfo; the parcel constructor stores
     * whatever readParcelable returns.
     */
    private SFDeviceInfo mDdeviceInfo;
    private String mPid;
    private String mIP;
    private String mToken;
    private String mPassword;
    /**
     * Stays 0 until setSessionId is called; DeviceCache.setEnhanceInfo copies it from an incoming
     * message.
     */
    private long mSessionID;
    /**
     * DeviceCache clears this whenever a device is added or updated, and finishRefresh reports the
     * entries where it is still true.
     */
    private boolean bRefresh;
    /**
     * Set to true by DeviceCache.addDevice(SFDeviceInfo) for entries that come from the cloud.
     */
    private boolean isCloudDevice;

    /**
     * These profile fields are not written by writeToParcel, so a copy built from a parcel leaves
     * them at their defaults.
     */
    private String deviceManufacturer;
    private String deviceBrand;
    private String lang;
    private String os;
    private String osVersion;
    private String clientVersion;
    private int sdkVersion;
    private String packageName;
    private int channel;
    private int horizontalResolution;
    private int verticalResolution;
    private int dpi;
    private String deviceIdType;
    private boolean isLenovo;
    private boolean hasRoot;
    private boolean hasSim;
    private boolean hasSd;

    public EnhanceDevice() {
        mDdeviceInfo = new SFDeviceInfo();
        mSessionID = 0;
        bRefresh = false;
        isCloudDevice = false;
    }

    /**
     * Values are read in the same order writeToParcel writes them: the device info, pid, IP,
     * token, password, session id, then the refresh and cloud flags as ints; changing one side
     * without the other shifts every later value.
     */
    public EnhanceDevice(Parcel source) {
        mDdeviceInfo = source.readParcelable(SFDeviceInfo.class.getClassLoader());

        mPid = source.readString();
        mIP = source.readString();
        mToken = source.readString();
        mPassword = source.readString();
        mSessionID = source.readLong();
        // Any nonzero int counts as true, matching the 1 that writeToParcel writes.
        bRefresh = source.readInt() == 0 ? false : true;
        isCloudDevice = source.readInt() == 0 ? false : true;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The flags go out as ints; for example, refresh true and cloud false write 1 and then 0 after
     * the session id.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mDdeviceInfo, flags);

        dest.writeString(mPid);
        dest.writeString(mIP);
        dest.writeString(mToken);
         dest.writeString(mPassword);
        dest.writeLong(mSessionID);
        if (bRefresh) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(isCloudDevice ? 1 : 0);
    }

    public void setPid(String pid) {
        mPid = pid;
    }

    public String getPid() {
        return mPid;
    }

    public void setIP(String ip) {
        mIP = ip;
    }

    public String getIP() {
        return mIP;
    }

    public void setDeviceInfo(SFDeviceInfo di) {
        mDdeviceInfo = di;
    }

    public SFDeviceInfo getDeviceInfo() {
        return mDdeviceInfo;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getPassword() {
        return mPassword;
    }

    public long getSessionId() {
        return mSessionID;
    }

    public void setSessionId(long sessionID) {
        mSessionID = sessionID;
    }
    
    public void setRefresh(boolean refresh) {
        bRefresh = refresh;
    }

    public boolean getRefresh() {
        return bRefresh;
    }
    
    public boolean isCloudDevice() {
        return isCloudDevice;
    }

    public void setCloudDevice(boolean isCloudDevice) {
        this.isCloudDevice = isCloudDevice;
    }
    
    public void setDeviceManufacturer(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public void setDeviceBrand(String deviceBrand) {
        this.deviceBrand = deviceBrand;
    }

    public String getDeviceBrand() {
        return deviceBrand;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getLang() {
        return lang;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOs() {
        return os;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setSdkVersion(int sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public int getSdkVersion() {
        return sdkVersion;
    }

    public void setHorizontalResolution(int horizontalResolution) {
        this.horizontalResolution = horizontalResolution;
    }

    public int getHorizontalResolution() {
        return horizontalResolution;
    }

    public void setVerticalResolution(int verticalResolution) {
        this.verticalResolution = verticalResolution;
    }

    public int getVerticalResolution() {
        return verticalResolution;
    }

    public void setdpi(int dpi) {
        this.dpi = dpi;
    }

    public int getDpi() {
        return dpi;
    }

    public void setDeviceIdType(String deviceIdType) {
        this.deviceIdType = deviceIdType;
    }

    public String getDeviceIdType() {
        return deviceIdType;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getChannel() {
        return channel;
    }

    public void setIsLenovo(boolean isLenovo) {
        this.isLenovo = isLenovo;
    }

    public boolean isLenovo() {
        return isLenovo;
    }

    public void setHasRoot(boolean hasRoot) {
        this.hasRoot = hasRoot;
    }

    public boolean hasRoot() {
        return hasRoot;
    }

    public void setHasSim(boolean hasSim) {
        this.hasSim = hasSim;
    }

    public boolean hasSim() {
        return hasSim;
    }

    public void setHasSd(boolean hasSd) {
        this.hasSd = hasSd;
    }

    public boolean hasSd() {
        return hasSd;
    }

    /**
     * Parcel looks up this static field by name to rebuild instances; createFromParcel hands off
     * to the Parcel constructor.
     */
    public static final Creator<EnhanceDevice> CREATOR = new Creator<EnhanceDevice>() {

        public EnhanceDevice[] newArray(int size) {
            return new EnhanceDevice[size];
        }

        public EnhanceDevice createFromParcel(Parcel source) {
            return new EnhanceDevice(source);
        }
    };
}
