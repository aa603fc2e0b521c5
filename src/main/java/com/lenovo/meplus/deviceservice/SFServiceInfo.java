package com.lenovo.meplus.deviceservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable description of a single service. SFDeviceInfo carries these inside its service array.
 */
public class SFServiceInfo implements Parcelable {

    public static final Creator<SFServiceInfo> CREATOR = new Creator<SFServiceInfo>() {
        @Override
        public SFServiceInfo createFromParcel(Parcel source) {
            return new SFServiceInfo(source);

        }

        /*
         * This will be used to create an array of the Parcelable object
         *
         * @param size a int param containing size of the array
         *
         * @return an array of the Parcelable object, with Null items
         */
        @Override
        public SFServiceInfo[] newArray(int size) {

            return new SFServiceInfo[size];
        }
    };
    private String m_pServiceName;
    private String m_pServiceId;
    private String m_pServiceType;
    private String m_pStatus;

    /**
     * Both ports stay 0 until they are set or read from a parcel.
     */
    private int dataport = 0;
    private int commandport = 0;

    public SFServiceInfo(Parcel parcel) {
        readFromParcel(parcel);
    }

    public SFServiceInfo() {
        dataport = 0;
        commandport = 0;

    }

    /**
     * Retrieve Parcelable object from Parcel
     *
     * @param parcel
     *            a Parcel param from which the object is read from
     */
    private void readFromParcel(Parcel parcel) {
        // This read order mirrors writeToParcel: four strings, then data port, then command port.
        m_pServiceName = parcel.readString();
        m_pServiceId = parcel.readString();
        m_pServiceType = parcel.readString();
        m_pStatus = parcel.readString();

        dataport = parcel.readInt();
        commandport = parcel.readInt();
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
        // This order must match readFromParcel. Changing it corrupts every service in an
        // SFDeviceInfo parcel.
        dest.writeString(m_pServiceName);
        dest.writeString(m_pServiceId);
        dest.writeString(m_pServiceType);
        dest.writeString(m_pStatus);
        dest.writeInt(dataport);
        dest.writeInt(commandport);
    }

    public String getServiceName() {
        return m_pServiceName;
    }

    public void setServiceName(String m_pServiceName) {
        this.m_pServiceName = m_pServiceName;
    }

    public String getServiceId() {
        return m_pServiceId;
    }

    public void setServiceId(String m_pServiceId) {
        this.m_pServiceId = m_pServiceId;
    }

    public String getServiceType() {
        return m_pServiceType;
    }

    public void setServiceType(String m_pServiceType) {
        this.m_pServiceType = m_pServiceType;
    }

    public String getStatus() {
        return m_pStatus;
    }

    public void setStatus(String m_pStatus) {
        this.m_pStatus = m_pStatus;
    }

    public int getDataPort() {
        return dataport;
    }

    public void setDataPort(int dataPort) {
        this.dataport = dataPort;
    }

    public int getCommandPort() {
        return commandport;
    }

    public void setCommandPort(int commandport) {
        this.commandport = commandport;
    }

}
