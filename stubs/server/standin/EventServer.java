package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app-event server (part of {@link StandInServer}): it reads the form fields
 * AppEventCtrl sends, keeps the registered device ids per licence and user (one device each), and
 * answers the axis-app reply AppEventParser reads, with the error code the request earns:
 * 0 done; 1 refused (device limit reached, or the device is not registered); 9 a malformed
 * request. begin_app also carries the limit-function values.
 */
class EventServer {
    private static final int DEVICES_PER_USER = 1;
    private static final List<String> CONTENT_EVENTS = Arrays.asList("begin_content", "playing_content",
            "end_content", "playing_ratio_status", "download_begin_content", "download_content", "delete_content");

    private final Map<String, Set<String>> devices = new HashMap<String, Set<String>>();

    synchronized String answer(Map<String, String> params) {
        String event = params.get("event");
        String license = params.get("license");
        String userId = params.get("user_id");
        String deviceId = params.get("device_id");
        if (event == null || license == null || userId == null || deviceId == null) {
            return reply(9, "license, user_id, device_id and event are required", "");
        }
        Set<String> registered = devices.get(license + "\n" + userId);
        if (registered == null) {
            registered = new HashSet<String>();
            devices.put(license + "\n" + userId, registered);
        }
        if (event.equals("begin_app")) {
            return reply(0, null, "<limit-function><force-baseplayer>0</force-baseplayer>"
                    + "<max-speedrate>2.0</max-speedrate><hidden-speedrate>0</hidden-speedrate></limit-function>");
        } else if (event.equals("register_device_id")) {
            if (!registered.contains(deviceId) && registered.size() >= DEVICES_PER_USER) {
                return reply(1, "another device is registered for this user", "");
            }
            registered.add(deviceId);
            return reply(0, null, "");
        } else if (event.equals("unregister_device_id")) {
            return registered.remove(deviceId) ? reply(0, null, "") : reply(1, "this device is not registered", "");
        } else if (CONTENT_EVENTS.contains(event)) {
            return registered.contains(deviceId) ? reply(0, null, "") : reply(1, "this device is not registered", "");
        }
        return reply(9, "unknown event", "");
    }

    private static String reply(int error, String message, String extra) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><axis-app><error>" + error + "</error>"
                + (message == null ? "" : "<message>" + message + "</message>") + extra + "</axis-app>";
    }
}
