/*
 * Holds one value per Android runtime permission and converts it between two external forms: XML
 * elements with their own names, and JSON keyed by the platform permission strings. fromXml reads
 * the child elements of one node and also sets three inherited AppEntry values and
 * androidIdentifier. fromJson and toJson use the same permission keys in the same order, so JSON
 * written by toJson can be read back by fromJson. timestamp, androidIdentifier and the inherited
 * values take no part in the JSON form, and two of the permissions appear in JSON only on API
 * level 26 and above.
 */
package app.config2;

import android.Manifest;
import android.os.Build;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.common.CommonUtils;
import app.config.AppEntry;

public class PermissionProfile extends AppEntry {

    /**
     * Set by neither parser nor toJson; it changes only through setTimestamp.
     */
    private long timestamp;
    /**
     * Filled only from the AndroidIdentifier XML element; fromJson and toJson skip it.
     */
    private String androidIdentifier;
    /**
     * Each permission field holds the raw string taken from its source, with no check on its
     * content, and stays null when no source supplied it.
     */
    private String readCalendar;
    private String writeCalendar;
    private String readCallLog;
    private String writeCallLog;
    private String processOutgoingCalls;
    private String camera;
    private String readContacts;
    private String writeContacts;
    private String accounts;
    private String accessFineLocation;
    private String accessCoarseLocation;
    private String recordAudio;
    private String readPhoneState;
    private String readPhoneNumbers;
    private String callPhone;
    private String answerPhoneCalls;
    private String addVoicemail;
    private String useSip;
    private String bodySensors;
    private String sendSms;
    private String receiveSms;
    private String readSms;
    private String receiveWapPush;
    private String receiveMms;
    private String readExternalStorage;
    private String writeExternalStorage;

    /**
     * Apart from ConfigVersion, no branch checks for empty text, so an empty element stores ""
     * rather than leaving the field null. A later duplicate overwrites an earlier one, and unknown
     * names are skipped. Only element children are examined, and getTextContent flattens any
     * nested markup into a single string.
     */
    public static PermissionProfile fromXml(Node elem) {
        PermissionProfile profile = new PermissionProfile();
        NodeList list = elem.getChildNodes();
        for (int i = 0, len = list.getLength(); i < len; i++) {
            Node item = list.item(i);
            if (item.getNodeType() == Node.ELEMENT_NODE) {
                if ("ConfigUUID".equals(item.getNodeName())) {
                    profile.setLabel(item.getTextContent());
                } else if ("ConfigVersion".equals(item.getNodeName()) && !TextUtils.isEmpty(item.getTextContent())) {
                    // Only ConfigVersion is guarded against empty text. Non-numeric text still
                    // makes parseInt throw NumberFormatException out of fromXml.
                    profile.setKind(Integer.parseInt(item.getTextContent()));
                } else if ("ConfigDisplayName".equals(item.getNodeName())) {
                    profile.setUrl(item.getTextContent());
                } else if ("AndroidIdentifier".equals(item.getNodeName())) {
                    // AndroidIdentifier is the only permission-section element here with no JSON
                    // counterpart.
                    profile.setAndroidIdentifier(item.getTextContent());
                } else if ("AccessCoarseLocation".equals(item.getNodeName())) {
                    profile.setAccessCoarseLocation(item.getTextContent());
                } else if ("AccessFineLocation".equals(item.getNodeName())) {
                    profile.setAccessFineLocation(item.getTextContent());
                } else if ("AddVoiceMail".equals(item.getNodeName())) {
                    // The element is spelled AddVoiceMail with a capital M. Names are matched
                    // case-sensitively, so an element named "AddVoicemail" would be ignored.
                    profile.setAddVoicemail(item.getTextContent());
                } else if ("AnswerPhoneCalls".equals(item.getNodeName())) {
                    profile.setAnswerPhoneCalls(item.getTextContent());
                } else if ("GetAccounts".equals(item.getNodeName())) {
                    profile.setAccounts(item.getTextContent());
                } else if ("MakePhoneCalls".equals(item.getNodeName())) {
                    // MakePhoneCalls fills callPhone. It is one of several element names that
                    // differ from their fields, together with GetAccounts, ReceiveWAP,
                    // UseBodySensors and UseCamera.
                    profile.setCallPhone(item.getTextContent());
                } else if ("ProcessOutgoingCalls".equals(item.getNodeName())) {
                    profile.setProcessOutgoingCalls(item.getTextContent());
                } else if ("ReadCalendar".equals(item.getNodeName())) {
                    profile.setReadCalendar(item.getTextContent());
                } else if ("ReadCallLog".equals(item.getNodeName())) {
                    profile.setReadCallLog(item.getTextContent());
                } else if ("ReadContacts".equals(item.getNodeName())) {
                    profile.setReadContacts(item.getTextContent());
                } else if ("ReadExternalStorage".equals(item.getNodeName())) {
                    profile.setReadExternalStorage(item.getTextContent());
                } else if ("ReadPhoneNumbers".equals(item.getNodeName())) {
                    profile.setReadPhoneNumbers(item.getTextContent());
                } else if ("ReadPhoneState".equals(item.getNodeName())) {
                    profile.setReadPhoneState(item.getTextContent());
                } else if ("ReadSMS".equals(item.getNodeName())) {
                    profile.setReadSms(item.getTextContent());
                } else if ("ReceiveMMS".equals(item.getNodeName())) {
                    profile.setReceiveMms(item.getTextContent());
                } else if ("ReceiveSMS".equals(item.getNodeName())) {
                    profile.setReceiveSms(item.getTextContent());
                } else if ("ReceiveWAP".equals(item.getNodeName())) {
                    // ReceiveWAP maps to receiveWapPush, which the JSON form stores under the
                    // RECEIVE_WAP_PUSH key.
                    profile.setReceiveWapPush(item.getTextContent());
                } else if ("RecordAudio".equals(item.getNodeName())) {
                    profile.setRecordAudio(item.getTextContent());
                } else if ("SendSMS".equals(item.getNodeName())) {
                    profile.setSendSms(item.getTextContent());
                } else if ("UseBodySensors".equals(item.getNodeName())) {
                    profile.setBodySensors(item.getTextContent());
                } else if ("UseCamera".equals(item.getNodeName())) {
                    profile.setCamera(item.getTextContent());
                } else if ("UseSip".equals(item.getNodeName())) {
                    profile.setUseSip(item.getTextContent());
                } else if ("WriteCalendar".equals(item.getNodeName())) {
                    profile.setWriteCalendar(item.getTextContent());
                } else if ("WriteCallLog".equals(item.getNodeName())) {
                    profile.setWriteCallLog(item.getTextContent());
                } else if ("WriteContacts".equals(item.getNodeName())) {
                    profile.setWriteContacts(item.getTextContent());
                } else if ("WriteExternalStorage".equals(item.getNodeName())) {
                    profile.setWriteExternalStorage(item.getTextContent());
                }
            }
        }
        return profile;
    }

