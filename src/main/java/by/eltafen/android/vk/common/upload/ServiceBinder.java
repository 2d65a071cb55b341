package by.eltafen.android.vk.common.upload;

import android.app.Service;
import android.os.Binder;

/**
 * The binder a local service returns from onBind, handing the service itself to its clients.
 */
public class ServiceBinder extends Binder {

    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
