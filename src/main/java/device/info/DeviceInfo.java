/*
 * Gathers a snapshot of the device's hardware, OS, SIM, network, location and management state and
 * turns it into a JSON object. collect creates an instance and fills it from the Android
 * framework, the app.common helpers and stored preferences; toJson reads the fields back through
 * the getters and writes them under fixed key names, with per-SIM and per-application entries as
 * nested arrays. collect catches any Exception and toJson catches JSONException; each logs it and
 * returns what it had built, so the order of steps decides which fields are present after a
 * failure. pickPrimarySim chooses which SIM fills the single top-level telephony fields.
 */
package device.info;

import app.config.DevicePolicyUtils;
import app.config.LostModeSettings;

import app.common.CommonUtils;
import app.common.DeviceIdentifiers;
import app.common.EnrollmentConfig;
import app.common.LegacyGcmHelper;
import app.common.PermissionHelper;
import app.common.PhoneNumberStore;
import app.common.PolicyUtils;
import app.common.PreferenceStore;
import app.common.TimeUtils;
import app.common.DeviceInfo.MemoryStats;
import app.common.DeviceInfo.PhoneInfo;
import app.common.DeviceInfo.StorageStats;
import app.common.DeviceInfo.WifiDetails;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.welnera.mdm.services.LocationService;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds device information and serializes it to JSON.
 */
public class DeviceInfo {
  private String udid;
  private String pushMagic;
  private String modelId;
  private String ip;
  private String modelName;
  /**
   * collect does not set this; it stays null unless setApplications is called, and toJson adds the
   * Applications key only when it is non-null.
   */
  private List<AppInfo> applications;
  private String osType;
  private String lastPositionUpdate;
  private String osBuild;
  private String latitude;
  private String modelType;
  /**
   * Filled from PolicyUtils.getPasswordState and written as a plain number under LockStatus.
   */
  private int lockStatus;
  private String osVersion;
  private String longitude;
  private String altitude;
  private String phoneNumber;
  private boolean lostModeEnabled;
  private double physicalFree;
  private String manufacturer;
  private double physicalTotal;
  private double memoryFree;
  private int platform;
  private double memoryTotal;
  private String processorName;
  private String deviceName;
  /**
   * Starts as "" rather than null and keeps that value unless collect reads Wi-Fi details; toJson
   * turns the empty value into JSON null.
   */
  private String ssid = "";
  private String screenResolution;
  private String securityPatch;
  private String serialNumber;
  private boolean esim;
  private boolean dataRoamingEnabled;
  /**
   * Same list collect passes in, including the phone numbers it filled in from the stored map.
   */
  private List<PhoneInfo> simSlots;
  private String currentMcc;
  private String currentMnc;
  private String subscriberMcc;
  private String subscriberMnc;
  private String currentCarrierNetwork;
  private String subscriberCarrierNetwork;
  private String cellularTechnology;
  private boolean supervised;
  private boolean esimSupported;
  private String batteryLevel;
  private String wifiMac;
  private String bluetoothMac;
  private boolean hacked;
  private boolean byod;
  /**
   * Boxed so it can be null; toJson writes it through booleanOrNull, so an unset value goes out as
   * an explicit JSON null instead of false.
   */
  private Boolean passcodePresent;
  private String enterpriseSdk;
  private String extendedSdk;
  private String clientVersion;
  private boolean storeAccountConfigured;
  private String storeAccountId;
  private String googleDeviceId;
  private String managedStoreAccountId;
  private String imei;
  /**
   * Holds the mapped status from collect, where a stored 3 becomes 0.
   */
  private int enrollmentStatus;
  private String iccid;

  public double getMemoryTotal() {
    return memoryTotal;
  }

  public void setImei(String imei) {
    this.imei = imei;
  }

