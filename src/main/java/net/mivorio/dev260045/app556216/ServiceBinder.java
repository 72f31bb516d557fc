package net.mivorio.dev260045.app556216;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the services' onBind: clients read the service through serviceReference.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		serviceReference = new WeakReference<>(service);
	}
}
