/*
 * Stand-in for the T800 Bluetooth LE dongle that the rider plugs into the motorcycle's ECU, and for
 * the motorcycle behind it. Not a rebuilt device: a plain peripheral on Robolectric's Bluetooth
 * shadows that lets the app's own BluetoothManager / BLEDevice / ProtocolManager run unchanged.
 *
 * - Advertising: while powered and not connected it advertises as "T800_<serial>" (or "T800" when
 *   it has no serial yet) to the phone's LE scans (ShadowBluetoothLeScanner: replayed to scans that
 *   start later, delivered to running ones; legacy BluetoothAdapter.startLeScan callbacks too).
 * - GATT: it accepts connectGatt on its BluetoothDevice (a connection interceptor), serves Device
 *   Information / Model Number, Battery / Battery Level (millivolts, little endian) and the vendor
 *   VCI service of BLEIdentifiers (VCI-Write written by the app, VCI-Read indicated by the device
 *   once its 2902 descriptor is enabled).
 * - Protocol: it reassembles each request from the app's 20-byte writes by its length field,
 *   checks its checksum, and sends exactly one reply per request, in 20-byte indications through
 *   the BluetoothGattCallback the app registered, on the main looper.
 * - State: firmware version and boot mode (12/0 switches to the boot loader; after the last chunk
 *   and a good checksum it reboots, disconnects and advertises again with the new version), serial,
 *   stored VIN, the uploaded and the original map with their checksums, map install / restore /
 *   read progress through the status reply, the ECU link (status 1/4/6/8), the live data, the
 *   data logger and its files, the last error.
 *
 * A test or a run creates it with T800Device.install(...) and sets what the motorcycle presents
 * through the plain setters (VIN, vehicle id, battery, engine values, ECU map, ...).
 * Everything runs on the main looper: idle or advance it (e.g. ShadowLooper.idleFor) to let time
 * pass; the live-data loop and the keep-alive of the app never end while connected.
 */
package stubs.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import it.upmap.upmap.bluetooth.BLEIdentifiers;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

public class T800Device {

    /** Device-type code before the first '_' of the advertised name. */
    public static final String DEVICE_TYPE = "T800";
    public static final String DEFAULT_ADDRESS = "C4:BE:84:80:00:01";

    // ECU link states reported as vehicleCommunicationStatus
    public static final int STS_NO_VEHICLE = 0;
    public static final int STS_READY = 1;
    public static final int STS_CONNECTING = 4;
    public static final int STS_RUNNING = 6;
    public static final int STS_CONNECTION_FAIL = 8;
    // Progress and result codes
    public static final int STS_MAP_PROGRESS = 0x1000;
    public static final int STS_MAP_DONE = 0x1064;
    public static final int STS_MAP_DONE_DASHBOARD = 0x1066;
    public static final int STS_MAP_DONE_RUN_BUTTON = 0x1068;
    public static final int STS_MAP_FAILED = 0x1065;
    public static final int STS_MAP_FAILED_DASHBOARD = 0x1067;
    public static final int STS_MAP_FAILED_RUN_BUTTON = 0x1069;
    /** set on install / read progress codes; absent while the original map is being restored */
    public static final int STS_NOT_RESTORE_FLAG = 0x100;
    public static final int STS_TURN_OFF_DASHBOARD = 0x2001;
    public static final int STS_TURN_ON_DASHBOARD = 0x2002;
    public static final int STS_TURN_OFF_ON_DASHBOARD = 0x2003;
    public static final int STS_PLEASE_WAIT = 0x2004;
    public static final int STS_TURN_OFF_RUN_BUTTON = 0x2005;
    public static final int STS_TURN_ON_RUN_BUTTON = 0x2006;
    public static final int STS_TURN_OFF_ON_RUN_BUTTON = 0x2007;
    public static final int STS_LOGGER_PROGRESS = 0x3000;
    public static final int STS_LOGGER_DONE = 0x3064;

    private static final int MTU_PAYLOAD = 20;
    private static final int FILE_CHUNK = 128;
    private static final int MAX_MAP_SIZE = 4 * 1024 * 1024;
    private static final int MAX_FIRMWARE_SIZE = 2 * 1024 * 1024;
    private static final int VIN_LENGTH = 17;
    private static final String NO_VIN = "00000000000000000";
    private static final int GATT_ERROR = 133;

    private static final int JOB_INSTALL = 1;
    private static final int JOB_RESTORE = 2;
    private static final int JOB_READ_MAP = 3;
    private static final int JOB_VIN_WRITE = 4;
    private static final int JOB_LOGGER_CLOSE = 5;

    // region Creation

    /** A configured unit: advertises as "T800_<serial>". Powered and advertising at once. */
    public static T800Device install(String address, String serial) {
        return new T800Device(address, serial);
    }

    public static T800Device install(String serial) {
        return new T800Device(DEFAULT_ADDRESS, serial);
    }

