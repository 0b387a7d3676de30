// Stands in for Play services' Wear data layer (play-services-wearable needs play-services-base,
// which is not served here, and its served version lacks NodeApi.NodeListener). Play services and
// the watch are a host program and a device; here both devices run in this one process as two
// nodes, "phone" and "watch", always connected to each other. A Context is on the watch when the
// manifest gives its activity <meta-data android:name="wear.node" android:value="watch" />;
// anything else is on the phone. A message or data item reaches the other node on the main thread:
// the listeners added through that node's clients, and on the phone the app's WearableListenerServices
// (the manifest's BIND_LISTENER services, made once, as Play services binds them).
package com.google.android.gms.wearable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Wearable {
	public static final Api<Object> API = new Api<Object>();
	public static final MessageApi MessageApi = new MessageApi();
	public static final NodeApi NodeApi = new NodeApi();
	public static final DataApi DataApi = new DataApi();

	static final String PHONE = "phone";
	static final String WATCH = "watch";
	private static final Handler sMain = new Handler(Looper.getMainLooper());
	private static Context sApp;
	private static List<WearableListenerService> sServices;

	public static NodeClient getNodeClient(Context context) {
		return new NodeClient(context);
	}

	public static MessageClient getMessageClient(Context context) {
		return new MessageClient(context);
	}

	public static DataClient getDataClient(Context context) {
		return new DataClient(context);
	}

	// the node of the device a Context is on
	static String nodeOf(Context context) {
		start(context);
		if (context instanceof Activity) {
			try {
				ActivityInfo info = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), PackageManager.GET_META_DATA);
				if (info.metaData != null && WATCH.equals(info.metaData.getString("wear.node"))) return WATCH;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return PHONE;
	}

	// the connected nodes: the other device
	static List<Node> otherNodes(Context context) {
		List<Node> nodes = new ArrayList<Node>();
		nodes.add(new Node(PHONE.equals(nodeOf(context)) ? WATCH : PHONE));
		return nodes;
	}

	static synchronized <L> void addListener(Map<L, String> listeners, L listener, Context context) {
		listeners.put(listener, nodeOf(context));
	}

	static synchronized <L> void removeListener(Map<L, String> listeners, L listener) {
		listeners.remove(listener);
	}

	private static synchronized <L> List<L> listenersOf(Map<L, String> listeners, String node) {
		List<L> list = new ArrayList<L>();
		for (Map.Entry<L, String> entry : listeners.entrySet()) {
			if (entry.getValue().equals(node)) list.add(entry.getKey());
		}
		return list;
	}

	static void sendMessage(final String nodeId, String path, byte[] data) {
		final MessageEvent event = new MessageEvent(path, data);
		sMain.post(() -> {
			if (PHONE.equals(nodeId)) {
				for (WearableListenerService service : services()) service.onMessageReceived(event);
			}
			for (MessageApi.MessageListener listener : listenersOf(MessageApi.mListeners, nodeId)) listener.onMessageReceived(event);
		});
	}

	// a data item is kept on every node: the other one hears of it
	static DataItem putDataItem(Context context, PutDataRequest request) {
		String from = nodeOf(context);
		final String to = PHONE.equals(from) ? WATCH : PHONE;
		final DataItem item = new DataItem("wear://" + from + request.mPath, request.mDataMap);
		sMain.post(() -> {
			for (DataApi.DataListener listener : listenersOf(DataApi.mListeners, to)) {
				listener.onDataChanged(new DataEventBuffer(new DataEvent(DataEvent.TYPE_CHANGED, item)));
			}
		});
		return item;
	}

	private static synchronized List<WearableListenerService> services() {
		if (sServices == null) {
			sServices = new ArrayList<WearableListenerService>();
			Intent intent = new Intent("com.google.android.gms.wearable.BIND_LISTENER").setPackage(sApp.getPackageName());
			for (ResolveInfo info : sApp.getPackageManager().queryIntentServices(intent, 0)) {
				try {
					WearableListenerService service = (WearableListenerService) Class.forName(info.serviceInfo.name).newInstance();
					service.attach(sApp);
					service.onCreate();
					sServices.add(service);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return sServices;
	}

	// a process that makes its Application again (Robolectric does, for each test) starts a new network
	private static synchronized void start(Context context) {
		Context app = context.getApplicationContext();
		if (app == sApp) return;
		sApp = app;
		sServices = null;
		MessageApi.mListeners.clear();
		DataApi.mListeners.clear();
	}
}
