/*
 * Holds one device's identity, status, addressing and location strings, plus its services and MAC
 * entries, and carries them between processes through Android's Parcel mechanism. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so the two methods must
 * change together. registerService and unregisterService keep the service list free of repeated
 * service ids. createMeplusDevice turns the whole record into a MeplusDevice and maps the
 * free-form status and type strings onto fixed enum values.
 */
package com.lenovo.meplus.deviceservice;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class SFDeviceInfo implements Parcelable {

    /**
     * Rebuilds instances on the receiving side by handing the Parcel to the Parcel constructor.
     */
    public static final Creator<SFDeviceInfo> CREATOR = new Creator<SFDeviceInfo>() {
        @Override
        public SFDeviceInfo createFromParcel(Parcel source) {
            return new SFDeviceInfo(source);
        }

        /**
         * This will be used to create an array of the Parcelable object
         *
         * @param size
         *            a int param containing size of the array
         * @return an array of the Parcelable object, with Null items
         */
        @Override
        public SFDeviceInfo[] newArray(int size) {
            return new SFDeviceInfo[size];
        }
    };
    /**
     * Status strings compared case-insensitively in createMeplusDevice; any status that is not
     * online, leave or busy, null included, maps to OFFLINE.
     */
    public final static String ONLINE = "online";
    public final static String OFFLINE = "offline";
    public final static String LEAVE = "leave";
    public final static String BUSY = "busy";
    /**
     * Device type strings; createMeplusDevice matches phone, pad, pc and hcc, and every other
     * value, tv or null included, becomes TV.
     */
    public final static String PHONE = "phone";
    public final static String PAD = "pad";
    public final static String PC = "pc";
    public final static String TV = "tv";
    public final static String HCC = "hcc";
    public final static String NETTYPE_WIFI = "WiFi";
    public final static String NETTYPE_3G = "3G";
    public final static String NETTYPE_LAN = "LAN";
    public final static String NETTYPE_UNKNOWN = "UNKNOWN";
    /**
     * Connection-type values, each a distinct bit; whichever value is stored in m_ConnectType is
     * passed unchanged to MeplusDevice.setConnectedChannel.
     */
    public final static int CONNECT_TYPE_WAN = 0X01;
    public final static int CONNECT_TYPE_LAN = 0X02;
    public final static int CONNECT_TYPE_USB = 0X04;

    public String m_pUserUid;
    public String m_pDeviceId;
    public String m_pLenovoId;
    public String m_pDeviceType;
    public String m_pStatus;
    public String m_pModel;
    public String m_ip;
    public String m_port;
    public String buildVersion;
    /**
     * This default holds only for objects built with the no-argument constructor; the Parcel
     * constructor overwrites it with the transmitted value.
     */
    public int m_LanPort = 32331;
    /**
     * A Vector, so single add and remove calls are synchronized; registerService keeps service ids
     * unique within it.
     */
    public List<SFServiceInfo> m_pServiceList = new Vector<SFServiceInfo>();
    public String m_desc;
    public String m_deviceAlias;
    public String m_protocolVersion;
    public String m_devicePublicIp;
    public String m_deviceNetType;
    public String m_deviceLongitude;
    public String m_deviceLatitude;
    public Vector<MacsInfo> m_Macs = new Vector<MacsInfo>();
    public String m_downloadPath;

    public String m_protocolType;

    /**
     * Private unlike the other fields and reached through setConnectMethod and getConnectMethod;
     * it starts at 0, which matches none of the CONNECT_TYPE bits.
     */
    private int m_ConnectType = 0;

    public SFDeviceInfo() {

    }

    /**
     * Field initializers run first, so both lists start empty and the parcel's arrays are appended
     * to them.
     */
    public SFDeviceInfo(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Retrieve Parcelable object from Parcel
     *
     * @param parcel
     *            a Parcel param from which the object is read from
     */
    private void readFromParcel(Parcel parcel) {
        // The order here must mirror writeToParcel field by field: a Parcel carries no field
        // names, so reading out of step, for example a string where m_ConnectType's int was
        // written, would shift every later field.
        m_pUserUid = parcel.readString();
        m_pDeviceType = parcel.readString();
        m_pStatus = parcel.readString();
        m_pDeviceId = parcel.readString();
        m_pLenovoId = parcel.readString();
        m_pModel = parcel.readString();
        m_ip = parcel.readString();
        m_port = parcel.readString();
        m_desc = parcel.readString();
        m_deviceAlias = parcel.readString();
        m_downloadPath = parcel.readString();
        m_protocolType = parcel.readString();
        m_devicePublicIp = parcel.readString();
        m_deviceNetType = parcel.readString();
        m_protocolVersion = parcel.readString();
        m_deviceLongitude = parcel.readString();
        m_deviceLatitude = parcel.readString();
        m_ConnectType = parcel.readInt();
        buildVersion = parcel.readString();
        m_LanPort = parcel.readInt();

        // Both arrays arrive as Parcelable[] and are cast element by element; the class loaders
        // let the framework create the element types. An empty array leaves the matching list
        // empty.
        Parcelable parcelable[] = parcel
                .readParcelableArray(SFServiceInfo.class.getClassLoader());
        for (Parcelable object : parcelable) {
            SFServiceInfo serviceInfo = (SFServiceInfo) object;
            m_pServiceList.add(serviceInfo);
        }
        parcelable = parcel.readParcelableArray(MacsInfo.class.getClassLoader());
        for (Parcelable object : parcelable) {
            MacsInfo macsInfo = (MacsInfo) object;
            m_Macs.add(macsInfo);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This Method writes the Parcelable object members to the Parcel to be
     * wrapped
     *
     * @param dest
     *            a Parcel param into which the object is to be written
     * @param flags
     *            an int param containing flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the sequence readFromParcel consumes: seventeen strings, the connect type, the
        // build version, the LAN port, then the two arrays.
        dest.writeString(m_pUserUid);
        dest.writeString(m_pDeviceType);
        dest.writeString(m_pStatus);
        dest.writeString(m_pDeviceId);
        dest.writeString(m_pLenovoId);
        dest.writeString(m_pModel);
        dest.writeString(m_ip);
        dest.writeString(m_port);
        dest.writeString(m_desc);
        dest.writeString(m_deviceAlias);
        dest.writeString(m_downloadPath);
        dest.writeString(m_protocolType);
        dest.writeString(m_devicePublicIp);
        dest.writeString(m_deviceNetType);
        dest.writeString(m_protocolVersion);
        dest.writeString(m_deviceLongitude);
        dest.writeString(m_deviceLatitude);
        dest.writeInt(m_ConnectType);
        dest.writeString(buildVersion);
        dest.writeInt(m_LanPort);

        // toArray with a presized Parcelable[] gives writeParcelableArray the array type it takes;
        // each element then writes itself with the same flags.
        dest.writeParcelableArray(
                m_pServiceList.toArray(new Parcelable[m_pServiceList
                        .size()]), flags);
        dest.writeParcelableArray(
                m_Macs.toArray(new Parcelable[m_Macs
                        .size()]), flags);

    }

    /**
     * This method creates and initializes a device.
     *
     * @return an object of MeplusDevice
     */
    public MeplusDevice createMeplusDevice() {
        MeplusDevice mDevice = new MeplusDevice();
        mDevice.setDeviceId(m_pDeviceId);
        mDevice.setConnectedChannel(m_ConnectType);

        // Each null check skips the setter, so the MeplusDevice keeps its own value for that
        // property instead of receiving null.
        if (m_pModel != null) {
            mDevice.setDeviceModel(m_pModel);
        }

        if (m_deviceAlias != null) {
            mDevice.setDeviceName(m_deviceAlias);

        }

        if (m_downloadPath != null) {
            mDevice.setDownloadPath(m_downloadPath);
        }

        // Calling equalsIgnoreCase on the constant copes with a null m_pStatus; for example "Busy"
        // gives BUSY and null gives OFFLINE.
        if (ONLINE.equalsIgnoreCase(m_pStatus)) {
            mDevice.setDeviceStatus(MeplusRuntime.MeplusEntityStatus.ONLINE);
        } else if (LEAVE.equalsIgnoreCase(m_pStatus)) {
            mDevice.setDeviceStatus(MeplusRuntime.MeplusEntityStatus.LEAVE);
        } else if (BUSY.equalsIgnoreCase(m_pStatus)) {
            mDevice.setDeviceStatus(MeplusRuntime.MeplusEntityStatus.BUSY);
        } else {
            mDevice.setDeviceStatus(MeplusRuntime.MeplusEntityStatus.OFFLINE);
        }

        // The type follows the same pattern: "PC" gives PC, while "tv", "laptop" or null all fall
        // through to TV.
        if (PHONE.equalsIgnoreCase(m_pDeviceType)) {
            mDevice.setDeviceType(MeplusDevice.MeplusDeviceType.PHONE);
        } else if (PAD.equalsIgnoreCase(m_pDeviceType)) {
            mDevice.setDeviceType(MeplusDevice.MeplusDeviceType.PAD);
        } else if (PC.equalsIgnoreCase(m_pDeviceType)) {
            mDevice.setDeviceType(MeplusDevice.MeplusDeviceType.PC);
        } else if (HCC.equalsIgnoreCase(m_pDeviceType)) {
            mDevice.setDeviceType(MeplusDevice.MeplusDeviceType.HCC);
        } else {
            mDevice.setDeviceType(MeplusDevice.MeplusDeviceType.TV);
        }

        if (m_pLenovoId != null) {
            mDevice.setLenovoId(m_pLenovoId);
        }

        if (m_protocolVersion != null) {
            mDevice.setVersion(m_protocolVersion);
        }

        // Copies the MAC addresses into a plain array in list order; with no entries, setMacs is
        // not called.
        if (m_Macs != null && (!m_Macs.isEmpty())) {
            String [] macs = new String [m_Macs.size()];
            for(int i =0;i<m_Macs.size();i++){
                macs[i] = m_Macs.get(i).getMacAddress();
            }
            mDevice.setMacs(macs);
        }

        // Every entry in the service list is copied, whatever its status string; the service type
        // goes into the description field, and each MeplusService is an inner instance bound to
        // mDevice.
        List<SFServiceInfo> servInfoList = getOnlineService();
        for (int i = 0; i < servInfoList.size(); i++) {
            SFServiceInfo sfservice = servInfoList.get(i);
            MeplusDevice.MeplusService service = mDevice.new MeplusService();
            service.setName(sfservice.getServiceName());
            service.setId(sfservice.getServiceId());
            service.setStatus(sfservice.getStatus());
            service.setDesc(sfservice.getServiceType());
            mDevice.addService(service);
        }
        return mDevice;
    }

    /**
     *
     * @param netType
     *            device netType(wifi, 3g...)
     */
    public void setNetType(String netType) {
        m_deviceNetType = netType;
    }

    /**
     *
     * @param status
     *            device status(offline, online...)
     */
    public void setStatus(String status) {
        m_pStatus = status;
    }

    /**
     *
     * @param deviceType
     *            device type(phone, pad...)
     */
    public void setDeviceType(String deviceType) {
        m_pDeviceType = deviceType;
    }

    /**
     *
     * @param service
     *            setting device's service
     */
    public void registerService(SFServiceInfo service) {
        // Null services and services with a null or empty id are ignored, and a service whose id
        // is already present is dropped, so the first registration wins; registering id "a" twice
        // keeps the original object.
        if (service != null) {
            String serviceId = service.getServiceId();
            if (!TextUtils.isEmpty(serviceId)) {

                for (SFServiceInfo sFServiceInfo : m_pServiceList) {
                    if (serviceId.equals(sFServiceInfo.getServiceId())) {
                        return;
                    }
                }
                m_pServiceList.add(service);
            }

        }
    }

    /**
     *
     * @param service
     *            remove the deviceService
     */
    public void unregisterService(SFServiceInfo service) {
        // Matches by id rather than by object identity and removes the first entry with that id;
        // returning straight after remove stops the for-each iterator from advancing over the
        // changed Vector, which would throw ConcurrentModificationException.
        if (service != null) {
            String serviceId = service.getServiceId();
            if (!TextUtils.isEmpty(serviceId)) {
                for (SFServiceInfo sFServiceInfo : m_pServiceList) {
                    if (serviceId
                            .equals(sFServiceInfo.getServiceId())) {
                        m_pServiceList.remove(sFServiceInfo);
                        return;
                    }
                }
            }
        }
    }

    public String getAliasName() {
        return m_deviceAlias;
    }

    public String getStatus() {
        return m_pStatus;
    }

    /**
     * Returns the field itself, not a copy, so a caller's changes alter this device's service
     * list.
     */
    public List<SFServiceInfo> getOnlineService() {
        return m_pServiceList;
    }

    /**
     * Returns the same list object as getOnlineService.
     */
    public List<SFServiceInfo> getOfflineService() {
        return m_pServiceList;
    }

    public void setConnectMethod(int connectMethod) {
        m_ConnectType = connectMethod;
    }

    public int getConnectMethod() {
        return m_ConnectType;
    }

    public String getNetType() {
        return m_deviceNetType;
    }

}
