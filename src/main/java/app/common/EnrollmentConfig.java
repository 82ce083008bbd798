/*
 * Mutable holder for enrollment settings, filled either by parsing a JSON object in fromJson or
 * field by field through setters, and read back by getters. fromJson starts from a fresh instance
 * and copies each known key, using a default when the key is absent. It falls back to an alternate
 * key for the logo URL and for the message. The enroll code, policy and customer id are never read
 * from JSON, so they keep their Java defaults unless set explicitly.
 */
package app.common;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EnrollmentConfig {
	 /**
	  * Defaults to 0; only setEnrollCode assigns it.
	  */
	 private int enrollCode;
	 /**
	  * Only set through setEnrollPolicy; it is null until then.
	  */
	 private String enrollPolicy;
	 private String smsGatewayPhoneNumber;
	 private String enrollMessage;
	 private String customerLogoUrl;
	 private String customerName;
	 /**
	  * Likewise only set through setCustomerId.
	  */
	 private String customerId;
     private boolean allowUserChange;
	 private boolean enrollAllowUserUnenroll;
     private boolean azureAllowEnrollment;
	 private String enrollUserAuthentication;
	 private int enrollBYODDefault;
	 private boolean enrollBYODVerify;
	 private boolean privacyLocationTracking;
	 private boolean privacyLocationPrompt;
	 
	 /**
	  * Unenrolling is allowed by default here, which matches the true default fromJson uses when
	  * EnrollAllowUserUnenroll is missing.
	  */
	 public EnrollmentConfig() {
		 this.enrollAllowUserUnenroll = true;
	 }

	    public static EnrollmentConfig fromJson(String json) throws JSONException {
	    	
	        EnrollmentConfig ec = new EnrollmentConfig();
	        // Throws JSONException if the text is not a JSON object; the opt reads below do not
	        // throw and substitute defaults for missing keys.
	        JSONObject jo = new JSONObject(json);
	        ec.allowUserChange = jo.optBoolean("AllowUserChange", false);
	        // optString yields an empty string rather than null when the key is absent, so string
	        // fields filled by fromJson are non-null.
	        ec.enrollUserAuthentication = jo.optString("EnrollUserAuthentication");
	        ec.azureAllowEnrollment = jo.optBoolean("AzureAllowEnrollment", false);
	        ec.customerLogoUrl = jo.optString("CustomerLogoURL");
	        // An empty or missing CustomerLogoURL falls back to LogotypeUrl; if both are missing,
	        // the field stays empty.
	        if (TextUtils.isEmpty(ec.customerLogoUrl)) {
	        	ec.customerLogoUrl = jo.optString("LogotypeUrl");
	        }
	        ec.enrollMessage = jo.optString("EnrollMessage");
	        // Same fallback: EnrollMessage is kept when non-empty, otherwise EnrollmentMessage is
	        // used.
	        if (TextUtils.isEmpty(ec.enrollMessage)) {
	        	ec.enrollMessage = jo.optString("EnrollmentMessage");
	        }

	        ec.customerName = jo.optString("CustomerName");
	        ec.enrollBYODDefault = jo.optInt("EnrollBYODDefault", 0);
	        ec.enrollBYODVerify = jo.optBoolean("EnrollBYODVerify", false);
	        ec.privacyLocationTracking = jo.optBoolean("PrivacyLocationTracking", false);
	        ec.privacyLocationPrompt = jo.optBoolean("PrivacyLocationPrompt", false);
	        // Defaulting to true here keeps parsed configs consistent with the constructor's
	        // default.
	        ec.enrollAllowUserUnenroll = jo.optBoolean("EnrollAllowUserUnenroll", true);
	        ec.smsGatewayPhoneNumber = jo.optString("SmsGatewayPhoneNumber");
	        return ec;
	    }

		public void setAllowUserChange(boolean allowUserChange) {
			this.allowUserChange = allowUserChange;
		}

		public void setEnrollAllowUserUnenroll(boolean enrollAllowUserUnenroll) {
			this.enrollAllowUserUnenroll = enrollAllowUserUnenroll;
		}

		public void setAzureAllowEnrollment(boolean azureAllowEnrollment) {
			this.azureAllowEnrollment = azureAllowEnrollment;
		}

		public void setEnrollBYODDefault(int enrollBYODDefault) {
			this.enrollBYODDefault = enrollBYODDefault;
		}

		public void setEnrollBYODVerify(boolean enrollBYODVerify) {
			this.enrollBYODVerify = enrollBYODVerify;
		}

		public void setCustomerName(String customerName) {
			this.customerName = customerName;
		}

		public void setEnrollCode(int enrollCode) {
			this.enrollCode = enrollCode;
		}

		public void setEnrollMessage(String enrollMessage) {
			this.enrollMessage = enrollMessage;
		}

		public void setEnrollPolicy(String enrollPolicy) {
			this.enrollPolicy = enrollPolicy;
		}

		public void setCustomerId(String customerId) {
			this.customerId = customerId;
		}

		public void setCustomerLogoUrl(String customerLogoUrl) {
			this.customerLogoUrl = customerLogoUrl;
		}

		public void setPrivacyLocationPrompt(boolean privacyLocationPrompt) {
			this.privacyLocationPrompt = privacyLocationPrompt;
		}

		public void setPrivacyLocationTracking(boolean privacyLocationTracking) {
			this.privacyLocationTracking = privacyLocationTracking;
		}

		public void setEnrollUserAuthentication(String enrollUserAuthentication) {
			this.enrollUserAuthentication = enrollUserAuthentication;
		}

		public void setSmsGatewayPhoneNumber(String smsGatewayPhoneNumber) {
			this.smsGatewayPhoneNumber = smsGatewayPhoneNumber;
		}

	public boolean isAllowUserChange() {
		return allowUserChange;
	}

	public boolean isEnrollAllowUserUnenroll() {
		return enrollAllowUserUnenroll;
	}

	public boolean isAzureAllowEnrollment() {
		return azureAllowEnrollment;
	}

	public int getEnrollBYODDefault() {
		return enrollBYODDefault;
	}

	public boolean isEnrollBYODVerify() {
		return enrollBYODVerify;
	}

	public String getCustomerName() {
		return customerName;
	}

	public int getEnrollCode() {
		return enrollCode;
	}

	public String getEnrollMessage() {
		return enrollMessage;
	}

	public String getEnrollPolicy() {
		return enrollPolicy;
	}

	public String getCustomerLogoUrl() {
		return customerLogoUrl;
	}

	public boolean isPrivacyLocationPrompt() {
		return privacyLocationPrompt;
	}

	public boolean isPrivacyLocationTracking() {
		return privacyLocationTracking;
	}

	public String getEnrollUserAuthentication() {
		return enrollUserAuthentication;
	}

	public String getSmsGatewayPhoneNumber() {
		return smsGatewayPhoneNumber;
	}
}
