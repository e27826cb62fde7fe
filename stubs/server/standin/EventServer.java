package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
 * request. The site's own settings are files of the served folder: push.xml (the push_id, type,
 * url and message elements of a push) makes begin_app answer 2 with that push; limit-function.xml
 * (the force-baseplayer, max-speedrate and hidden-speedrate elements) is the site's function
 * limits, which begin_app carries, and none are sent without it; reset.txt lists device ids the
 * site has reset, one a line, and the next register_device_id from such a device answers 2 and
 * unregisters it; refunds.txt lists the contents the site has refunded, one a line as the content
 * id, a space and the message, and a content event for such a content (but its deletion) answers
 * 2 with that message.
 */
class EventServer {
    private static final int DEVICES_PER_USER = 1;
    private static final List<String> CONTENT_EVENTS = Arrays.asList("begin_content", "playing_content",
            "end_content", "playing_ratio_status", "download_begin_content", "download_content", "delete_content");

    private final Map<String, Set<String>> devices = new HashMap<String, Set<String>>();
    private final Set<String> resetDone = new HashSet<String>();
    private final File folder;

    EventServer(File folder) {
        this.folder = folder;
    }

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
            String push = read("push.xml");
            String limits = read("limit-function.xml");
            return reply(push == null ? 0 : 2, null, (push == null ? "" : push)
                    + (limits == null ? "" : "<limit-function>" + limits + "</limit-function>"));
        } else if (event.equals("register_device_id")) {
            String reset = read("reset.txt");
            if (reset != null && Arrays.asList(reset.split("\\s+")).contains(deviceId) && resetDone.add(deviceId)) {
                registered.remove(deviceId);
                return reply(2, "the site has reset this device", "");
            }
            if (!registered.contains(deviceId) && registered.size() >= DEVICES_PER_USER) {
                return reply(1, "another device is registered for this user", "");
            }
            registered.add(deviceId);
            return reply(0, null, "");
        } else if (event.equals("unregister_device_id")) {
            return registered.remove(deviceId) ? reply(0, null, "") : reply(1, "this device is not registered", "");
        } else if (CONTENT_EVENTS.contains(event)) {
            if (!registered.contains(deviceId)) {
                return reply(1, "this device is not registered", "");
            }
            String refunds = read("refunds.txt");
            if (refunds != null && !event.equals("delete_content")) {
                for (String line : refunds.split("\n")) {
                    String[] refund = line.trim().split(" ", 2);
                    if (refund[0].equals(params.get("content_id"))) {
                        return reply(2, refund.length > 1 ? refund[1] : null, "");
                    }
                }
            }
            return reply(0, null, "");
        }
        return reply(9, "unknown event", "");
    }

    private String read(String name) {
        File file = new File(folder, name);
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static String reply(int error, String message, String extra) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><axis-app><error>" + error + "</error>"
                + (message == null ? "" : "<message>" + message + "</message>") + extra + "</axis-app>";
    }
}
