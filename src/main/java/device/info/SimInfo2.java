package device.info;

/**
 * A SIM's serial number (ICCID) and the phone number stored for it ("ExtraSimData" preferences).
 */
public class SimInfo2 {
    private String simSerialNumber;
    private String phoneNumber;

    public String getSimSerialNumber() {
        return simSerialNumber;
    }

    public void setSimSerialNumber(String simSerialNumber) {
        this.simSerialNumber = simSerialNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
