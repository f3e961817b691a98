/*
 * Puts JmDNS behind a command queue that copes with Wi-Fi coming and going. Public calls become
 * commands from JmDNSCommandFactory. executeOrSchedule runs a command at once when a JmDNS exists
 * and Wi-Fi is connected, and otherwise appends it to a list. A single scheduler thread checks
 * every 10 seconds, starting 10 seconds after construction. While Wi-Fi is connected, each check
 * creates a new JmDNS bound to the device address whenever that address differs from the last one,
 * then drains the list in order. The list is guarded by the instance lock that executeOrSchedule
 * and consumeCommands share.
 */
package com.zenrevo.dalmefen.plugin.dnssd.jmdns;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceListener;

public class JmDNSWifiWrapper implements Closeable {
    private static final String TAG = JmDNSWifiWrapper.class.getName();

    private final Context context;
    /**
     * Commands waiting for JmDNS or Wi-Fi, oldest first. Touched only inside synchronized methods.
     */
    private final List<JmDNSCommand> commands;
    private final JmDNSCommandFactory commandFactory;
    private final ScheduledExecutorService scheduler;

    /**
     * Address the current JmDNS was created on. It is null until the first creation, so the first
     * polling pass with Wi-Fi creates an instance.
     */
    private InetAddress lastAddress;
    /**
     * Created and acquired on the first address lookup, and released by unregisterAllServices.
     */
    private WifiManager.MulticastLock multicastLock;

    private JmDNSWifiWrapper(Context context) throws IOException {
        this.context = context;
        commands = new ArrayList<JmDNSCommand>();
        commandFactory = new JmDNSCommandFactory();
        scheduler = Executors.newSingleThreadScheduledExecutor();

        // Started in the constructor, so polling begins as soon as create returns.
        startJmDNSCommandConsumer();
    }

    /**
     * Every 10 seconds, while Wi-Fi is connected, recreates JmDNS when the
     * device address has changed and executes the queued commands.
     */
    private void startJmDNSCommandConsumer() {
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (isWifiAvailable()) {
                    try {
                        InetAddress currentIp = getCurrentAddress();
                        // A changed address, as after a network change, yields a fresh JmDNS. An
                        // unchanged one keeps the current instance and its listeners.
                        if (!currentIp.equals(lastAddress)) {
                            // setJmDNS unregisters services on the previous instance, closes it,
                            // and re-adds recorded listeners to the new one.
                            commandFactory.setJmDNS(JmDNS.create(currentIp));
                            lastAddress = currentIp;
                        }
                        // Reached only once an instance exists, so queued commands have a JmDNS to
                        // act on.
                        consumeCommands();

                    } catch (IOException e) {
                        // lastAddress is left unchanged when creation fails, so the next pass
                        // tries again and the queue stays as it was.
                        Log.e(TAG, "Error while creating JmDNS", e);
                    }
                }
            }
        }, 10, 10, TimeUnit.SECONDS);
    }

    /**
     * Holding the instance lock keeps executeOrSchedule from adding or running a command while the
     * queue drains.
     */
    private synchronized void consumeCommands() {
        Iterator<JmDNSCommand> iterator = commands.iterator();
        while (iterator.hasNext()) {
            JmDNSCommand command = iterator.next();
            // Each command is removed before it runs, so it is executed at most once.
            iterator.remove();
            command.execute();
        }
    }

    public static JmDNSWifiWrapper create(Context context) throws IOException {
        return new JmDNSWifiWrapper(context);
    }

    /**
     * Returns the fixed fallback address when Wi-Fi reports 0. On the first call it also takes a
     * multicast lock, which Android needs before the app can receive multicast packets.
     */
    private InetAddress getCurrentAddress() {
        InetAddress result = null;
        try {
            result = InetAddress.getByName("10.0.0.2");

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            final int intaddr = wifiManager.getConnectionInfo().getIpAddress();
            if (multicastLock == null) {
                multicastLock = wifiManager.createMulticastLock(this.getClass().getName());
                // Reference counted, so each acquire needs a matching release before the lock is
                // freed. It is acquired once, here.
                multicastLock.setReferenceCounted(true);
                Log.i(TAG, "multicastLock.acquire...");
                multicastLock.acquire();
            }

            if (intaddr != 0) {
                // the Wi-Fi address is little-endian
                byte[] byteaddr = new byte[]{
                        (byte) (intaddr & 0xff),
                        (byte) (intaddr >> 8 & 0xff),
                        (byte) (intaddr >> 16 & 0xff),
                        (byte) (intaddr >> 24 & 0xff)
                };
                result = InetAddress.getByAddress(byteaddr);
            }
        } catch (UnknownHostException e) {
            // On failure the warning is logged and the value set so far is returned.
            Log.w(TAG, String.format("getDeviceIpAddress Error: %s", e.getMessage()));
        }

        return result;
    }

    public void addServiceListener(String typeAndDomain, ServiceListener listener) {
        JmDNSCommand command = commandFactory.addServiceListener(typeAndDomain, listener);
        executeOrSchedule(command);
    }

    public void removeServiceListener(String typeAndDomain, ServiceListener listener) {
        JmDNSCommand command = commandFactory.removeServiceListener(typeAndDomain, listener);
        executeOrSchedule(command);
    }

    public void unregisterAllServices() {
        // The lock is released at once, even when the unregister command below is only queued.
        // multicastLock stays non-null, so getCurrentAddress does not create or acquire another
        // lock.
        if (multicastLock != null) {
            Log.i(TAG, "multicastLock.release Lock...");
            multicastLock.release();
        }
        JmDNSCommand command = commandFactory.unregisterAllServices();
        executeOrSchedule(command);
    }

    @Override
    public void close() throws IOException {
        JmDNSCommand command = commandFactory.close();
        executeOrSchedule(command);
        // Shutdown stops further polling passes once the close command has been run or queued.
        scheduler.shutdown();
    }

    public void requestServiceInfo(String typeAndDomain, String serviceName) {
        JmDNSCommand command = commandFactory.requestServiceInfo(typeAndDomain, serviceName);
        executeOrSchedule(command);
    }

    /**
     * When JmDNS is ready the command runs on the caller's thread. Otherwise it waits for a later
     * polling pass with Wi-Fi connected.
     */
    private synchronized void executeOrSchedule(JmDNSCommand command) {
        if (isJmDNSAvailable()) {
            command.execute();
        } else {
            commands.add(command);
        }
    }

    private boolean isJmDNSAvailable() {
        // Both checks are needed: a JmDNS created on an earlier network is not used while Wi-Fi is
        // down.
        return commandFactory.getJmDNS() != null && isWifiAvailable();
    }

    private boolean isWifiAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A null result for the Wi-Fi type counts as unavailable, as does a Wi-Fi network that is
        // not connected.
        return wifi != null && wifi.isConnected();
    }
}
