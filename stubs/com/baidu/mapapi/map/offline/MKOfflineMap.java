// Stand-in for the Baidu map SDK (com.baidu.mapapi, a host that is not served): the offline-map manager.
// The city list is the stand-in's own (CityTable). Downloads are simulated: one city downloads at a time
// (the others wait in the order started), its ratio grows by 10 every 200 ms on the main looper, and
// every change is reported to the listeners with onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityId) on
// the main thread, up to FINISHED; a city queued behind another is reported once it starts (the app
// reads the waiting state itself with getUpdateInfo right after start, CityListFragment). The download
// states outlive one MKOfflineMap (as the SDK keeps them on disk) for as long as the application object
// lives; destroying the last MKOfflineMap suspends the running downloads.
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MKOfflineMap {
    public static final int TYPE_DOWNLOAD_UPDATE = 0;
    public static final int TYPE_NETWORK_ERROR = 2;
    public static final int TYPE_VER_UPDATE = 4;
    public static final int TYPE_NEW_OFFLINE = 6;

    static final int STEP_PERCENT = 10;
    static final long STEP_MILLIS = 200;

    private static Store store;

    private MKOfflineMapListener listener;

    public MKOfflineMap() {
    }

    public boolean init(MKOfflineMapListener listener) {
        this.listener = listener;
        Store s = store();
        synchronized (s) {
            if (!s.maps.contains(this)) s.maps.add(this);
        }
        return true;
    }

    public void destroy() {
        Store s = store();
        synchronized (s) {
            s.maps.remove(this);
            listener = null;
            if (s.maps.isEmpty()) s.suspendAll();
        }
    }

    public ArrayList<MKOLSearchRecord> getOfflineCityList() {
        ArrayList<MKOLSearchRecord> records = new ArrayList<>();
        for (CityTable.City city : CityTable.topLevel()) records.add(record(city));
        return records;
    }

    /** The entries whose name holds the text (a province with its cities); empty when none. */
    public ArrayList<MKOLSearchRecord> searchCity(String name) {
        ArrayList<MKOLSearchRecord> records = new ArrayList<>();
        if (name == null || name.trim().isEmpty()) return records;
        for (CityTable.City city : CityTable.all()) {
            if (city.name.contains(name.trim())) records.add(record(city));
        }
        return records;
    }

    /** Starts (or resumes) a city's download; a province id starts all its cities. */
    public boolean start(int cityId) {
        CityTable.City city = CityTable.byId(cityId);
        if (city == null) return false;
        Store s = store();
        synchronized (s) {
            if (city.children.isEmpty()) return s.start(city);
            boolean started = false;
            for (CityTable.City child : city.children) started |= s.start(child);
            return started;
        }
    }

    public boolean pause(int cityId) {
        return store().pause(cityId);
    }

    public boolean remove(int cityId) {
        return store().remove(cityId);
    }

    public MKOLUpdateElement getUpdateInfo(int cityId) {
        Store s = store();
        synchronized (s) {
            MKOLUpdateElement element = s.elements.get(cityId);
            return element == null ? null : element.copy();
        }
    }

    /** Every city that was started and not removed; null when there is none, as in the SDK. */
    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        Store s = store();
        synchronized (s) {
            if (s.elements.isEmpty()) return null;
            ArrayList<MKOLUpdateElement> list = new ArrayList<>();
            for (MKOLUpdateElement element : s.elements.values()) list.add(element.copy());
            return list;
        }
    }

    private static MKOLSearchRecord record(CityTable.City city) {
        MKOLSearchRecord record = new MKOLSearchRecord();
        record.cityID = city.id;
        record.cityName = city.name;
        record.size = city.dataSize;
        record.dataSize = city.dataSize;
        record.cityType = city.type;
        if (!city.children.isEmpty()) {
            record.childCities = new ArrayList<>();
            for (CityTable.City child : city.children) record.childCities.add(record(child));
        }
        return record;
    }

    /** The download states of the current application (a new application, as in each test, starts empty). */
    private static synchronized Store store() {
        Object owner = SDKInitializer.getContext();
        if (store == null || store.owner != owner) {
            if (store != null) store.stop();
            store = new Store(owner);
        }
        return store;
    }

    private static final class Store {
        final Object owner;
        final Map<Integer, MKOLUpdateElement> elements = new LinkedHashMap<>();
        final ArrayDeque<Integer> waiting = new ArrayDeque<>();
        final List<MKOfflineMap> maps = new ArrayList<>();
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable step = this::step;
        Integer active;

        Store(Object owner) {
            this.owner = owner;
        }

        synchronized boolean start(CityTable.City city) {
            MKOLUpdateElement element = elements.get(city.id);
            if (element == null) {
                element = new MKOLUpdateElement();
                element.cityID = city.id;
                element.cityName = city.name;
                element.serversize = (int) city.dataSize;
                element.geoPt = city.center;
                element.level = city.level();
                element.status = MKOLUpdateElement.UNDEFINED;
                elements.put(city.id, element);
            }
            if (element.status == MKOLUpdateElement.FINISHED) return false;
            if (element.status == MKOLUpdateElement.DOWNLOADING || element.status == MKOLUpdateElement.WAITING) {
                return true;
            }
            if (active == null) {
                begin(element);
                report(city.id);
            } else {
                element.status = MKOLUpdateElement.WAITING;
                waiting.add(city.id);
            }
            return true;
        }

        synchronized boolean pause(int cityId) {
            MKOLUpdateElement element = elements.get(cityId);
            if (element == null || (element.status != MKOLUpdateElement.DOWNLOADING
                    && element.status != MKOLUpdateElement.WAITING)) {
                return false;
            }
            element.status = MKOLUpdateElement.SUSPENDED;
            waiting.remove(cityId);
            report(cityId);
            if (Integer.valueOf(cityId).equals(active)) {
                active = null;
                handler.removeCallbacks(step);
                next();
            }
            return true;
        }

        synchronized boolean remove(int cityId) {
            if (elements.remove(cityId) == null) return false;
            waiting.remove(cityId);
            if (Integer.valueOf(cityId).equals(active)) {
                active = null;
                handler.removeCallbacks(step);
                next();
            }
            return true;
        }

        synchronized void suspendAll() {
            stop();
            for (MKOLUpdateElement element : elements.values()) {
                if (element.status == MKOLUpdateElement.DOWNLOADING || element.status == MKOLUpdateElement.WAITING) {
                    element.status = MKOLUpdateElement.SUSPENDED;
                }
            }
            waiting.clear();
            active = null;
        }

        synchronized void stop() {
            handler.removeCallbacks(step);
        }

        private void begin(MKOLUpdateElement element) {
            element.status = MKOLUpdateElement.DOWNLOADING;
            active = element.cityID;
            handler.postDelayed(step, STEP_MILLIS);
        }

        /** Starts the first waiting city, if any. */
        private void next() {
            while (active == null && !waiting.isEmpty()) {
                MKOLUpdateElement element = elements.get(waiting.poll());
                if (element != null && element.status == MKOLUpdateElement.WAITING) {
                    begin(element);
                    report(element.cityID);
                }
            }
        }

        private synchronized void step() {
            if (active == null) return;
            MKOLUpdateElement element = elements.get(active);
            if (element == null) {
                active = null;
                next();
                return;
            }
            element.ratio = Math.min(100, element.ratio + STEP_PERCENT);
            element.size = (int) ((long) element.serversize * element.ratio / 100);
            if (element.ratio == 100) {
                element.status = MKOLUpdateElement.FINISHED;
                active = null;
                report(element.cityID);
                next();
            } else {
                report(element.cityID);
                handler.postDelayed(step, STEP_MILLIS);
            }
        }

        /** Tells every live MKOfflineMap's listener, on the main thread, that the city's state changed. */
        private void report(final int cityId) {
            handler.post(() -> {
                List<MKOfflineMap> targets;
                synchronized (Store.this) {
                    targets = new ArrayList<>(maps);
                }
                for (MKOfflineMap map : targets) {
                    MKOfflineMapListener l = map.listener;
                    if (l != null) l.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityId);
                }
            });
        }
    }
}
