package mobi.calrono.app.systemapps.attendance;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.lang.reflect.Proxy;

/**
 * Play services' map for the screens' onMapReady, which Robolectric never delivers: every call is
 * taken and nothing is drawn (interfaces answer further stand-ins, values their defaults).
 */
public final class MapStandIn {

    private MapStandIn() {
    }

    public static GoogleMap map() {
        CameraUpdateFactory.zza(stub(ICameraUpdateFactoryDelegate.class));
        BitmapDescriptorFactory.zza(stub(com.google.android.gms.internal.maps.zze.class));
        return new GoogleMap(stub(IGoogleMapDelegate.class));
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            if (method.getName().equals("asBinder")) return null;
            if (method.getName().equals("equals")) return proxy == args[0];
            if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
            if (r.isInterface()) return stub(r);
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            if (r == float.class) return 0f;
            if (r == double.class) return 0d;
            return null;
        });
    }
}