  public String getModelId() {
    return modelId;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public String getModelName() {
    return modelName;
  }

  public void setApplications(List<AppInfo> applications) {
    this.applications = applications;
  }

  public String getOsType() {
    return osType;
  }

  public void setLastPositionUpdate(String lastPositionUpdate) {
    this.lastPositionUpdate = lastPositionUpdate;
  }

  public String getOsBuild() {
    return osBuild;
  }

  public void setLatitude(String latitude) {
    this.latitude = latitude;
  }

  public String getModelType() {
    return modelType;
  }

  public void setLockStatus(int lockStatus) {
    this.lockStatus = lockStatus;
  }

  public String getOsVersion() {
    return osVersion;
  }

  public void setLongitude(String longitude) {
    this.longitude = longitude;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  public void setLostModeEnabled(boolean lostModeEnabled) {
    this.lostModeEnabled = lostModeEnabled;
  }

  public double getPhysicalFree() {
    return physicalFree;
  }

  public void setManufacturer(String manufacturer) {
    this.manufacturer = manufacturer;
  }

  public double getPhysicalTotal() {
    return physicalTotal;
  }

  public void setMemoryFree(double memoryFree) {
    this.memoryFree = memoryFree;
  }

  public int getPlatform() {
    return platform;
  }

  public void setMemoryTotal(double memoryTotal) {
    this.memoryTotal = memoryTotal;
  }

  public String getProcessorName() {
    return processorName;
  }

  public void setModelId(String modelId) {
    this.modelId = modelId;
  }

  public String getPushMagic() {
    return pushMagic;
  }

  public void setModelName(String modelName) {
    this.modelName = modelName;
  }

  public String getSsid() {
    return ssid;
  }

  public void setModelType(String modelType) {
    this.modelType = modelType;
  }

  public String getScreenResolution() {
    return screenResolution;
  }

  public void setOsBuild(String osBuild) {
    this.osBuild = osBuild;
  }

  public String getSecurityPatch() {
    return securityPatch;
  }

  public void setOsType(String osType) {
    this.osType = osType;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public void setSerialNumber(String serialNumber) {
    this.serialNumber = serialNumber;
  }

  public void setOsVersion(String osVersion) {
    this.osVersion = osVersion;
  }

  public void setPasscodePresent(Boolean passcodePresent) {
    this.passcodePresent = passcodePresent;
  }

  public String getSubscriberCarrierNetwork() {
    return subscriberCarrierNetwork;
  }

  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  public String getSubscriberMcc() {
    return subscriberMcc;
  }

  public void setPhysicalFree(double physicalFree) {
    this.physicalFree = physicalFree;
  }

  public String getSubscriberMnc() {
    return subscriberMnc;
  }

  public void setPhysicalTotal(double physicalTotal) {
    this.physicalTotal = physicalTotal;
  }

  public List<PhoneInfo> getSimSlots() {
    return simSlots;
  }

  public void setPlatform(int platform) {
    this.platform = platform;
  }

  public String getUdid() {
    return udid;
  }

  public void setProcessorName(String processorName) {
    this.processorName = processorName;
  }

  public String getWifiMac() {
    return wifiMac;
  }

  public void setPushMagic(String pushMagic) {
    this.pushMagic = pushMagic;
  }

  public boolean getDataRoamingEnabled() {
    return dataRoamingEnabled;
  }

  public void setSsid(String ssid) {
    this.ssid = ssid;
  }

  public boolean getEsim() {
    return esim;
  }

  public void setScreenResolution(String screenResolution) {
    this.screenResolution = screenResolution;
  }

  public void setSecurityPatch(String securityPatch) {
    this.securityPatch = securityPatch;
  }

  public String getBatteryLevel() {
    return batteryLevel;
  }

  public String getGoogleDeviceId() {
    return googleDeviceId;
  }

  public String getBluetoothMac() {
    return bluetoothMac;
  }

  public Boolean getPasscodePresent() {
    return passcodePresent;
  }

  public void setStoreAccountId(String storeAccountId) {
    this.storeAccountId = storeAccountId;
  }

  public boolean getByod() {
    return byod;
  }

  public boolean getStoreAccountConfigured() {
    return storeAccountConfigured;
  }

  public void setSubscriberCarrierNetwork(String subscriberCarrierNetwork) {
    this.subscriberCarrierNetwork = subscriberCarrierNetwork;
  }

  public String getCellularTechnology() {
    return cellularTechnology;
  }

  public boolean getSupervised() {
    return supervised;
  }

  public void setSubscriberMcc(String subscriberMcc) {
    this.subscriberMcc = subscriberMcc;
  }

  public String getClientVersion() {
    return clientVersion;
  }

  public void setSubscriberMnc(String subscriberMnc) {
    this.subscriberMnc = subscriberMnc;
  }

  public String getCurrentCarrierNetwork() {
    return currentCarrierNetwork;
  }

  public void setAltitude(String altitude) {
    this.altitude = altitude;
  }

  public void setSupervised(boolean supervised) {
    this.supervised = supervised;
  }

  public String getCurrentMcc() {
    return currentMcc;
  }

  public void setBatteryLevel(String batteryLevel) {
    this.batteryLevel = batteryLevel;
  }

  public void setEsimSupported(boolean esimSupported) {
    this.esimSupported = esimSupported;
  }

  public String getCurrentMnc() {
    return currentMnc;
  }

  public void setBluetoothMac(String bluetoothMac) {
    this.bluetoothMac = bluetoothMac;
  }

  /**
   * Keeps the given list reference, not a copy, so later changes to the list show up in toJson.
   */
  public void setSimSlots(List<PhoneInfo> list) {
    this.simSlots = list;
  }

  public void setByod(boolean byod) {
    this.byod = byod;
  }

  public void setUdid(String deviceId) {
    this.udid = deviceId;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public void setCellularTechnology(String cellularTechnology) {
    this.cellularTechnology = cellularTechnology;
  }

  public void setWifiMac(String wifiMAC) {
    this.wifiMac = wifiMAC;
  }

  public int getEnrollmentStatus() {
    return enrollmentStatus;
  }

  public void setClientVersion(String version) {
    this.clientVersion = version;
  }

  public String getEnterpriseSdk() {
    return enterpriseSdk;
  }

  public void setCurrentCarrierNetwork(String currentCarrierNetwork) {
    this.currentCarrierNetwork = currentCarrierNetwork;
  }

  /**
   * Writes every scalar field under a fixed key: strings pass through stringOrNull, the nullable
   * Boolean through booleanOrNull, and primitives as plain numbers or booleans. A JSONException at
   * any put is logged and the partly filled object is returned, so keys after the failing one are
   * missing.
   */
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("UDID", stringOrNull(getUdid()));
      json.put("PushMagic", stringOrNull(getPushMagic()));
      json.put("OSType", stringOrNull(getOsType()));
      json.put("ModelId", stringOrNull(getModelId()));
      json.put("ModelType", stringOrNull(getModelType()));
      json.put("ModelName", stringOrNull(getModelName()));
      json.put("Manufacturer", stringOrNull(getManufacturer()));
      json.put("ProcessorName", stringOrNull(getProcessorName()));
      json.put("ScreenResolution", stringOrNull(getScreenResolution()));
      // These doubles go in as JSON numbers; JSONObject.put rejects NaN or infinite doubles with a
      // JSONException, which would end the object here.
      json.put("MemoryTotal", getMemoryTotal());
      json.put("MemoryFree", getMemoryFree());
      json.put("PhysicalTotal", getPhysicalTotal());
      json.put("PhysicalFree", getPhysicalFree());
      json.put("Platform", getPlatform());
      json.put("EnrollmentStatus", getEnrollmentStatus());
      json.put("DeviceName", stringOrNull(getDeviceName()));
      json.put("OSVersion", stringOrNull(getOsVersion()));
      json.put("OSBuild", stringOrNull(getOsBuild()));
      json.put("SecurityPatch", stringOrNull(getSecurityPatch()));
      json.put("SerialNumber", stringOrNull(getSerialNumber()));
      json.put("BatteryLevel", stringOrNull(getBatteryLevel()));
      // getEsimSupportedValue reads esimSupported; the separate eSIM key below reports whether the
      // primary SIM itself is embedded.
      json.put("EsimSupported", getEsimSupportedValue());
      json.put("IMEI", stringOrNull(getImei()));
      json.put("ICCID", stringOrNull(getIccid()));
      json.put("CellularTechnology", stringOrNull(getCellularTechnology()));
      json.put("CurrentCarrierNetwork", stringOrNull(getCurrentCarrierNetwork()));
      json.put("SubscriberCarrierNetwork", stringOrNull(getSubscriberCarrierNetwork()));
      json.put("PhoneNumber", stringOrNull(getPhoneNumber()));
      json.put("DataRoamingEnabled", getDataRoamingEnabled());
      json.put("SubscriberMCC", stringOrNull(getSubscriberMcc()));
      json.put("SubscriberMNC", stringOrNull(getSubscriberMnc()));
      json.put("CurrentMCC", stringOrNull(getCurrentMcc()));
      json.put("CurrentMNC", stringOrNull(getCurrentMnc()));
      json.put("eSIM", getEsim());
      json.put("BluetoothMAC", stringOrNull(getBluetoothMac()));
      json.put("WiFiMAC", stringOrNull(getWifiMac()));
      json.put("IP", stringOrNull(getIp()));
      // The default "" of ssid comes out as JSON null whenever collect did not record a network
      // name.
      json.put("SSID", stringOrNull(getSsid()));
      json.put("Latitude", stringOrNull(getLatitude()));
      json.put("Longitude", stringOrNull(getLongitude()));
      json.put("Altitude", stringOrNull(getAltitude()));
      json.put("LastPositionUpdate", stringOrNull(getLastPositionUpdate()));
      json.put("Hacked", getHacked());
      json.put("LockStatus", getLockStatus());
      json.put("BYOD", getByod());
      // Only key built with booleanOrNull, so an unknown passcode state is sent as null rather
      // than false.
      json.put("PasscodePresent", booleanOrNull(getPasscodePresent()));
      json.put("EnterpriseSDK", stringOrNull(getEnterpriseSdk()));
      json.put("ExtendedSDK", stringOrNull(getExtendedSdk()));
      json.put("StoreAccountConfigured", getStoreAccountConfigured());
      json.put("StoreAccountID", stringOrNull(getStoreAccountId()));
      json.put("ClientVersion", stringOrNull(getClientVersion()));
      json.put("Supervised", getSupervised());
      json.put("LostModeEnabled", getLostModeEnabled());
      json.put("GoogleDeviceId", stringOrNull(getGoogleDeviceId()));
      json.put("ManagedStoreAccountID", stringOrNull(getManagedStoreAccountId()));

      // The array is only attached when the list is non-null: a null list omits the SimSlots key
      // entirely, while an empty list gives an empty array.
      JSONArray simSlotArray = new JSONArray();
      if (getSimSlots() != null) {

        for (PhoneInfo phoneInfo : getSimSlots()) {
          final JSONObject simObject = new JSONObject();

          simObject.put("IMEI", stringOrNull(phoneInfo.imei));
          // The per-slot ICCID is taken from the SIM's serialNumber, the same value collect uses
          // for the top-level ICCID.
          simObject.put("ICCID", stringOrNull(phoneInfo.serialNumber));
          simObject.put("IsESIM", phoneInfo.isEmbedded);
          simObject.put("IsDefault", phoneInfo.isDefaultSubscription);
          simObject.put("IsVoicePreferred", phoneInfo.isDefaultVoice);
          simObject.put("IsDataPreferred", phoneInfo.isDefaultData);
          simObject.put("CarrierSettingsVersion", stringOrNull(phoneInfo.softwareVersion));
          simObject.put("Label", stringOrNull(phoneInfo.displayName));
          simObject.put("IsRoaming", phoneInfo.isDataRoaming);
          // slotIndex goes through stringOrNull, so an empty slot label is sent as null.
          simObject.put("Slot", stringOrNull(phoneInfo.slotIndex));
          simObject.put("CurrentCarrierNetwork", stringOrNull(phoneInfo.networkOperatorName)); //networkOperatorName CurrentCarrierNetwork
          simObject.put("SubscriberCarrierNetwork", stringOrNull(phoneInfo.simOperatorName)); //simOperatorName SubscriberCarrierNetwork
          simObject.put("PhoneNumber", stringOrNull(phoneInfo.phoneNumber));

          // Operator codes are MCC (first three digits) followed by MNC
          if (!TextUtils.isEmpty(phoneInfo.simOperator)) {
            // Same split as collect uses: for an operator string "12345", SubscriberMCC is "123"
            // and SubscriberMNC is "45"; an empty or null string leaves both keys out.
            simObject.put("SubscriberMCC", stringOrNull(phoneInfo.simOperator.substring(0, 3)));
            simObject.put("SubscriberMNC", stringOrNull(phoneInfo.simOperator.substring(3)));
          }

          if (!TextUtils.isEmpty(phoneInfo.networkOperator)) {
            // Current network codes are split the same way; with no network operator string these
            // keys are absent for this slot.
            simObject.put("CurrentMCC", stringOrNull(phoneInfo.networkOperator.substring(0, 3)));
            simObject.put("CurrentMNC", stringOrNull(phoneInfo.networkOperator.substring(3)));
          }

          simSlotArray.put(simObject);
        }
        // Put after the loop, so a JSONException inside any slot leaves SimSlots and Applications
        // out of the result.
        json.put("SimSlots", simSlotArray);
      }

      JSONArray applicationArray = new JSONArray();
      // As with SimSlots, a null list omits the Applications key and an empty list yields [].
      if (this.applications != null) {
        for (AppInfo application : this.applications) {
          final JSONObject appObject = new JSONObject();
          appObject.put("Identifier", stringOrNull(application.getIdentifier()));
          appObject.put("Name", stringOrNull(application.getName()));
          appObject.put("Version", stringOrNull(application.getVersion()));
          // Written as a number, so an AppInfo whose versionCode was never set reports 0.
          appObject.put("VersionCode", application.getVersionCode());
          appObject.put("Status", stringOrNull(application.getStatus()));
          appObject.put("ManagementFlags", stringOrNull(application.getManagementFlags()));
          appObject.put("FirstInstalled", stringOrNull(application.getFirstInstalled()));
          appObject.put("LastUpdate", stringOrNull(application.getLastUpdate()));
          appObject.put("BundleSize", stringOrNull(application.getBundleSize()));
          appObject.put("DynamicSize", stringOrNull(application.getDynamicSize()));

          applicationArray.put(appObject);
        }
        json.put("Applications", applicationArray);
      }

    } catch (JSONException e) {
      // Logs under the tag "Device", falling back to the exception class name when there is no
      // message.
      Log.e("Device", (e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName());
    }

    return json;
  }

  public String getExtendedSdk() {
    return extendedSdk;
  }

  public void setExtendedSdk(String extendedSdk) {
    this.extendedSdk = extendedSdk;
  }

  public String getManagedStoreAccountId() {
    return managedStoreAccountId;
  }

  public String getIccid() {
    return iccid;
  }

  public void setEnterpriseSdk(String enterpriseSdk) {
    this.enterpriseSdk = enterpriseSdk;
  }

  public String getImei() {
    return imei;
  }

  public String getIp() {
    return ip;
  }

  public void setEnrollmentStatus(int enrollmentStatus) {
    this.enrollmentStatus = enrollmentStatus;
  }

  public String getLastPositionUpdate() {
    return lastPositionUpdate;
  }

  public void setStoreAccountConfigured(boolean storeAccountConfigured) {
    this.storeAccountConfigured = storeAccountConfigured;
  }

  public String getLatitude() {
    return latitude;
  }

  public int getLockStatus() {
    return lockStatus;
  }

  public String getLongitude() {
    return longitude;
  }

  public String getAltitude() {
    return altitude;
  }

  public boolean getHacked() {
    return hacked;
  }

  public boolean getLostModeEnabled() {
    return lostModeEnabled;
  }

  public void setGoogleDeviceId(String googleDeviceId) {
    this.googleDeviceId = googleDeviceId;
  }

  public void setManagedStoreAccountId(String managedStoreAccountId) {
    this.managedStoreAccountId = managedStoreAccountId;
  }

  public void setHacked(boolean hacked) {
    this.hacked = hacked;
  }

  public void setIccid(String iccid) {
    this.iccid = iccid;
  }

  public void setEsim(boolean esim) {
    this.esim = esim;
  }

  public void setDataRoamingEnabled(boolean dataRoamingEnabled) {
    this.dataRoamingEnabled = dataRoamingEnabled;
  }

  public void setCurrentMcc(String currentMcc) {
    this.currentMcc = currentMcc;
  }

  public void setCurrentMnc(String currentMnc) {
    this.currentMnc = currentMnc;
  }

  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }

  public String getStoreAccountId() {
    return storeAccountId;
  }

  public boolean getEsimSupportedValue() {
    return esimSupported;
  }

  public String getManufacturer() {
    return manufacturer;
  }

  public double getMemoryFree() {
    return memoryFree;
  }

  /**
   * JSONObject.put with a plain null removes the key, so mapping null to JSONObject.NULL keeps the
   * key in the output with an explicit null value.
   */
  private Object booleanOrNull(Boolean value) {

    return value != null ? value : JSONObject.NULL;
  }

  /**
   * Collects and returns device information.
   */
  public static DeviceInfo collect(Context context) {
    // Fills the new object one step at a time; every exception is caught at the end, so a failure
    // at any step returns the object with only the earlier fields set and the rest at their
    // defaults (null, 0, false, or "" for ssid).
    DeviceInfo device = new DeviceInfo();

    try {

      // Computed first because it gates the Wi-Fi details below and is stored as Supervised near
      // the end.
      final boolean supervised = DevicePolicyUtils.isDeviceOrProfileOwner(context, DevicePolicyUtils.getDevicePolicyManager(context));

      final app.common.DeviceInfo deviceInfo = new app.common.DeviceInfo(context);

      // Locale.US makes the upper-casing independent of the device's default locale.
      device.setUdid(app.common.DeviceInfo.getDeviceId(context).toUpperCase(Locale.US));
      device.setPushMagic(LegacyGcmHelper.getRegistrationId(context));
      // OSType, and ModelType below, are fixed strings set here, not values read from the device.
      device.setOsType("Android");
      device.setOsVersion(Build.VERSION.RELEASE);
      device.setSecurityPatch(Build.VERSION.SECURITY_PATCH);
      device.setModelId(Build.MODEL);
      // Model ID and model name are both Build.MODEL, so the two JSON keys carry the same text.
      device.setModelName(Build.MODEL);
      device.setModelType("Phone");
      device.setManufacturer(Build.MANUFACTURER);
      device.setProcessorName(deviceInfo.getCpuHardware());
      final DisplayMetrics displayMetrics = deviceInfo.getDisplayMetrics();
      // Width first, then height, e.g. 1080 by 2400 pixels gives "1080 x 2400".
      device.setScreenResolution(displayMetrics.widthPixels + " x " + displayMetrics.heightPixels);


      final MemoryStats memoryStats = deviceInfo.getMemoryStats();

      device.setMemoryTotal(memoryStats.total);
      device.setMemoryFree(memoryStats.available);

      final StorageStats storageStats = deviceInfo.getStorageStats();

      device.setPhysicalTotal(storageStats.total);
      device.setPhysicalFree(storageStats.free);

      // Platform is set to 1 unconditionally.
      device.setPlatform(1);

      int enrollmentStatus = PreferenceStore.getEnrollmentStatus(context);

      // A stored status of 3 is reported as 0; any other value, e.g. 2, is passed through
      // unchanged.
      device.setEnrollmentStatus(enrollmentStatus == 3 ? 0 : enrollmentStatus);

      device.setDeviceName(deviceInfo.getBluetoothName());
      // OSBuild holds the SDK level as text, e.g. 33 becomes "33", rather than a build string.
      device.setOsBuild(String.valueOf(Build.VERSION.SDK_INT));

      device.setSerialNumber(DeviceIdentifiers.getSerialNumber(context));

      device.setBatteryLevel(String.valueOf(deviceInfo.getBatteryLevel()));

      // Wi-Fi MAC and IP are only recorded when the app is device or profile owner and holds fine
      // location permission; otherwise they stay null and ssid stays "".
      if (supervised && PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        WifiDetails wifiDetails = deviceInfo.getWifiDetails();

        device.setWifiMac(wifiDetails.macAddress);
        device.setIp(wifiDetails.ipAddress);

        // The SSID additionally needs a WifiManager and Wi-Fi switched on, while MAC and IP above
        // are kept either way.
        if (wifiManager != null && wifiManager.isWifiEnabled()) {

          device.setSsid(wifiDetails.ssid);
        }
      }

      // Reads the stored status again, unmapped, so the enterprise and extended SDK values are
      // filled only when it is exactly 2.
      if (PreferenceStore.getEnrollmentStatus(context) == 2) {
        device.setEnterpriseSdk(deviceInfo.getEnterpriseVersion());
        device.setExtendedSdk(deviceInfo.getKnoxIdentifier());

      }

      List<PhoneInfo> phoneInfos = deviceInfo.getPhoneInfoList();
      final Map<String, String> phoneNumbers = PhoneNumberStore.getPhoneNumbers(context);

      // Fills each SIM's missing phone number from the stored map keyed by serialNumber; an entry
      // not in the map leaves the number null. These are the same objects handed to setSimSlots,
      // so the filled numbers also appear in each SimSlots entry.
      for (PhoneInfo phoneInfo : phoneInfos) {

        if (TextUtils.isEmpty(phoneInfo.phoneNumber)) {

          phoneInfo.phoneNumber = phoneNumbers.get(phoneInfo.serialNumber);
        }
      }

      device.setSimSlots(phoneInfos);

      // The chosen SIM feeds the single top-level telephony fields; with no SIMs listed it is an
      // empty PhoneInfo.
      final PhoneInfo phoneInfo = pickPrimarySim(phoneInfos);

      // With the chosen SIM absent, only the IMEI is recorded; phone number, ICCID, carrier names,
      // MCC/MNC, eSIM and cellular technology stay unset.
      if (phoneInfo.simState == TelephonyManager.SIM_STATE_ABSENT) {

        // Prefers the IMEI reported for the slot and falls back to DeviceIdentifiers when it is
        // empty.
        if (!TextUtils.isEmpty(phoneInfo.imei)) {
          device.setImei(phoneInfo.imei);
        } else {
          device.setImei(DeviceIdentifiers.getImei(context));
        }

      } else {
        if (!TextUtils.isEmpty(phoneInfo.phoneNumber)) {
          device.setPhoneNumber(phoneInfo.phoneNumber);
        } else {
        // Second lookup through PhoneNumberStore by the SIM's serialNumber when the slot still has
        // no number after the loop above.
        final String phoneNumber = PhoneNumberStore.getPhoneNumber(context, phoneInfo.serialNumber);
        if (!TextUtils.isEmpty(phoneNumber)) {
           device.setPhoneNumber(phoneNumber);
          }
        }
        // Whether the chosen SIM is embedded; separate from esimSupported, which reports device
        // capability.
        device.setEsim(phoneInfo.isEmbedded);
        // The numeric phone type is stored as its decimal string, not as a name.
        device.setCellularTechnology(String.valueOf(phoneInfo.phoneType));

        if (!TextUtils.isEmpty(phoneInfo.imei)) {
          device.setImei(phoneInfo.imei);
        } else {
          device.setImei(DeviceIdentifiers.getImei(context));
        }

        // The top-level ICCID is the chosen SIM's serialNumber.
        device.setIccid(phoneInfo.serialNumber);

        device.setSubscriberCarrierNetwork(phoneInfo.simOperatorName);

        if (!TextUtils.isEmpty(phoneInfo.simOperator)) {
          // The first three characters become the MCC and the rest the MNC, e.g. "12345" gives
          // "123" and "45"; an empty operator string leaves both null.
          device.setSubscriberMcc(phoneInfo.simOperator.substring(0, 3));
          device.setSubscriberMnc(phoneInfo.simOperator.substring(3));
        }

        device.setCurrentCarrierNetwork(phoneInfo.networkOperatorName);

        if (!TextUtils.isEmpty(phoneInfo.networkOperator)) {
          // Same split for the network the device is currently on, which can differ from the SIM's
          // home operator when roaming.
          device.setCurrentMcc(phoneInfo.networkOperator.substring(0, 3));
          device.setCurrentMnc(phoneInfo.networkOperator.substring(3));
        }
      }

      PackageManager packageManager = context.getPackageManager();

      // eSIM support requires Android 13 (TIRAMISU) or later plus both telephony features; on any
      // earlier release it is false.
      final boolean esimSupported = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
          && packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_SUBSCRIPTION)
          && packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_EUICC));

      device.setEsimSupported(esimSupported);

      // The Bluetooth MAC is only read below Android 11 (R); on newer releases it stays null.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {

        device.setBluetoothMac(deviceInfo.getBluetoothAddress());
      }