    /**
     * Every key is a Manifest.permission constant, whose value is the full permission string, such
     * as "android.permission.CAMERA". The JSON must therefore use those strings as keys, not the
     * XML element names.
     */
    public static PermissionProfile fromJson(String data) {
        PermissionProfile profile = new PermissionProfile();
        try {
            // If data is not a valid JSON object, the constructor throws before any setter runs
            // and the exception is swallowed. The caller then gets a fresh profile with no
            // permission field set.
            JSONObject json = new JSONObject(data);
            // Each value comes from CommonUtils.optNonEmptyString, and whatever it returns
            // replaces the field.
            profile.setReadCalendar(CommonUtils.optNonEmptyString(json, Manifest.permission.READ_CALENDAR));
            profile.setWriteCalendar(CommonUtils.optNonEmptyString(json, Manifest.permission.WRITE_CALENDAR));
            profile.setReadCallLog(CommonUtils.optNonEmptyString(json, Manifest.permission.READ_CALL_LOG));
            profile.setWriteCallLog(CommonUtils.optNonEmptyString(json, Manifest.permission.WRITE_CALL_LOG));
            profile.setProcessOutgoingCalls(CommonUtils.optNonEmptyString(json, Manifest.permission.PROCESS_OUTGOING_CALLS));
            profile.setCamera(CommonUtils.optNonEmptyString(json, Manifest.permission.CAMERA));
            profile.setReadContacts(CommonUtils.optNonEmptyString(json, Manifest.permission.READ_CONTACTS));
            profile.setWriteContacts(CommonUtils.optNonEmptyString(json, Manifest.permission.WRITE_CONTACTS));
            profile.setAccounts(CommonUtils.optNonEmptyString(json, Manifest.permission.GET_ACCOUNTS));
            profile.setAccessFineLocation(CommonUtils.optNonEmptyString(json, Manifest.permission.ACCESS_FINE_LOCATION));
            profile.setAccessCoarseLocation(CommonUtils.optNonEmptyString(json, Manifest.permission.ACCESS_COARSE_LOCATION));
            profile.setRecordAudio(CommonUtils.optNonEmptyString(json, Manifest.permission.RECORD_AUDIO));
            profile.setReadPhoneState(CommonUtils.optNonEmptyString(json, Manifest.permission.READ_PHONE_STATE));
            // READ_PHONE_NUMBERS and ANSWER_PHONE_CALLS exist from API level 26. Below that level
            // these two fields are not read and stay null, matching toJson, which omits the same
            // two keys there.
            if (Build.VERSION.SDK_INT >= 26) {
            profile.setReadPhoneNumbers(CommonUtils.optNonEmptyString(json, Manifest.permission.READ_PHONE_NUMBERS));
            }
            profile.setCallPhone(CommonUtils.optNonEmptyString(json, Manifest.permission.CALL_PHONE));
            if (Build.VERSION.SDK_INT >= 26) {
            profile.setAnswerPhoneCalls(CommonUtils.optNonEmptyString(json, Manifest.permission.ANSWER_PHONE_CALLS));
            }
            profile.setAddVoicemail(CommonUtils.optNonEmptyString(json, Manifest.permission.ADD_VOICEMAIL));
            profile.setUseSip(CommonUtils.optNonEmptyString(json, Manifest.permission.USE_SIP));
            profile.setBodySensors(CommonUtils.optNonEmptyString(json, Manifest.permission.BODY_SENSORS));
            profile.setSendSms(CommonUtils.optNonEmptyString(json, Manifest.permission.SEND_SMS));
            profile.setReceiveSms(CommonUtils.optNonEmptyString(json, Manifest.permission.RECEIVE_SMS));
            profile.setReadSms(CommonUtils.optNonEmptyString(json, Manifest.permission.READ_SMS));
            profile.setReceiveWapPush(CommonUtils.optNonEmptyString(json, Manifest.permission.RECEIVE_WAP_PUSH));
            profile.setReceiveMms(CommonUtils.optNonEmptyString(json, Manifest.permission.RECEIVE_MMS));
            profile.setReadExternalStorage(CommonUtils.optNonEmptyString(json, Manifest.permission.READ_EXTERNAL_STORAGE));
            // Keys not named above are ignored, so extra entries in data have no effect on the
            // profile.
            profile.setWriteExternalStorage(CommonUtils.optNonEmptyString(json, Manifest.permission.WRITE_EXTERNAL_STORAGE));
        } catch (JSONException ig) {
            // ignore
        }
        return profile;
    }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    /**
     * Writes the same keys in the same order that fromJson reads them, so the output can be passed
     * back to fromJson. Android's JSONObject.put removes the key when the value is null, so unset
     * permissions are simply absent, and a profile with every field null yields "{}".
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(Manifest.permission.READ_CALENDAR, getReadCalendar());
            json.put(Manifest.permission.WRITE_CALENDAR, getWriteCalendar());
            json.put(Manifest.permission.READ_CALL_LOG, getReadCallLog());
            json.put(Manifest.permission.WRITE_CALL_LOG, getWriteCallLog());
            json.put(Manifest.permission.PROCESS_OUTGOING_CALLS, getProcessOutgoingCalls());
            json.put(Manifest.permission.CAMERA, getCamera());
            json.put(Manifest.permission.READ_CONTACTS, getReadContacts());
            json.put(Manifest.permission.WRITE_CONTACTS, getWriteContacts());
            json.put(Manifest.permission.GET_ACCOUNTS, getAccounts());
            json.put(Manifest.permission.ACCESS_FINE_LOCATION, getAccessFineLocation());
            json.put(Manifest.permission.ACCESS_COARSE_LOCATION, getAccessCoarseLocation());
            json.put(Manifest.permission.RECORD_AUDIO, getRecordAudio());
            json.put(Manifest.permission.READ_PHONE_STATE, getReadPhoneState());
            // Guarded the same way as in fromJson. Below API level 26 these keys are left out even
            // when the fields hold values, for example after fromXml has filled them.
            if (Build.VERSION.SDK_INT >= 26) {
            json.put(Manifest.permission.READ_PHONE_NUMBERS, getReadPhoneNumbers());
            }
            json.put(Manifest.permission.CALL_PHONE, getCallPhone());
            if (Build.VERSION.SDK_INT >= 26) {
            json.put(Manifest.permission.ANSWER_PHONE_CALLS, getAnswerPhoneCalls());
            }
            json.put(Manifest.permission.ADD_VOICEMAIL, getAddVoicemail());
            json.put(Manifest.permission.USE_SIP, getUseSip());
            json.put(Manifest.permission.BODY_SENSORS, getBodySensors());
            json.put(Manifest.permission.SEND_SMS, getSendSms());
            json.put(Manifest.permission.RECEIVE_SMS, getReceiveSms());
            json.put(Manifest.permission.READ_SMS, getReadSms());
            json.put(Manifest.permission.RECEIVE_WAP_PUSH, getReceiveWapPush());
            json.put(Manifest.permission.RECEIVE_MMS, getReceiveMms());
            json.put(Manifest.permission.READ_EXTERNAL_STORAGE, getReadExternalStorage());
            json.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, getWriteExternalStorage());
        } catch (JSONException e) {
            // ignore
        }
        // Every key is a non-null constant and every value is a String or null, so put has nothing
        // to reject and the catch is not expected to run. The object built so far is returned in
        // either case.
        return json.toString();
    }

    /**
     * The accessors below do no conversion, so values set through them reach toJson unchanged. The
     * exception is androidIdentifier, which toJson never writes.
     */
    public String getAndroidIdentifier() { return androidIdentifier; }
    public void setAndroidIdentifier(String androidIdentifier) { this.androidIdentifier = androidIdentifier; }
    public String getReadCalendar() { return readCalendar; }
    public void setReadCalendar(String readCalendar) { this.readCalendar = readCalendar; }
    public String getWriteCalendar() { return writeCalendar; }
    public void setWriteCalendar(String writeCalendar) { this.writeCalendar = writeCalendar; }
    public String getReadCallLog() { return readCallLog; }
    public void setReadCallLog(String readCallLog) { this.readCallLog = readCallLog; }
    public String getWriteCallLog() { return writeCallLog; }
    public void setWriteCallLog(String writeCallLog) { this.writeCallLog = writeCallLog; }
    public String getProcessOutgoingCalls() { return processOutgoingCalls; }
    public void setProcessOutgoingCalls(String processOutgoingCalls) { this.processOutgoingCalls = processOutgoingCalls; }
    public String getCamera() { return camera; }
    public void setCamera(String camera) { this.camera = camera; }
    public String getReadContacts() { return readContacts; }
    public void setReadContacts(String readContacts) { this.readContacts = readContacts; }
    public String getWriteContacts() { return writeContacts; }
    public void setWriteContacts(String writeContacts) { this.writeContacts = writeContacts; }
    public String getAccounts() { return accounts; }
    public void setAccounts(String accounts) { this.accounts = accounts; }
    public String getAccessFineLocation() { return accessFineLocation; }
    public void setAccessFineLocation(String accessFineLocation) { this.accessFineLocation = accessFineLocation; }
    public String getAccessCoarseLocation() { return accessCoarseLocation; }
    public void setAccessCoarseLocation(String accessCoarseLocation) { this.accessCoarseLocation = accessCoarseLocation; }
    public String getRecordAudio() { return recordAudio; }
    public void setRecordAudio(String recordAudio) { this.recordAudio = recordAudio; }
    public String getReadPhoneState() { return readPhoneState; }
    public void setReadPhoneState(String readPhoneState) { this.readPhoneState = readPhoneState; }
    /**
     * Below API level 26 this value lives only in memory or comes from fromXml, because both JSON
     * conversions skip it there; answerPhoneCalls behaves the same way.
     */
    public String getReadPhoneNumbers() { return readPhoneNumbers; }
    public void setReadPhoneNumbers(String readPhoneNumbers) { this.readPhoneNumbers = readPhoneNumbers; }
    public String getCallPhone() { return callPhone; }
    public void setCallPhone(String callPhone) { this.callPhone = callPhone; }
    public String getAnswerPhoneCalls() { return answerPhoneCalls; }
    public void setAnswerPhoneCalls(String answerPhoneCalls) { this.answerPhoneCalls = answerPhoneCalls; }
    public String getAddVoicemail() { return addVoicemail; }
    public void setAddVoicemail(String addVoicemail) { this.addVoicemail = addVoicemail; }
    public String getUseSip() { return useSip; }
    public void setUseSip(String useSip) { this.useSip = useSip; }
    public String getBodySensors() { return bodySensors; }
    public void setBodySensors(String bodySensors) { this.bodySensors = bodySensors; }
    public String getSendSms() { return sendSms; }
    public void setSendSms(String sendSms) { this.sendSms = sendSms; }
    public String getReceiveSms() { return receiveSms; }
    public void setReceiveSms(String receiveSms) { this.receiveSms = receiveSms; }
    public String getReadSms() { return readSms; }
    public void setReadSms(String readSms) { this.readSms = readSms; }
    public String getReceiveWapPush() { return receiveWapPush; }
    public void setReceiveWapPush(String receiveWapPush) { this.receiveWapPush = receiveWapPush; }
    public String getReceiveMms() { return receiveMms; }
    public void setReceiveMms(String receiveMms) { this.receiveMms = receiveMms; }
    public String getReadExternalStorage() { return readExternalStorage; }
    public void setReadExternalStorage(String readExternalStorage) { this.readExternalStorage = readExternalStorage; }
    /**
     * WRITE_EXTERNAL_STORAGE is the last key in both JSON methods. A new field needs its own line
     * in fromXml, fromJson and toJson to take part in each form.
     */
    public String getWriteExternalStorage() { return writeExternalStorage; }
    public void setWriteExternalStorage(String writeExternalStorage) { this.writeExternalStorage = writeExternalStorage; }
}
