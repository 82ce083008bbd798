/*
 * Fetches a JSON document for this device from the server URL in the stored registration
 * parameters and delivers it through LiveData. The request runs on the application executor, and
 * any non-200 status, parse error or other exception results in null being posted.
 */
package provisioning.viewmodel;

import device.info.EnrollmentConfig;

import app.common.DeviceInfo;
import app.common.PreferenceStore;

import app.network.HttpClient;
import app.network.HttpResponse;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.welnera.mdm.application.MdmApplication;

import org.json.JSONObject;

public class RemoteJsonViewModel extends AndroidViewModel {
    private MutableLiveData<JSONObject> jsonResult;

    public RemoteJsonViewModel(Application app) {
        super(app);
    }

    public LiveData<JSONObject> loadJson() {
        // Created on first use and then reused, so repeated calls post to the same observers.
        if (this.jsonResult == null) this.jsonResult = new MutableLiveData<>();
        ((MdmApplication) getApplication()).executorService.execute(() -> {
            try {
                Context context = getApplication();
                EnrollmentConfig registrationParameters = PreferenceStore.loadRegistrationParameters(context);
                HttpClient httpClient = new HttpClient(registrationParameters.getServerUrl());
                HttpResponse httpResponse = httpClient.fetchLicense(DeviceInfo.getDeviceId(context));
                // A non-200 status falls through to the null post below, just like a caught
                // exception.
                if (httpResponse.getStatusCode() == 200) {
                    JSONObject json = new JSONObject(httpResponse.getBody());
                    this.jsonResult.postValue(json);
                    return;
                }
            } catch (Exception ignored) {
            }
            this.jsonResult.postValue(null);
        });
        return this.jsonResult;
    }
}