    /** A unit with no serial yet: advertises as "T800". */
    public static T800Device installUnconfigured(String address) {
        return new T800Device(address, null);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object token = new Object();
    private final Random random = new Random(0x7800);
    private final String address;
    private final BluetoothDevice device;

    private T800Device(String address, String serial) {
        this.address = address;
        this.serial = serial == null ? "" : serial;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(getAdvertisedName());
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        powerOn();
    }

    // endregion

    // region Settings (timings are in milliseconds of the main looper's clock)

    private long replyDelay = 10;
    private long liveDataInterval = 100;
    private long connectDelay = 20;
    private long connectTimeout = 30000;
    private long advertisingInterval = 1000;
    private long ecuConnectTime = 500;
    private long mapInstallTime = 8000;
    private long mapReadTime = 4000;
    private long vinWriteTime = 1000;
    private long loggerCloseTime = 2000;
    private long rebootTime = 3000;

    public void setReplyDelayMillis(long ms) { replyDelay = ms; }
    /** Rate of the live data: the 270 reply comes this long after its request. */
    public void setLiveDataIntervalMillis(long ms) { liveDataInterval = ms; }
    public void setConnectDelayMillis(long ms) { connectDelay = ms; }
    /** A connection attempt to a unit that does not advertise fails (status 133) after this. */
    public void setConnectTimeoutMillis(long ms) { connectTimeout = ms; }
    /** Period at which running scans see the advertisement again; 0 = only when it starts. */
    public void setAdvertisingIntervalMillis(long ms) { advertisingInterval = ms; advertise(); }
    /** How long the ECU link stays "connecting" (4) after command 2. */
    public void setEcuConnectMillis(long ms) { ecuConnectTime = ms; }
    public void setMapInstallMillis(long ms) { mapInstallTime = ms; }
    public void setMapReadMillis(long ms) { mapReadTime = ms; }
    public void setVinWriteMillis(long ms) { vinWriteTime = ms; }
    public void setLoggerCloseMillis(long ms) { loggerCloseTime = ms; }
    /** Time the unit is off the air while it reboots after a firmware update. */
    public void setRebootMillis(long ms) { rebootTime = ms; }

    // endregion

    // region The dongle's own state

    private String serial;
    private String modelNumber = DEVICE_TYPE;
    private int[] firmware = {1, 0, 0, 1};      // a, b, c, build -> "01.00.00.1"
    private int[] bootLoader = {1, 0, 0, 1};
    private boolean bootMode;
    private byte[] moduleVersion = {1, 0, 0, 0};
    private long moduleIdentifier = 0x54380001L;
    private int hardwareVersion = 2;
    private int[] clock;                         // year, month, day, hour, minute, second (command 16)

    private byte[] flashedFirmware;
    private int firmwareExpected = -1;
    private ByteArrayOutputStream firmwareBuffer;

    private String storedVin;                    // written with 48/02, overrides what the ECU presents
    private byte[] uploadedMap;
    private long uploadedMapChecksum;
    private byte[] originalMap;
    private long originalMapChecksum;
    private byte[] lastReadMap;
    private int mapLocation = -1;
    private int mapExpected = -1;
    private ByteArrayOutputStream mapBuffer;

    private int lastErrorNumber;
    private String lastErrorText = "No error";

    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private String readingFile;
    private byte[] readingData;
    private int readingPos;

    private boolean logging;
    private String logName;
    private StringBuilder logText;
    private long logStart;
    private long logSamples;

    public String getSerial() { return serial; }

    /** Also changes the advertised name (from the next advertisement). */
    public void setSerial(String serial) {
        this.serial = serial == null ? "" : serial;
        shadowOf(device).setName(getAdvertisedName());
        advertise();
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
        if (link != null) {
            link.modelNumber.setValue(modelNumber.getBytes(StandardCharsets.US_ASCII));
        }
    }

    public String getModelNumber() { return modelNumber; }

    public void setFirmwareVersion(int a, int b, int c, int build) { firmware = new int[]{a, b, c, build}; }

    public void setBootLoaderVersion(int a, int b, int c, int build) { bootLoader = new int[]{a, b, c, build}; }

    /** As the app prints it: "%02d.%02d.%02d.%d" (a.b.c.build). */
    public String getFirmwareVersion() { return formatVersion(firmware); }

    public String getBootLoaderVersion() { return formatVersion(bootLoader); }

    /** Puts the unit in (or out of) its boot loader, as after an interrupted firmware update. */
    public void setBootMode(boolean bootMode) { this.bootMode = bootMode; }

    public boolean isBootMode() { return bootMode; }

    public void setModuleInfo(byte[] version4, long identifier, int hardware) {
        moduleVersion = version4.clone();
        moduleIdentifier = identifier;
        hardwareVersion = hardware;
    }

    /** The last firmware image flashed with a good checksum (null if none). */
    public byte[] getFlashedFirmware() { return flashedFirmware == null ? null : flashedFirmware.clone(); }

    /** Date and time set by the app with command 16: {year, month, day, hour, minute, second}. */
    public int[] getClock() { return clock == null ? null : clock.clone(); }

    public String getStoredVin() { return storedVin; }

    public byte[] getUploadedMap() { tickJob(); return uploadedMap == null ? null : uploadedMap.clone(); }

    public long getUploadedMapChecksum() { return uploadedMapChecksum; }

    public byte[] getOriginalMap() { tickJob(); return originalMap == null ? null : originalMap.clone(); }

    public long getOriginalMapChecksum() { return originalMapChecksum; }

    /** Stores an original map as if it had been uploaded before. */
    public void setOriginalMap(byte[] map) {
        originalMap = map == null ? null : map.clone();
        originalMapChecksum = map == null ? 0 : mapChecksum(map);
    }

    /** The ECU map read by the diagnosis "ReadMap" (48/03), null if none. */
    public byte[] getLastReadMap() { tickJob(); return lastReadMap == null ? null : lastReadMap.clone(); }

    public void setLastError(int number, String text) {
        lastErrorNumber = number;
        lastErrorText = text;
    }

    public int getLastErrorNumber() { return lastErrorNumber; }

    public String getLastErrorText() { return lastErrorText; }

    /** A file the diagnosis console can read with command 17 (keep it 3 bytes or longer). */
    public void putFile(String name, byte[] content) { files.put(name, content.clone()); }

    public byte[] getFile(String name) {
        tickJob();
        byte[] f = files.get(name);
        return f == null ? null : f.clone();
    }

    public List<String> getFileNames() {
        tickJob();
        return new ArrayList<>(files.keySet());
    }

    public boolean isLogging() { return logging; }

    // endregion

    // region What the motorcycle presents

    private String motorcycleVin;
    private int[] vehicleId = {0, 0, 0};
    private int batteryMillivolts = 12600;
    private boolean pluggedIn = true;
    private boolean ecuResponding = true;
    private int rpm = 0;
    private int speedKmh = 0;
    private int throttle = 0;
    private int coolantCelsius = 20;
    private int gear = 0;
    private byte[] ecuMap;
    private int installPrompt;
    private int installResult = STS_MAP_DONE;

    /** The VIN the ECU reports (17 ASCII characters); null = the ECU presents none. */
    public void setMotorcycleVin(String vin) { motorcycleVin = vin; }

    public String getMotorcycleVin() { return motorcycleVin; }

    /** The ECU identification bytes, reported as "%02d%02d%02d"; 0,0,0 = not identified. */
    public void setVehicleId(int a, int b, int c) { vehicleId = new int[]{a, b, c}; }

    /** Battery voltage in millivolts, as read from 2A19 (12600 = 12.6 V). */
    public void setBatteryMillivolts(int mV) {
        batteryMillivolts = mV;
        if (link != null) {
            link.battery.setValue(batteryValue());
        }
    }

    public int getBatteryMillivolts() { return batteryMillivolts; }

    /** false = the dongle is not on a motorcycle: status 0, command 2 refused. */
    public void setPluggedIn(boolean pluggedIn) {
        logUpToNow();
        this.pluggedIn = pluggedIn;
        if (!pluggedIn) {
            linkState = STS_READY;
        }
    }

    /** false = the ECU does not answer: after command 2 the link goes 4 then 8 (connection fail). */
    public void setEcuResponding(boolean responding) {
        logUpToNow();
        ecuResponding = responding;
        if (!responding && currentLinkCode() == STS_RUNNING) {
            linkState = STS_CONNECTION_FAIL;
        }
    }

    /**
     * The engine values of the live data. Pass -1 for a value the ECU does not provide (sent as
     * 0xFFFF, gear as 0xFF); an invalid speed makes the dashboards use GPS.
     */
    public void setEngine(int rpm, int speedKmh, int throttlePercent, int coolantCelsius, int gear) {
        logUpToNow();
        this.rpm = rpm;
        this.speedKmh = speedKmh;
        this.throttle = throttlePercent;
        this.coolantCelsius = coolantCelsius;
        this.gear = gear;
    }

    public void setRpm(int rpm) { setEngine(rpm, speedKmh, throttle, coolantCelsius, gear); }

    public void setSpeedKmh(int speed) { setEngine(rpm, speed, throttle, coolantCelsius, gear); }

    public void setThrottlePercent(int t) { setEngine(rpm, speedKmh, t, coolantCelsius, gear); }

    public void setCoolantCelsius(int c) { setEngine(rpm, speedKmh, throttle, c, gear); }

    public void setGear(int g) { setEngine(rpm, speedKmh, throttle, coolantCelsius, g); }

    /** The map currently in the ECU (installing or restoring replaces it). */
    public void setEcuMap(byte[] map) { ecuMap = map == null ? null : map.clone(); }

    public byte[] getEcuMap() { tickJob(); return ecuMap == null ? null : ecuMap.clone(); }

    /**
     * A user action the ECU asks for half way through a map install or restore (0x2001..0x2007,
     * 0 = none); the install waits until the app sends command 2 (the user pressed OK).
     */
    public void setInstallPrompt(int code) { installPrompt = code; }

    /** The code a map install or restore ends with (0x1064 default, 0x1066/68, or 0x1065/67/69). */
    public void setInstallResult(int code) { installResult = code; }

    private boolean checksumFault;

    /** The next map or firmware transfer arrives damaged: the dongle refuses its checksum (once). */
    public void refuseNextChecksum() { checksumFault = true; }

    private boolean takeChecksumFault() {
        boolean fault = checksumFault;
        checksumFault = false;
        return fault;
    }

    // endregion

    // region Power, advertising, connection

    private boolean powered;
    private boolean rebooting;
    private boolean advertising;
    private Link link;
    private final List<Link> pending = new ArrayList<>();
    private final List<BluetoothLeScanner> seededScanners = new ArrayList<>();
    private ScanResult advertisedResult;
    private Runnable advertisingTick;

    public BluetoothDevice getBluetoothDevice() { return device; }

    public String getAddress() { return address; }

    public String getAdvertisedName() { return serial.isEmpty() ? DEVICE_TYPE : DEVICE_TYPE + "_" + serial; }

    public boolean isPowered() { return powered; }

    public boolean isAdvertising() { return advertising; }

    public boolean isConnected() { return link != null && link.up; }

    /** The gatt of the current connection (null when not connected). */
    public BluetoothGatt getGatt() { return link == null ? null : link.gatt; }

    /** The BluetoothGattCallback the app passed to connectGatt for the current connection. */
    public BluetoothGattCallback getAppCallback() { return link == null ? null : link.app; }

    /** Whether the app has enabled the VCI-Read indications on the current connection. */
    public boolean areIndicationsEnabled() { return link != null && link.indications; }

    public void powerOn() {
        if (powered) {
            return;
        }
        powered = true;
        rebooting = false;
        startAdvertising();
        servePending();
    }

    /** Cuts the power: drops the connection, stops advertising, forgets the session. */
    public void powerOff() {
        powered = false;
        dropLink();
        stopAdvertising();
        stopLogging();
        linkState = STS_READY;
    }

    /** The unit drops the connection on its own (as when it goes out of range and back). */
    public void disconnect() {
        dropLink();
    }

    /** Removes the unit: powers it off and detaches it from its BluetoothDevice. */
    public void uninstall() {
        powerOff();
        handler.removeCallbacksAndMessages(token);
        shadowOf(device).setGattConnectionInterceptor(null);
    }

    private boolean available() {
        return powered && !rebooting && (link == null || !link.up);
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        final Link l = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(l);
        pending.add(l);
        post(new Runnable() {
            @Override
            public void run() {
                if (pending.remove(l) && !shadowOf(l.gatt).isClosed() && l.app != null) {
                    // A direct connection to a peripheral that never showed up
                    l.app.onConnectionStateChange(l.gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
                }
            }
        }, connectTimeout);
        post(new Runnable() {
            @Override
            public void run() {
                servePending();
            }
        }, connectDelay);
    }

    private void servePending() {
        if (link != null && link.up && shadowOf(link.gatt).isClosed()) {
            // The app closed the gatt without disconnecting first
            linkDown(link);
        }
        for (Iterator<Link> it = pending.iterator(); it.hasNext(); ) {
            if (shadowOf(it.next().gatt).isClosed()) {
                it.remove();
            }
        }
        if (!available() || pending.isEmpty()) {
            return;
        }
        Link l = pending.remove(0);
        accept(l);
        ShadowBluetoothGatt shadow = shadowOf(l.gatt);
        if (!shadow.isConnected()) {
            shadow.notifyConnection(address);
        }
    }

    private void accept(Link l) {
        pending.remove(l);
        link = l;
        l.up = true;
        l.outAt = 0;
        rx.reset();
        stopAdvertising();
    }

    private void dropLink() {
        Link l = link;
        if (l == null) {
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(l.gatt);
        if (shadow.isConnected() && !shadow.isClosed()) {
            shadow.notifyDisconnection(address);
        }
        if (link == l) {
            linkDown(l);
        }
    }

    private void linkDown(Link l) {
        l.up = false;
        handler.removeCallbacksAndMessages(l);
        if (link == l) {
            link = null;
        }
        rx.reset();
        // The session with the app ends with the link: the ECU link is closed
        readingFile = null;
        if (linkState != STS_READY) {
            logUpToNow();
            linkState = STS_READY;
        }
        if (powered && !rebooting) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (available()) {
                        startAdvertising();
                        servePending();
                    }
                }
            }, 0);
        }
    }

    private void startAdvertising() {
        advertising = true;
        advertisedResult = buildScanResult();
        advertise();
    }

    private void stopAdvertising() {
        advertising = false;
        if (advertisingTick != null) {
            handler.removeCallbacks(advertisingTick);
            advertisingTick = null;
        }
        unseedScanners();
    }

    /** Shows the advertisement to the scans running now, seeds later ones and re-arms the tick. */
    private void advertise() {
        if (!advertising) {
            return;
        }
        advertisedResult = buildScanResult();
        unseedScanners();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            ShadowBluetoothLeScanner shadowScanner = shadowOf(scanner);
            shadowScanner.addScanResult(advertisedResult);
            seededScanners.add(scanner);
            for (ShadowBluetoothLeScanner.ScanParams params : new ArrayList<>(shadowScanner.getActiveScans())) {
                ScanCallback cb = params.scanCallback();
                if (cb != null && matches(params.scanFilters(), advertisedResult)) {
                    cb.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisedResult);
                }
            }
        }
        if (adapter.isEnabled()) {
            for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                cb.onLeScan(device, advertisedResult.getRssi(), advertisedResult.getScanRecord().getBytes());
            }
        }
        if (advertisingTick != null) {
            handler.removeCallbacks(advertisingTick);
            advertisingTick = null;
        }
        if (advertisingInterval > 0) {
            advertisingTick = new Runnable() {
                @Override
                public void run() {
                    advertisingTick = null;
                    advertise();
                }
            };
            post(advertisingTick, advertisingInterval);
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter f : filters) {
            if (f == null || f.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** Removes this unit's advertisement from the scanners' replay sets (it is not on the air). */
    private void unseedScanners() {
        for (BluetoothLeScanner scanner : seededScanners) {
            try {
                Set<ScanResult> results = ReflectionHelpers.getField(shadowOf(scanner), "scanResults");
                for (Iterator<ScanResult> it = results.iterator(); it.hasNext(); ) {
                    ScanResult r = it.next();
                    if (r.getDevice() != null && address.equals(r.getDevice().getAddress())) {
                        it.remove();
                    }
                }
            } catch (RuntimeException ignored) {
                // a scan started later may still see the last advertisement
            }
        }
        seededScanners.clear();
    }

    private ScanResult buildScanResult() {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        // Flags: LE general discoverable, BR/EDR not supported
        adv.write(2);
        adv.write(0x01);
        adv.write(0x06);
        // Complete list of 128-bit service UUIDs: the vendor service
        adv.write(17);
        adv.write(0x07);
        UUID vci = BLEIdentifiers.UUIDVCIService.getUuid();
        byte[] u = new byte[16];
        long msb = vci.getMostSignificantBits();
        long lsb = vci.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) {
            u[i] = (byte) (lsb >>> (8 * i));
            u[8 + i] = (byte) (msb >>> (8 * i));
        }
        adv.write(u, 0, 16);
        // Scan response: complete local name
        byte[] name = getAdvertisedName().getBytes(StandardCharsets.US_ASCII);
        adv.write(name.length + 1);
        adv.write(0x09);
        adv.write(name, 0, name.length);
        ScanRecord record = ScanRecord.parseFromBytes(adv.toByteArray());
        return new ScanResult(device, record, -60, SystemClock.elapsedRealtimeNanos());
    }

    private void post(Runnable r, long delay) {
        handler.postAtTime(r, token, SystemClock.uptimeMillis() + Math.max(0, delay));
    }

    // endregion

    // region GATT link

    /**
     * One connection: the peripheral's GATT database as the app sees it, and the callback through
     * which the shadow reports the app's operations. It sees each write, then hands every event on
     * to the app's own BluetoothGattCallback unchanged.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic modelNumber;
        final BluetoothGattCharacteristic battery;
        final BluetoothGattCharacteristic vciRead;
        final BluetoothGattCharacteristic vciWrite;
        boolean up;
        boolean indications;
        long outAt;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;

            BluetoothGattService info = new BluetoothGattService(BLEIdentifiers.UUIDDeviceInfoService.getUuid(),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            modelNumber = new BluetoothGattCharacteristic(BLEIdentifiers.UUIDDeviceInfoModelNumber.getUuid(),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            modelNumber.setValue(T800Device.this.modelNumber.getBytes(StandardCharsets.US_ASCII));
            info.addCharacteristic(modelNumber);

            BluetoothGattService batteryService = new BluetoothGattService(BLEIdentifiers.UUIDBatteryService.getUuid(),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            battery = new BluetoothGattCharacteristic(BLEIdentifiers.UUIDBatteryLevel.getUuid(),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            battery.setValue(batteryValue());
            batteryService.addCharacteristic(battery);

            BluetoothGattService vci = new BluetoothGattService(BLEIdentifiers.UUIDVCIService.getUuid(),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            vciRead = new BluetoothGattCharacteristic(BLEIdentifiers.UUIDVCIRead.getUuid(),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(BLEIdentifiers.UUIDDeviceDescriptorUUID.getUuid(),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            vciRead.addDescriptor(cccd);
            vciWrite = new BluetoothGattCharacteristic(BLEIdentifiers.UUIDVCIWrite.getUuid(),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            vci.addCharacteristic(vciRead);
            vci.addCharacteristic(vciWrite);

            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(info);
            shadow.addDiscoverableService(batteryService);
            shadow.addDiscoverableService(vci);
            shadow.allowCharacteristicNotification(vciRead);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && link != this) {
                // The app reconnected this gatt itself (gatt.connect())
                if (available()) {
                    accept(this);
                } else {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (link != Link.this && shadowOf(gatt).isConnected()) {
                                shadowOf(gatt).notifyDisconnection(address);
                            }
                        }
                    }, connectDelay);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && link == this) {
                linkDown(this);
            }
            if (app != null) {
                app.onConnectionStateChange(g, status, newState);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            // Seen before the app's callback, which may write the next fragment at once
            byte[] value = ch.getValue();
            if (link == this && up && value != null && ch.getUuid().equals(BLEIdentifiers.UUIDVCIWrite.getUuid())) {
                writeFragments.add(value.clone());
                receive(value.clone());
            }
            if (app != null) {
                app.onCharacteristicWrite(g, ch, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getUuid().equals(BLEIdentifiers.UUIDDeviceDescriptorUUID.getUuid()) && d.getCharacteristic() != null
                    && d.getCharacteristic().getUuid().equals(BLEIdentifiers.UUIDVCIRead.getUuid())) {
                byte[] v = d.getValue();
                indications = v != null && v.length > 0 && (v[0] & 0x03) != 0;
            }
            if (app != null) {
                app.onDescriptorWrite(g, d, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (app != null) app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            if (app != null) app.onCharacteristicRead(g, ch, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value, int status) {
            if (app != null) app.onCharacteristicRead(g, ch, value, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            if (app != null) app.onCharacteristicChanged(g, ch);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            if (app != null) app.onCharacteristicChanged(g, ch, value);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (app != null) app.onDescriptorRead(g, d, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            if (app != null) app.onDescriptorRead(g, d, status, value);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            if (app != null) app.onReliableWriteCompleted(g, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            if (app != null) app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            if (app != null) app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            if (app != null) app.onPhyUpdate(g, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            if (app != null) app.onPhyRead(g, txPhy, rxPhy, status);
        }

        @Override
        public void onServiceChanged(BluetoothGatt g) {
            if (app != null) app.onServiceChanged(g);
        }
    }

    private byte[] batteryValue() {
        int mV = Math.max(0, batteryMillivolts);
        return new byte[]{(byte) (mV & 0xFF), (byte) ((mV >> 8) & 0xFF)};
    }

    // endregion

    // region Receiving requests, sending replies

    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private final List<byte[]> writeFragments = new ArrayList<>();
    private final List<T800Frame.Packet> requests = new ArrayList<>();
    private final List<T800Frame.Packet> replies = new ArrayList<>();
    private int rejectedPackets;
    private int droppedReplies;

    /** Every request received and accepted, in order. */
    public List<T800Frame.Packet> getRequests() { return Collections.unmodifiableList(new ArrayList<>(requests)); }

    /** Every reply sent (complete), in order. */
    public List<T800Frame.Packet> getReplies() { return Collections.unmodifiableList(new ArrayList<>(replies)); }

    /** Every write of the VCI-Write characteristic (each ≤ 20 bytes), in order. */
    public List<byte[]> getWriteFragments() { return Collections.unmodifiableList(new ArrayList<>(writeFragments)); }

    public int getRequestCount(int command) {
        int n = 0;
        for (T800Frame.Packet p : requests) {
            if (p.command == command) n++;
        }
        return n;
    }

    /** The last request with that command, or null. */
    public T800Frame.Packet getLastRequest(int command) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).command == command) return requests.get(i);
        }
        return null;
    }

    /** The commands received, in order (e.g. [0, 14, 2, 4, 4, 258, 3, 1]). */
    public List<Integer> getCommandSequence() {
        List<Integer> list = new ArrayList<>();
        for (T800Frame.Packet p : requests) list.add(p.command);
        return list;
    }

    public void clearLog() {
        requests.clear();
        replies.clear();
        writeFragments.clear();
    }

    /** Packets dropped for a bad checksum or length. */
    public int getRejectedPacketCount() { return rejectedPackets; }

    /** Replies not sent because the app had not enabled the indications or the link went down. */
    public int getDroppedReplyCount() { return droppedReplies; }

    private void receive(byte[] fragment) {
        rx.write(fragment, 0, fragment.length);
        byte[] buf = rx.toByteArray();
        int start = 0;
        while (true) {
            while (start < buf.length && (buf[start] & 0xFF) != T800Frame.START) {
                start++;     // resynchronise on the start byte
            }
            if (buf.length - start < 4) {
                break;
            }
            int total = T800Frame.announcedLength(buf, start);
            if (total < T800Frame.OVERHEAD + 2 || total > T800Frame.OVERHEAD + 2 + 0x2000) {
                rejectedPackets++;
                start++;
                continue;
            }
            if (buf.length - start < total) {
                break;
            }
            byte[] raw = Arrays.copyOfRange(buf, start, start + total);
            start += total;
            T800Frame.Packet request = T800Frame.decode(raw, SystemClock.uptimeMillis());
            if (request == null) {
                rejectedPackets++;
            } else {
                requests.add(request);
                handle(request);
            }
        }
        rx.reset();
        rx.write(buf, start, buf.length - start);
    }

    private void reply(final int command, byte[] data, long delay) {
        final Link l = link;
        if (l == null || !l.up) {
            droppedReplies++;
            return;
        }
        final int key = random.nextInt(256);
        final byte[] raw = T800Frame.encode(command, data, key);
        final T800Frame.Packet packet = T800Frame.packet(command, key, data.clone(), raw, 0);
        long now = SystemClock.uptimeMillis();
        long at = Math.max(now + delay, l.outAt + 1);
        for (int off = 0; off < raw.length; off += MTU_PAYLOAD) {
            final byte[] chunk = Arrays.copyOfRange(raw, off, Math.min(raw.length, off + MTU_PAYLOAD));
            final boolean last = off + MTU_PAYLOAD >= raw.length;
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    if (link != l || !l.up || !l.indications || l.app == null) {
                        if (last) droppedReplies++;
                        return;
                    }
                    if (last) {
                        replies.add(T800Frame.packet(packet.command, packet.key, packet.data, packet.raw,
                                SystemClock.uptimeMillis()));
                    }
                    l.vciRead.setValue(chunk.clone());
                    l.app.onCharacteristicChanged(l.gatt, l.vciRead, chunk.clone());
                }
            }, l, at);
            l.outAt = at;
            at += 1;
        }
    }

    private void reply(int command, byte[] data) {
        reply(command, data, replyDelay);
    }

    private static final byte[] OK = {0};
    private static final byte[] REFUSED = {1};

    // endregion

    // region Commands

    private int linkState = STS_READY;
    private long linkUpAt;

    private void handle(T800Frame.Packet req) {
        int cmd = req.command;
        byte[] d = req.data;
        tickJob();
        logUpToNow();

        if (bootMode && cmd != 0 && cmd != 1 && cmd != 3 && cmd != 4 && cmd != 8 && cmd != 12 && cmd != 14) {
            // The boot loader knows only the firmware commands
            reply(cmd, REFUSED);
            return;
        }

        switch (cmd) {
            case 0: { // OPENDEV
                byte[] r = new byte[9];
                System.arraycopy(moduleVersion, 0, r, 0, 4);
                putU32(r, 4, moduleIdentifier);
                r[8] = (byte) hardwareVersion;
                reply(cmd, r);
                break;
            }
            case 14: { // GETVERSION
                byte[] r = new byte[11];
                r[0] = (byte) (firmware[3] & 0xFF);
                r[1] = (byte) ((firmware[3] >> 8) & 0xFF);
                r[2] = (byte) firmware[2];
                r[3] = (byte) firmware[1];
                r[4] = (byte) firmware[0];
                r[5] = (byte) (bootLoader[3] & 0xFF);
                r[6] = (byte) ((bootLoader[3] >> 8) & 0xFF);
                r[7] = (byte) bootLoader[2];
                r[8] = (byte) bootLoader[1];
                r[9] = (byte) bootLoader[0];
                r[10] = (byte) (bootMode ? 2 : 1);
                reply(cmd, r);
                break;
            }
            case 16: // date and time
                if (d.length >= 7) {
                    clock = new int[]{1900 + ((d[0] & 0xFF) | ((d[1] & 0xFF) << 8)), d[2] & 0xFF, d[3] & 0xFF,
                            d[4] & 0xFF, d[5] & 0xFF, d[6] & 0xFF};
                    reply(cmd, OK);
                } else {
                    reply(cmd, REFUSED);
                }
                break;
            case 2: // start the ECU link / continue after a user action
                if (job != null && job.waitingForUser) {
                    job.resume();
                    reply(cmd, OK);
                } else if (!pluggedIn) {
                    reply(cmd, REFUSED);
                } else {
                    if (currentLinkCode() != STS_RUNNING) {
                        linkState = STS_CONNECTING;
                        linkUpAt = SystemClock.uptimeMillis() + ecuConnectTime;
                    }
                    reply(cmd, OK);
                }
                break;
            case 4: // GETSTATUS
                reply(cmd, statusReply());
                break;
            case 8: // keep-alive
                reply(cmd, OK);
                break;
            case 3: // stop the ECU link
                linkState = STS_READY;
                reply(cmd, OK);
                break;
            case 1: // close
                linkState = STS_READY;
                readingFile = null;
                reply(cmd, OK);
                break;
            case 258: // GETINFOECU
                reply(cmd, infoEcu());
                break;
            case 270: // live data
                reply(cmd, liveData(), liveDataInterval);
                break;
            case 9:
                reply(cmd, mapTransfer(d));
                break;
            case 18: // announces the upload of the original map (9 with LOC 1): acknowledged
                reply(cmd, OK);
                break;
            case 10:
            case 11:
                startInstall(cmd == 11);
                reply(cmd, OK);
                break;
            case 12:
                firmwareTransfer(d);
                break;
            case 20: { // SetSerial
                String s = new String(d, StandardCharsets.US_ASCII).trim();
                if (s.isEmpty()) {
                    reply(cmd, REFUSED);
                } else {
                    serial = s;
                    shadowOf(device).setName(getAdvertisedName());
                    reply(cmd, OK);
                }
                break;
            }
            case 48:
                dynBan(d);
                reply(cmd, OK);
                break;
            case 49:
                reply(cmd, datalogger(d));
                break;
            case 19: // factory reset
                storedVin = null;
                uploadedMap = null;
                uploadedMapChecksum = 0;
                stopLogging();
                files.clear();
                clock = null;
                setLastError(0, "No error");
                reply(cmd, OK);
                break;
            case 21: { // "Vincolo": the vehicle the unit is bound to
                String vin = storedVin != null ? storedVin : (motorcycleVin != null ? motorcycleVin : NO_VIN);
                reply(cmd, ("VIN " + vin).getBytes(StandardCharsets.US_ASCII));
                break;
            }
            case 32: { // LastErr
                byte[] text = lastErrorText.getBytes(StandardCharsets.US_ASCII);
                byte[] r = new byte[2 + text.length];
                r[0] = (byte) (lastErrorNumber & 0xFF);
                r[1] = (byte) ((lastErrorNumber >> 8) & 0xFF);
                System.arraycopy(text, 0, r, 2, text.length);
                reply(cmd, r);
                break;
            }
            case 17:
                reply(cmd, fileRead(d));
                break;
            default:
                reply(cmd, OK);
                break;
        }
    }

    // ---- status

    private int currentLinkCode() {
        if (!pluggedIn) {
            return STS_NO_VEHICLE;
        }
        if (linkState == STS_CONNECTING && SystemClock.uptimeMillis() >= linkUpAt) {
            linkState = ecuResponding ? STS_RUNNING : STS_CONNECTION_FAIL;
        }
        return linkState;
    }

    /** The code the next status reply carries (vehicleCommunicationStatus). */
    public int getStatusCode() {
        tickJob();
        if (job != null) {
            return job.code(false);
        }
        return bootMode ? 0 : currentLinkCode();
    }

    private byte[] statusReply() {
        int deviceStatus = bootMode ? 2 : 1;
        int code;
        if (job != null) {
            code = job.code(true);
            if (job.finished && job.finalReported) {
                job = null;
            }
        } else {
            code = bootMode ? 0 : currentLinkCode();
        }
        return new byte[]{(byte) deviceStatus, (byte) (deviceStatus >> 8), (byte) code, (byte) (code >> 8)};
    }

    // ---- ECU info and live data

    private byte[] infoEcu() {
        boolean running = currentLinkCode() == STS_RUNNING;
        boolean identified = running && (vehicleId[0] | vehicleId[1] | vehicleId[2]) != 0;
        String vin = storedVin != null ? storedVin : (running && motorcycleVin != null ? motorcycleVin : NO_VIN);
        byte[] v = vin.getBytes(StandardCharsets.US_ASCII);
        byte[] r = new byte[4 + v.length];
        r[0] = (byte) (identified ? 1 : 0);
        if (identified) {
            r[1] = (byte) vehicleId[0];
            r[2] = (byte) vehicleId[1];
            r[3] = (byte) vehicleId[2];
        }
        System.arraycopy(v, 0, r, 4, v.length);
        return r;
    }

    private byte[] liveData() {
        boolean running = currentLinkCode() == STS_RUNNING;
        byte[] r = new byte[9];
        putU16(r, 0, running ? rpm : -1);
        putU16(r, 2, running ? speedKmh : -1);
        putU16(r, 4, running ? throttle : -1);
        putU16(r, 6, running && coolantCelsius != -1 ? coolantCelsius + 273 : -1);
        r[8] = (byte) (running && gear >= 0 ? gear : 0xFF);
        return r;
    }

    // ---- map transfer (9) and install / restore (10 / 11)

    private byte[] mapTransfer(byte[] d) {
        int sub = d.length > 0 ? d[0] & 0xFF : -1;
        if (sub == 0 && d.length >= 6) {
            int loc = d[1] & 0xFF;
            long len = u32(d, 2);
            if ((loc != 0 && loc != 1) || len <= 0 || len > MAX_MAP_SIZE) {
                mapBuffer = null;
                return REFUSED;
            }
            mapLocation = loc;
            mapExpected = (int) len;
            mapBuffer = new ByteArrayOutputStream();
            return OK;
        } else if (sub == 1) {
            if (mapBuffer == null || mapBuffer.size() + d.length - 1 > mapExpected) {
                mapBuffer = null;
                return REFUSED;
            }
            mapBuffer.write(d, 1, d.length - 1);
            return OK;
        } else if (sub == 2 && d.length >= 5) {
            if (mapBuffer == null) {
                return REFUSED;
            }
            byte[] map = mapBuffer.toByteArray();
            mapBuffer = null;
            long sum = mapChecksum(map);
            if (map.length != mapExpected || sum != u32(d, 1) || takeChecksumFault()) {
                setLastError(0x21, "Map checksum error");
                return REFUSED;
            }
            if (mapLocation == 1) {
                originalMap = map;
                originalMapChecksum = sum;
            } else {
                uploadedMap = map;
                uploadedMapChecksum = sum;
            }
            return OK;
        }
        return REFUSED;
    }

    /** Σ of the unsigned bytes mod 2^32, as the app sends it with 9/2. */
    public static long mapChecksum(byte[] map) {
        long sum = 0;
        for (byte b : map) {
            sum += b & 0xFF;
        }
        return sum & 0xFFFFFFFFL;
    }

    private void startInstall(boolean restore) {
        final byte[] source = restore ? originalMap : uploadedMap;
        int kind = restore ? JOB_RESTORE : JOB_INSTALL;
        if (currentLinkCode() != STS_RUNNING) {
            setLastError(0x11, "ECU not in run");
            job = Job.failed(kind, STS_MAP_FAILED);
            return;
        }
        if (source == null) {
            setLastError(restore ? 0x13 : 0x12, restore ? "Original map not present" : "Map not present");
            job = Job.failed(kind, STS_MAP_FAILED);
            return;
        }
        boolean fails = installResult == STS_MAP_FAILED || installResult == STS_MAP_FAILED_DASHBOARD
                || installResult == STS_MAP_FAILED_RUN_BUTTON;
        job = new Job(kind, mapInstallTime, installResult, installPrompt);
        job.onDone = fails ? new Runnable() {
            @Override
            public void run() {
                setLastError(0x14, "ECU write error");
            }
        } : new Runnable() {
            @Override
            public void run() {
                ecuMap = source.clone();
            }
        };
    }

    // ---- 48: DynBan / write VIN / read map

    private void dynBan(byte[] d) {
        int sub = d.length > 0 ? d[0] & 0xFF : -1;
        if (sub == 2 && d.length >= 1 + VIN_LENGTH) {
            final byte[] vin = Arrays.copyOfRange(d, 1, 1 + VIN_LENGTH);
            job = new Job(JOB_VIN_WRITE, vinWriteTime, pluggedIn ? STS_READY : STS_CONNECTION_FAIL, 0);
            if (pluggedIn) {
                job.onDone = new Runnable() {
                    @Override
                    public void run() {
                        boolean zero = true;
                        for (byte b : vin) {
                            zero &= b == 0;
                        }
                        storedVin = zero ? null : new String(vin, StandardCharsets.US_ASCII);
                    }
                };
            }
        } else if (sub == 3) {
            if (currentLinkCode() != STS_RUNNING) {
                return;    // the map can only be read with the ECU link running
            }
            if (ecuMap == null) {
                setLastError(0x15, "ECU map not readable");
                job = Job.failed(JOB_READ_MAP, STS_MAP_FAILED);
                return;
            }
            final byte[] map = ecuMap.clone();
            job = new Job(JOB_READ_MAP, mapReadTime, STS_MAP_DONE, 0);
            job.onDone = new Runnable() {
                @Override
                public void run() {
                    lastReadMap = map;
                }
            };
        }
        // other sub-commands (dynamic bank selection) have no effect here
    }

    // ---- 12: firmware

    private void firmwareTransfer(byte[] d) {
        int sub = d.length > 0 ? d[0] & 0xFF : -1;
        if (!bootMode) {
            if (sub == 0) {
                // Jump to the boot loader; the app asks 0/14 again until it reports boot mode
                reply(12, OK);
                bootMode = true;
                linkState = STS_READY;
            } else {
                reply(12, REFUSED);
            }
            return;
        }
        if (sub == 0 && d.length >= 5) {
            long size = u32(d, 1);
            if (size <= 0 || size > MAX_FIRMWARE_SIZE) {
                firmwareBuffer = null;
                reply(12, REFUSED);
                return;
            }
            firmwareExpected = (int) size;
            firmwareBuffer = new ByteArrayOutputStream();
            reply(12, OK);
        } else if (sub == 1) {
            if (firmwareBuffer == null || firmwareBuffer.size() + d.length - 1 > firmwareExpected) {
                firmwareBuffer = null;
                reply(12, REFUSED);
                return;
            }
            firmwareBuffer.write(d, 1, d.length - 1);
            reply(12, OK);
        } else if (sub == 2 && d.length >= 5) {
            if (firmwareBuffer == null) {
                reply(12, REFUSED);
                return;
            }
            byte[] image = firmwareBuffer.toByteArray();
            firmwareBuffer = null;
            if (image.length != firmwareExpected || firmwareChecksum(image) != u32(d, 1) || takeChecksumFault()) {
                reply(12, REFUSED);       // stays in the boot loader
                return;
            }
            flashedFirmware = image;
            reply(12, OK);
            rebootAfterReplies(image);
        } else {
            reply(12, REFUSED);
        }
    }

    /**
     * Σ of the little-endian 32-bit words of the image padded with 0xFF to a multiple of 512
     * bytes, mod 2^32, as the app sends it with 12/2.
     */
    public static long firmwareChecksum(byte[] image) {
        int padded = (image.length + 511) / 512 * 512;
        long sum = 0;
        for (int i = 0; i < padded; i += 4) {
            long word = 0;
            for (int k = 0; k < 4; k++) {
                int idx = i + k;
                int b = idx < image.length ? image[idx] & 0xFF : 0xFF;
                word |= ((long) b) << (8 * k);
            }
            sum += word;
        }
        return sum & 0xFFFFFFFFL;
    }

    private static final Pattern VERSION = Pattern.compile("(\\d{2})\\.(\\d{2})\\.(\\d{2})\\.(\\d{1,5})");

    /**
     * Restarts into the new firmware once the last reply is out: drops the connection, stays off
     * the air for the reboot time, then advertises again. The new firmware reports the first
     * version "aa.bb.cc.n" written in its image (as the app prints versions); an image without one
     * leaves the version unchanged.
     */
    private void rebootAfterReplies(final byte[] image) {
        Link l = link;
        long at = (l != null ? Math.max(l.outAt, SystemClock.uptimeMillis()) : SystemClock.uptimeMillis()) + 50;
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                reboot(image);
            }
        }, token, at);
    }

    private void reboot(byte[] image) {
        rebooting = true;
        dropLink();
        stopAdvertising();
        Matcher m = VERSION.matcher(new String(image, StandardCharsets.ISO_8859_1));
        if (m.find()) {
            firmware = new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))};
        }
        post(new Runnable() {
            @Override
            public void run() {
                rebooting = false;
                bootMode = false;
                linkState = STS_READY;
                if (powered) {
                    startAdvertising();
                    servePending();
                }
            }
        }, rebootTime);
    }

    /** Restarts the unit as after a firmware update (disconnects, then advertises again). */
    public void reboot() {
        reboot(new byte[0]);
    }

    // ---- 49: data logger

    private byte[] datalogger(byte[] d) {
        boolean start = d.length > 0 && d[0] != 0;
        if (start) {
            if (logging || (job != null && job.kind == JOB_LOGGER_CLOSE)) {
                return REFUSED;                 // 1: log in progress
            }
            if (currentLinkCode() != STS_RUNNING) {
                return new byte[]{2};           // 2: not in param running
            }
            int n = 1;
            while (files.containsKey(String.valueOf(n))) {
                n++;
            }
            logName = String.valueOf(n);
            logging = true;
            logStart = SystemClock.uptimeMillis();
            logSamples = 0;
            logText = new StringBuilder();
            if (d.length >= 9) {
                int year = 1900 + ((d[2] & 0xFF) | ((d[3] & 0xFF) << 8));
                logText.append(String.format(java.util.Locale.ROOT, "T800 LOG %04d-%02d-%02d %02d:%02d:%02d\n",
                        year, d[4] & 0xFF, d[5] & 0xFF, d[6] & 0xFF, d[7] & 0xFF, d[8] & 0xFF));
            } else {
                logText.append("T800 LOG\n");
            }
            logText.append("ms;rpm;speed;throttle;tempK;gear\n");
            files.put(logName, new byte[0]);
            return OK;
        }
        if (logging) {
            stopLogging();
            job = new Job(JOB_LOGGER_CLOSE, loggerCloseTime, STS_LOGGER_DONE, 0);
        }
        return OK;
    }

    /** The logger samples the live data every 100 ms; the samples are written up to now. */
    private void logUpToNow() {
        if (!logging) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        long due = (now - logStart) / 100;
        boolean running = currentLinkCode() == STS_RUNNING;
        for (; logSamples < due && logSamples < 100000; logSamples++) {
            if (running) {
                logText.append(logSamples * 100).append(';').append(rpm).append(';').append(speedKmh).append(';')
                        .append(throttle).append(';').append(coolantCelsius + 273).append(';').append(gear).append('\n');
            }
        }
        logSamples = Math.max(logSamples, due);
    }

    private void stopLogging() {
        if (!logging) {
            return;
        }
        logUpToNow();
        logging = false;
        files.put(logName, logText.toString().getBytes(StandardCharsets.US_ASCII));
        logText = null;
    }

    // ---- 17: file read

    private byte[] fileRead(byte[] d) {
        int sub = d.length > 0 ? d[0] & 0xFF : -1;
        if (sub == 0) {
            String name = new String(d, 1, d.length - 1, StandardCharsets.UTF_8).trim();
            byte[] content = logging && name.equals(logName) ? null : files.get(name);
            readingFile = name;
            readingData = content == null ? new byte[0] : content;
            readingPos = 0;
            byte[] r = new byte[5];
            putU32(r, 1, readingData.length);
            return r;                            // 00 + size (0: no such file)
        }
        if (sub == 1) {
            if (readingFile == null || readingData.length == 0) {
                return REFUSED;                  // 01 without data: nothing to read
            }
            int remaining = readingData.length - readingPos;
            if (remaining == 0) {
                readingFile = null;
                return OK;                       // 00: end of file
            }
            int n = Math.min(FILE_CHUNK, remaining);
            if (remaining - n > 0 && remaining - n < 3) {
                n -= 3;                          // never leave a 1 or 2 byte tail
            }
            byte[] r = new byte[1 + n];
            r[0] = 1;
            System.arraycopy(readingData, readingPos, r, 1, n);
            readingPos += n;
            return r;
        }
        return new byte[]{2};
    }

    // endregion

    // region Jobs reported through the status reply

    private Job job;

    private void tickJob() {
        if (job != null) {
            job.code(false);
        }
    }

    /** A long operation: map install / restore / read, VIN write, logger closing. */
    private static final class Job {
        final int kind;
        final long duration;
        final int finalCode;
        final int prompt;
        final long startedAt;
        long pausedAt = -1;
        long pausedTotal;
        boolean promptDone;
        boolean waitingForUser;
        boolean finished;
        boolean finalReported;
        Runnable onDone;

        Job(int kind, long duration, int finalCode, int prompt) {
            this.kind = kind;
            this.duration = Math.max(0, duration);
            this.finalCode = finalCode;
            this.prompt = prompt;
            this.startedAt = SystemClock.uptimeMillis();
        }

        static Job failed(int kind, int code) {
            return new Job(kind, 0, code, 0);
        }

        int flag() {
            return (kind == JOB_INSTALL || kind == JOB_READ_MAP) ? STS_NOT_RESTORE_FLAG : 0;
        }

        void resume() {
            if (waitingForUser) {
                pausedTotal += SystemClock.uptimeMillis() - pausedAt;
                pausedAt = -1;
                waitingForUser = false;
                promptDone = true;
            }
        }

        /** The current code; `reporting` marks the final code as reported. */
        int code(boolean reporting) {
            long now = SystemClock.uptimeMillis();
            if (!finished) {
                long elapsed = (waitingForUser ? pausedAt : now) - startedAt - pausedTotal;
                int p = duration == 0 ? 100 : (int) Math.min(100, elapsed * 100 / duration);
                if (prompt != 0 && !promptDone && p >= 50) {
                    if (!waitingForUser) {
                        waitingForUser = true;
                        pausedAt = now;
                    }
                    return prompt;
                }
                if (p < 100) {
                    if (kind == JOB_VIN_WRITE) {
                        return STS_PLEASE_WAIT;
                    }
                    int base = kind == JOB_LOGGER_CLOSE ? STS_LOGGER_PROGRESS : STS_MAP_PROGRESS;
                    return (base + p) | flag();
                }
                finished = true;
                if (onDone != null) {
                    onDone.run();
                }
            }
            if (reporting) {
                finalReported = true;
            }
            return (finalCode & 0xF000) == STS_MAP_PROGRESS ? finalCode | flag() : finalCode;
        }
    }

    // endregion

    // region Helpers

    private static String formatVersion(int[] v) {
        return String.format(java.util.Locale.ROOT, "%02d.%02d.%02d.%d", v[0], v[1], v[2], v[3]);
    }

    private static void putU16(byte[] b, int off, int v) {
        b[off] = (byte) (v & 0xFF);
        b[off + 1] = (byte) ((v >> 8) & 0xFF);
    }

    private static void putU32(byte[] b, int off, long v) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) ((v >> (8 * i)) & 0xFF);
        }
    }

    private static long u32(byte[] b, int off) {
        long v = 0;
        for (int i = 0; i < 4; i++) {
            v |= ((long) (b[off + i] & 0xFF)) << (8 * i);
        }
        return v;
    }

    // endregion
}
