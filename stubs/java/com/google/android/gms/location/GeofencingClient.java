/*
 * Stand-in for Google Play services' location API (play-services-location), which can't be had
 * here: the geofencing client, with the device side it talks to. Registrations are device-wide
 * (static), keyed by request id; adding an id that is registered replaces it. Every call answers
 * with a task that has already succeeded.
 *
 * For runs: getRegisteredGeofences() lists what is registered; sendTransition(...) is the device
 * noticing a transition: it sends each concerned PendingIntent, as Play services does, with the
 * extras GeofencingEvent.fromIntent reads back (names in GeofencingEvent); reset() drops every
 * registration, as a reboot does. The device fires no transition by itself (no initial trigger).
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {

    private static final Map<String, Registration> registrations = new LinkedHashMap<>();

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context;
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (registrations) {
            for (Geofence geofence : request.getGeofences()) {
                registrations.remove(geofence.getRequestId());
                registrations.put(geofence.getRequestId(), new Registration(geofence, pendingIntent, context));
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (registrations) {
            registrations.keySet().removeAll(requestIds);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (registrations) {
            removeAll(pendingIntent);
        }
        return Tasks.forResult(null);
    }

    /** The registered geofences, oldest registration first. */
    public static List<Geofence> getRegisteredGeofences() {
        synchronized (registrations) {
            List<Geofence> geofences = new ArrayList<>();
            for (Registration registration : registrations.values()) {
                geofences.add(registration.geofence);
            }
            return geofences;
        }
    }

    /** The PendingIntent a geofence was registered with, or null when it is not registered. */
    public static PendingIntent getPendingIntent(String requestId) {
        synchronized (registrations) {
            Registration registration = registrations.get(requestId);
            return registration == null ? null : registration.pendingIntent;
        }
    }

    /**
     * The device sees {@code transition} (Geofence.GEOFENCE_TRANSITION_ENTER or _EXIT) for the
     * given request ids. Ids that are not registered, or not registered for that transition, are
     * skipped; the others go out in one intent per PendingIntent. A cancelled PendingIntent loses
     * its geofences. Returns how many geofences were sent.
     */
    public static int sendTransition(int transition, String... requestIds) {
        Map<PendingIntent, List<Registration>> byIntent = new LinkedHashMap<>();
        synchronized (registrations) {
            for (String requestId : requestIds) {
                Registration registration = registrations.get(requestId);
                if (registration != null && (registration.geofence.getTransitionTypes() & transition) != 0) {
                    List<Registration> batch = byIntent.get(registration.pendingIntent);
                    if (batch == null) {
                        batch = new ArrayList<>();
                        byIntent.put(registration.pendingIntent, batch);
                    }
                    batch.add(registration);
                }
            }
        }
        int sent = 0;
        for (Map.Entry<PendingIntent, List<Registration>> entry : byIntent.entrySet()) {
            ArrayList<Bundle> geofences = new ArrayList<>();
            for (Registration registration : entry.getValue()) {
                geofences.add(((CircularGeofence) registration.geofence).toBundle());
            }
            Intent fillIn = new Intent();
            fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
            fillIn.putParcelableArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_LIST, geofences);
            try {
                entry.getKey().send(entry.getValue().get(0).context, 0, fillIn);
                sent += geofences.size();
            } catch (PendingIntent.CanceledException e) {
                synchronized (registrations) {
                    removeAll(entry.getKey());
                }
            }
        }
        return sent;
    }

    /** Drops every registration, as a device reboot does. */
    public static void reset() {
        synchronized (registrations) {
            registrations.clear();
        }
    }

    private static void removeAll(PendingIntent pendingIntent) {
        Iterator<Registration> it = registrations.values().iterator();
        while (it.hasNext()) {
            if (it.next().pendingIntent.equals(pendingIntent)) {
                it.remove();
            }
        }
    }

    private static final class Registration {

        final Geofence geofence;
        final PendingIntent pendingIntent;
        final Context context;

        Registration(Geofence geofence, PendingIntent pendingIntent, Context context) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.context = context;
        }
    }
}