      device.setSupervised(supervised);

      device.setDataRoamingEnabled(deviceInfo.isDataRoamingEnabled(context));

      // BYOD comes from the stored registration parameters, not from the device.
      device.setByod(PreferenceStore.loadRegistrationParameters(context).isByod());

      device.setPasscodePresent(DevicePolicyUtils.isDeviceSecure(context));

      final EnrollmentConfig enrollmentConfig = PreferenceStore.loadEnrollmentSettings(context);

      // Location is included when tracking is on and either no prompt is required or the user
      // approved it, or when lost mode is on; e.g. tracking on, prompt on, not approved and lost
      // mode off gives no location.
      if ((enrollmentConfig.isPrivacyLocationTracking() &&
          (!enrollmentConfig.isPrivacyLocationPrompt() || PreferenceStore.isLocationTrackingApproved(context)))
          || LostModeSettings.isLostModeEnabled(context)) {

        // Only the cached location is used; with none cached, latitude, longitude, altitude and
        // time all stay null.
        final Location cachedLocation = LocationService.getCachedLocation(context);

        if (cachedLocation != null) {
          device.setLatitude(String.valueOf(cachedLocation.getLatitude()));
          device.setLongitude(String.valueOf(cachedLocation.getLongitude()));
          device.setAltitude(String.valueOf(cachedLocation.getAltitude()));
          // A fix time of 0 leaves LastPositionUpdate null while the coordinates are still set.
          if (cachedLocation.getTime() != 0) {

            device.setLastPositionUpdate(TimeUtils.formatMillisUtc(cachedLocation.getTime()));
          }
        }
      }

      device.setHacked(deviceInfo.isDeviceRooted());

      device.setLockStatus(PolicyUtils.getPasswordState(context));

      String accountName = CommonUtils.getGoogleAccountName(context);

      // Any non-null account name counts as configured, so an empty name gives
      // StoreAccountConfigured true while StoreAccountID is sent as null.
      device.setStoreAccountConfigured(accountName != null ? true : false);
      device.setStoreAccountId(accountName);

      // getPackageInfo can throw NameNotFoundException; if it does, client version, lost mode,
      // device ID and work account are all skipped.
      PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

      device.setClientVersion(packageInfo.versionName);

      // This value comes from isLocked, a different check from the static
      // LostModeSettings.isLostModeEnabled that gates location above.
      device.setLostModeEnabled(isLostModeEnabled(context));

      // Prefers the stored device ID and falls back to the Android ID when none is stored.
      String deviceId = PreferenceStore.getDeviceId(context);

      if (deviceId != null) {
        device.setGoogleDeviceId(deviceId);
      } else {
        device.setGoogleDeviceId(CommonUtils.getAndroidId(context));
      }
      device.setManagedStoreAccountId(deviceInfo.getWorkAccountName());

    } catch (Exception e) {
      // Logged under the same "Device" tag as toJson; the partly filled object is still returned
      // below.
      Log.e("Device", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
    }

    return device;
  }

  /**
   * Returns the first SIM marked as default subscription, else the first in the list, else a fresh
   * PhoneInfo, so it does not return null for a non-null list. E.g. [A not default, B default]
   * gives B; [A, B] with neither default gives A.
   */
  private static PhoneInfo pickPrimarySim(List<PhoneInfo> list) {

    for (PhoneInfo si : list) {
      if (si.isDefaultSubscription) {
        return si;
      }
    }

    if (!list.isEmpty()) {
      return list.get(0);
    }

    // An empty placeholder lets collect read fields without a null check when no SIMs are listed.
    return new PhoneInfo();
  }

  /**
   * Null or empty strings are sent as JSON null.
   */
  private Object stringOrNull(String s) {
    // Both null and "" become JSON null; a whitespace-only string such as " " is not empty and
    // passes through unchanged.
    if (s == null || s.isEmpty()) {
      return JSONObject.NULL;
    }

    return s;
  }

  /**
   * Determines if the lost mode is enabled or not.
   */
  private static boolean isLostModeEnabled(Context ctx) {
    // create runs outside the try, so an exception from it is not handled here and reaches
    // collect's catch instead.
    LostModeSettings lostMode = LostModeSettings.create(ctx, PolicyAdminReceiver.getComponentName(ctx));

    try {
      return lostMode.isLocked();

    } catch (Exception e) {
      // In the event of an exception, we assume lost mode is not enabled.

    }

    // Reached only when isLocked throws, which is reported as lost mode off.
    return false;
  }
}
